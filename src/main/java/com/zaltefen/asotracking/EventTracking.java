/*
 * Sends one tracking hit to a conversion endpoint as an HTTP GET whose query string carries the
 * app's package name, device identifiers, device model and the stored event fields. The
 * constructors only fill a parameter map; run asks buildURL for the full URL and stops if it gets
 * null. buildURL returns null whenever the secure Android ID, the telephony service or a non-empty
 * device ID is unavailable, so no request leaves such devices. The outcome is only logged: nothing
 * is returned or retried.
 */
package com.zaltefen.asotracking;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class EventTracking implements Runnable {

	/**
	 * Query values keyed by parameter name; event and tvalue may be stored as null, while ivalue
	 * is left out entirely when no integer is given.
	 */
	private HashMap<String,String> params = new HashMap<String,String>();
	private Context context;

	/**
	 * The shorter constructors all chain down to this one, so EventTracking(context) records event
	 * "Launch" with no tvalue and no ivalue.
	 */
	public EventTracking(Context context, String event, String tvalue, Integer ivalue){
		params.put("event", event);
		params.put("tvalue", tvalue);
		if (ivalue != null) {
			params.put("ivalue", ivalue.toString());
		}
		this.context = context;
	}

	public EventTracking(Context context, String event, String tvalue){
		this(context, event, tvalue, null);
	}

	public EventTracking(Context context, String event){
		this(context, event, null);
	}

	public EventTracking(Context context){
		this(context, "Launch");
	}

	/**
	 * Every failed check, and an encoding failure partway through, resets url to null, so callers
	 * get either a complete URL or null, never a partial string.
	 */
	private String buildURL() {
		String url = null;
		try {
			url = "http://tracking.example/conversion_uploader?";
			url += "appid=" + context.getPackageName();
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
			if (androidId != null) {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
				if (telephonyManager != null) {
					String deviceId = telephonyManager.getDeviceId();
					// An empty device ID is treated the same as a missing one.
					if (deviceId != null && deviceId.length() != 0) {
						url += "&deviceid=" + deviceId;
						url += "&udid=" + androidId;
						url += "&model=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
						url += "&device=android";
						if ( params.get("event") != null ) {
							url += "&event=" + params.get("event");
						}
						if ( params.get("tvalue") != null ) {
							// tvalue is URL-encoded as UTF-8, so a tvalue of "utm_source=x" adds
							// &tvalue=utm_source%3Dx to the query.
							url += "&tvalue=" + URLEncoder.encode(params.get("tvalue"), "UTF-8");
						}
						if ( params.get("ivalue") != null ) {
							url += "&ivalue=" + params.get("ivalue");
						}
					}
					else {
						Log.e ("Fluent Tracking","Could not retrieve deviceId. ");
						url = null;
					}
				}
				else {
					Log.e ("Fluent Tracking","Could not access telephonyMangager.");
					url = null;
				}
			}
			else {
				Log.e("Fluent Tracking","Could not retrieve android_id.  The android_id is not available on emulators running Android 2.1 or below.  Run the code on emulator 2.2 or better or an a device.");
				url = null;
			}
		}
		catch (UnsupportedEncodingException ex) {
			Log.e ("Fluent Tracking", "Problem creating URL", ex);
			url = null;
		}
		return url;
	}

	@Override
	public void run() {
		try {
			String str = buildURL();
			// A null URL ends the run before any connection is opened.
			if (str == null) {
				return;
			}
			URL url = new URL(buildURL());
			HttpURLConnection fluentConnection = null;
			int response = -1;
			try {
				fluentConnection = (HttpURLConnection) url.openConnection();
				// Reading the response code is what sends the request; any status other than 200
				// is logged as a failure.
				response = fluentConnection.getResponseCode();

				if (response == HttpURLConnection.HTTP_OK) {
					Log.d("Fluent Tracking","Successfully uploaded tracking information.");
				}
				else {
					Log.e("Fluent Tracking","Failed to upload tracking information, bad response.");
				}
			}
			catch (IOException ex) {
				Log.e("Fluent Tracking","Failed to upload tracking information", ex);
			}
			finally {
				// Disconnects whenever a connection object was created, including after an
				// IOException.
				if (fluentConnection != null) {
					fluentConnection.disconnect();
				}
			}
		} 
		catch (MalformedURLException ex) {
			Log.e("Fluent Tracking", ex.toString());
		}
	}
}
