/*
 * Wraps an upload's file stream so each read adds to a running byte count. It reports the
 * completed fraction to PendingUploadManager under the job id, and sends a FILE_UPLOAD_ACTION
 * broadcast carrying that id about once per tenth of the file.
 */
package com.draledor.mocospace.android.api.service.impl;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class ProgressBroadcastingFileInputStream extends FileInputStream
{
	private double		lastCompletionPercentage;
	private long		totalBytesRead;
	private int			id;
	private Context		appContext;
	/**
	 * Read once at construction; progress is measured against this size.
	 */
	private final long	fileSize;

	protected ProgressBroadcastingFileInputStream(Context context, int jobId, File file) throws FileNotFoundException
	{
		super(file);
		this.id = jobId;
		this.appContext = context.getApplicationContext();
		this.fileSize = file.length();
	}

	@Override
	public int read() throws IOException
	{
		int diff = super.read();
		// one byte read, or none at the end of the stream
		updateState(diff < 0 ? 0 : 1);
		return diff;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
	{
		int diff = super.read(buffer, byteOffset, byteCount);
		updateState(diff);
		return diff;
	}

	@Override
	public int read(byte[] buffer) throws IOException
	{
		int diff = super.read(buffer);
		updateState(diff);
		return diff;
	}

	/**
	 * Progress is reported on every read, including the final -1. For example, a 1000-byte file
	 * read in 250-byte chunks broadcasts at 0.25, 0.5, 0.75 and 1.0. The end-of-stream read then
	 * adds a difference of 0 and sends nothing.
	 */
	private void updateState(int bytesRead)
	{
		// -1 at the end of the stream adds nothing
		totalBytesRead += Math.max(bytesRead, 0);
		double completed = totalBytesRead / (double)fileSize;
		double difference = completed - lastCompletionPercentage;
		PendingUploadManager.getInstance().reportProgress(id, completed);
		// lastCompletionPercentage moves only when a broadcast goes, so one goes per 10% of the file.
		if (lastCompletionPercentage < 1.0 && difference >= 0.1)
		{
			Intent intent = new Intent();
			intent.setAction("com.draledor.mocospace.android.FILE_UPLOAD_ACTION");
			intent.putExtra("id", id);
			appContext.sendBroadcast(intent);
			lastCompletionPercentage += difference;
		}
	}
}
