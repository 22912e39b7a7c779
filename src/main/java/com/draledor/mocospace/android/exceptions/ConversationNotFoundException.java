/*
 * Built only from a JSON body; the message comes from the first entry of the array under
 * "ConversationNotFoundException".
 */
package com.draledor.mocospace.android.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationNotFoundException extends ApiRuntimeException {
	
	private static final long serialVersionUID = 1;

	public ConversationNotFoundException(JSONObject exceptionBody) throws JSONException {
		super(exceptionBody);
	}
}
