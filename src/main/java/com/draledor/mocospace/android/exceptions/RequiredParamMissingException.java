/*
 * Built only from a JSON body; the message is the first array entry under this class's simple
 * name.
 */
package com.draledor.mocospace.android.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class RequiredParamMissingException extends ApiRuntimeException {
	
	private static final long serialVersionUID = 1;

	public RequiredParamMissingException(JSONObject exceptionBody) throws JSONException {
		super(exceptionBody);
	}
}
