/*
 * Plain stand-in for the SDK's connection com.tapjoy.TapjoyConnect, NOT the real SDK. It makes no
 * network calls; getTapjoyConnectInstance only logs that the app connected, so the app's start
 * runs.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
    private static final String LOG_TAG = "TapjoyConnect(stand-in)";

    private static final TapjoyConnect instance = new TapjoyConnect();

    private TapjoyConnect() {
    }

    public static TapjoyConnect getTapjoyConnectInstance(Context context) {
        Log.i(LOG_TAG, "connect from " + context.getPackageName());
        return instance;
    }
}
