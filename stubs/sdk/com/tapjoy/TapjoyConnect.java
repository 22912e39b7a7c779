/*
 * Plain stand-in for the Tapjoy SDK's connection, NOT the real SDK. It makes no network calls;
 * getTapjoyConnectInstance only counts and logs that the app connected, so the app's start runs
 * and a test can see the call.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
    private static final String LOG_TAG = "TapjoyConnect(stand-in)";

    private static TapjoyConnect instance;
    private static int connectCount;

    private final Context context;

    private TapjoyConnect(Context context) {
        this.context = context;
    }

    /**
     * The one connection, made on the first call.
     */
    public static synchronized TapjoyConnect getTapjoyConnectInstance(Context context) {
        if (instance == null) {
            instance = new TapjoyConnect(context.getApplicationContext());
        }
        connectCount++;
        Log.i(LOG_TAG, "connect from " + context.getPackageName());
        return instance;
    }

    public static synchronized int getConnectCount() {
        return connectCount;
    }

    public Context getContext() {
        return context;
    }
}
