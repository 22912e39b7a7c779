/*
 * Its message is read from the first element of a JSON array keyed "BootedFromChatException".
 */
package com.draledor.mocospace.android.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class BootedFromChatException extends ApiRuntimeException {
	
	private static final long serialVersionUID = 1;

	public BootedFromChatException(JSONObject exceptionBody) throws JSONException {
		super(exceptionBody);
	}
}
