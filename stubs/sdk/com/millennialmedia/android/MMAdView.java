/*
 * Plain stand-in for the ad SDK's ad view com.millennialmedia.android.MMAdView, NOT the real SDK.
 * It shows no ads and makes no network calls; callForAd only logs the call, so the app's
 * interstitial code runs and a test can see that an interstitial was asked for.
 */
package com.millennialmedia.android;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.Hashtable;

public class MMAdView extends View {
    private static final String LOG_TAG = "MMAdView(stand-in)";

    private final String apid;
    private final String adType;

    /**
     * @param apid the app's placement id
     * @param adType the kind of ad, e.g. "MMFullScreenAdTransition" for an interstitial
     * @param option the app's flag for the ad (the app passes true); not used here
     * @param metaValues targeting values; not used here
     */
    public MMAdView(Activity activity, String apid, String adType, boolean option, Hashtable<String, String> metaValues) {
        super(activity);
        this.apid = apid;
        this.adType = adType;
    }

    public void callForAd() {
        Log.i(LOG_TAG, "ad called for: apid " + apid + ", type " + adType);
    }
}
