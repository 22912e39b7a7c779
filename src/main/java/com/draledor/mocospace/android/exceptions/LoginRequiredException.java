/*
 * Can be built from a JSON body, a message, a cause or nothing; only the JSON and message forms
 * give getMessage a value.
 */
package com.draledor.mocospace.android.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequiredException extends ApiRuntimeException {
	
	private static final long serialVersionUID = 1;

	public LoginRequiredException(JSONObject exceptionBody) throws JSONException {
		super(exceptionBody);
	}
	
	public LoginRequiredException() {
		super();
	}
	
	public LoginRequiredException(String message) {
		super(message);
	}
	
	public LoginRequiredException(Throwable throwable) {
		super(throwable);
	}
}
