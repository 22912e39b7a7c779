/*
 * Sends error reports without blocking the caller. reportError hands a task to the shared
 * application executor. The task builds a POST request job that carries the message and the stack
 * trace text from convertException, then waits on the request future for at most the connection
 * time-out. The service keeps no state and is reached through its eagerly built singleton.
 */
package com.draledor.mocospace.android.api.service.impl;

import android.util.Log;

import com.draledor.mocospace.android.api.service.ExceptionReportingService;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.Pair;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Sends error reports to the server in the background. Reporting never throws to its caller, and
 * a failed report is only logged, never reported again.
 */
public class ExceptionReportingServiceImpl implements ExceptionReportingService {
	private static final String LOG_TAG = ExceptionReportingServiceImpl.class.getSimpleName();
	/**
	 * Built when the class loads, so getInstance needs no locking.
	 */
	private static final ExceptionReportingService instance = new ExceptionReportingServiceImpl();

	private ExceptionReportingServiceImpl() {
	}

	public static ExceptionReportingService getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.ExceptionReportingService#reportError(java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void reportError(final String errorStr, final Throwable t) {
		MocoApplication.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// convertException runs on the executor thread, so building the trace text
					// costs the reporting thread nothing.
					RequestJob requestJob = new RequestJob("/servlet/api/exceptionReporting/reportError.do", null, new Pair<String, Object>("errorStr", errorStr),
							new Pair<String, Object>("t", convertException(t)));
					requestJob.setIsPost(true);
					// Reports come from anywhere, signed in or not (widget, polling, before
					// login), so they need no session and count as background traffic.
					requestJob.setRequiresSession(false);
					requestJob.setFromNotification(true);
					// Only the executor thread blocks here, and the time-out bounds how long one
					// report can hold that thread.
					ConnectionServiceImpl.makeServiceRequest(requestJob).get(ConnectionServiceImpl.TIME_OUT, ConnectionServiceImpl.timeUnit);
				} catch (Exception e) {
					Log.w(LOG_TAG, "Unable to send error report: " + errorStr, e);
				}
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.draledor.mocospace.android.api.service.ExceptionReportingService#convertException(java.lang.Throwable)
	 */
	@Override
	public String convertException(Throwable t) {
		// callers may report without a throwable
		if (t == null) {
			return null;
		}
		StringWriter stackTrace = new StringWriter();
		// printStackTrace writes the trace and its causes into the StringWriter, so the whole
		// chain comes back as one string.
		t.printStackTrace(new PrintWriter(stackTrace));
		return stackTrace.toString();
	}
}
