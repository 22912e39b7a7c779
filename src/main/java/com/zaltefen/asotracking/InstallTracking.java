/*
 * Receives an install broadcast, URL-decodes its referrer extra and starts a background
 * EventTracking upload of a "Conversion" event carrying that text as tvalue. It then stores the
 * decoded text back into the intent and hands the same intent to the Google Analytics receiver.
 */
package com.zaltefen.asotracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.URLDecoder;

public class InstallTracking extends BroadcastReceiver {

	/**
	 * Loading the receiver by name keeps the analytics library optional; a missing class is only
	 * logged.
	 */
	protected void forwardToGoogleAnalytics(Context context, Intent intent) {
		try {
			Class<?> cls = Class.forName("com.google.android.apps.analytics.AnalyticsReceiver");
			BroadcastReceiver onInstallReceiver = (BroadcastReceiver) cls.newInstance();
			onInstallReceiver.onReceive(context, intent);
			Log.d("Fluent Tracking","Forwarded install notification to Google Analytics.");
		} 
		catch (ClassNotFoundException cnfe) {
			Log.e("Fluent Tracking","Couldn't load AnalyticsReceiver. Google Analytics not installed?");
		}
		catch (Exception ex) {
			Log.e("Fluent Tracking","Couldn't forward install notification to Google Analytics.", ex);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.d("Fluent Tracking","Install Tracking ran");
			// A missing referrer extra makes decode throw, which the catch below logs, so no event
			// is sent.
			String str = URLDecoder.decode(intent.getStringExtra("referrer"));
			new Thread(new EventTracking(context, "Conversion", str)).start();
			intent.putExtra("referrer", str);
			forwardToGoogleAnalytics(context, intent);
		} 
		catch (Exception ex) {
			Log.e("Fluent Tracking","Unhandled exception processing Intent referrer.", ex);
		}
	}
}
