/*
 * Its constructor takes a JSON body but never reads it, so getMessage returns null.
 */
package com.draledor.mocospace.android.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomFullException extends ApiRuntimeException {

    private static final long serialVersionUID = 1;

    public ChatRoomFullException(JSONObject exceptionBody) throws JSONException {
    }
}
