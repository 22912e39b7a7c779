/*
 * General API service error; its message is read from a JSON body keyed "ApiServiceException",
 * taken from a string, or null when built from a cause.
 */
package com.draledor.mocospace.android.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServiceException extends ApiRuntimeException {
	
	private static final long serialVersionUID = 1;
	
	

	public ApiServiceException(JSONObject exceptionBody) throws JSONException {
		super(exceptionBody);
	}
	
	public ApiServiceException(String message) {
		super(message);
	}
	
	public ApiServiceException(Throwable throwable) {
		super(throwable);
	}
}
