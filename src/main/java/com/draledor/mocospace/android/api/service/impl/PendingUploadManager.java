/*
 * Shares upload progress between threads through a concurrent map keyed by job id, so reporting
 * and reading need no locking. Entries are never removed here, so each job's last fraction stays
 * until the process ends.
 */
package com.draledor.mocospace.android.api.service.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the last reported progress (a fraction of 1) of each photo upload by job id. The upload
 * thread reports it and NotificationReceiver reads it.
 */
public class PendingUploadManager {
	private static final PendingUploadManager instance = new PendingUploadManager();

	private final Map<Integer, Double> progress = new ConcurrentHashMap<Integer, Double>();

	private PendingUploadManager() {
	}

	public static PendingUploadManager getInstance() {
		return instance;
	}

	public void reportProgress(int jobId, double fraction) {
		progress.put(jobId, fraction);
	}

	/**
	 * 0 for a job that has reported nothing yet.
	 */
	public double getProgress(int jobId) {
		Double fraction = progress.get(jobId);
		// Unboxes the stored fraction; an absent job gives 0.
		return fraction == null ? 0 : fraction;
	}
}
