/*
 * Plain stand-in for the analytics library's install receiver
 * com.google.android.apps.analytics.AnalyticsReceiver, NOT the real library. It sends nothing
 * anywhere: it only logs the referrer of the intent it is handed.
 */
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AnalyticsReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "AnalyticsReceiver(stand-in)";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(LOG_TAG, "referrer: " + intent.getStringExtra("referrer"));
    }
}
