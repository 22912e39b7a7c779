/*
 * Base unchecked API exception; getMessage returns its own field, not the Throwable message, so
 * the cause-only constructor yields null.
 */
package com.draledor.mocospace.android.exceptions;

import com.draledor.mocospace.android.entities.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Api Service Exception
 *
 */
public class ApiRuntimeException extends RuntimeException implements JsonSerializable{

    private static final long serialVersionUID = 1;
    private String message;

    public ApiRuntimeException() {
    }

    public ApiRuntimeException(JSONObject exceptionBody) throws JSONException {
        // Uses the runtime subclass name as the key, so a NotAuthorizedException expects a body
        // like {"NotAuthorizedException":[{"message":...}]} and throws JSONException if that shape
        // is missing.
        message = exceptionBody.getJSONArray(getClass().getSimpleName()).getJSONObject(0).getString("message");
    }

    public ApiRuntimeException(String message) {
        this.message = message;
    }

    public ApiRuntimeException(Throwable throwable) {
        super(throwable);
    }

    @Override
    public String getMessage() {
        return message;
    }
}
