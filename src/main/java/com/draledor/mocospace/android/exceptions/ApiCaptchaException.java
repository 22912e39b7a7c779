package com.draledor.mocospace.android.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A captcha image is required to be entered to continue
 *
 */
public class ApiCaptchaException extends ApiRuntimeException {
	
	private static final long serialVersionUID = 1;
	
	private String imagePath;

	public ApiCaptchaException(JSONObject exceptionBody) throws JSONException {
		super(exceptionBody);
		// Expects a body such as {"ApiCaptchaException":[{"message":...,"imagePath":...}]}. A
		// missing key, an empty array or a missing imagePath throws JSONException.
		imagePath = exceptionBody.getJSONArray(getClass().getSimpleName()).getJSONObject(0).getString("imagePath");
	}
	
	public ApiCaptchaException(String apiCaptchaExceptionMsg, String imagePath) {
		super(apiCaptchaExceptionMsg);
		this.imagePath = imagePath;
	}
	
	/**
	 * @return path of the captcha image
	 */
	public String getImagePath() {
		return imagePath;
	}
}
