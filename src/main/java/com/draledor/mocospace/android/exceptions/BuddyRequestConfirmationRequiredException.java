/*
 * Only built from a JSON body, whose array keyed by this class's simple name supplies the message.
 */
package com.draledor.mocospace.android.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class BuddyRequestConfirmationRequiredException extends ApiRuntimeException {
	
	private static final long serialVersionUID = 1;

	public BuddyRequestConfirmationRequiredException(JSONObject exceptionBody) throws JSONException {
		super(exceptionBody);
	}

}
