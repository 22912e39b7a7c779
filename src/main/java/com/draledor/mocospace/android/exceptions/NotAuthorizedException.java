/*
 * Built from a JSON body, reading the message under the array keyed "NotAuthorizedException", or
 * directly from a message string.
 */
package com.draledor.mocospace.android.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class NotAuthorizedException extends ApiRuntimeException {
	
	private static final long serialVersionUID = 1;

	public NotAuthorizedException(JSONObject exceptionBody) throws JSONException {
		super(exceptionBody);
	}
	
	public NotAuthorizedException(String message) {
		super(message);
	}

}
