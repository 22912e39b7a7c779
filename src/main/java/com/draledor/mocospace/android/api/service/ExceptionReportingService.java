package com.draledor.mocospace.android.api.service;

/**
 * Sends an error message with its Throwable, and turns a Throwable into a String.
 */
public interface ExceptionReportingService {
	public void reportError(String errorStr, Throwable t);
	public String convertException(Throwable t);
}
