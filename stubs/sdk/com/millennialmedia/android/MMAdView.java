/*
 * Plain stand-in for the Millennial Media ad SDK's ad view, NOT the real SDK. It shows no ads and
 * makes no network calls; callForAd only counts and logs the call, so the app's interstitial code
 * runs and a test can see that an interstitial was asked for.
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
    private final boolean option;
    private final Hashtable<String, String> metaValues;
    private int callForAdCount;

    /**
     * @param apid the app's Millennial placement id
     * @param adType the kind of ad, e.g. "MMFullScreenAdTransition" for an interstitial
     * @param option the app's flag for the ad (the app passes true); only kept
     * @param metaValues targeting values
     */
    public MMAdView(Activity activity, String apid, String adType, boolean option, Hashtable<String, String> metaValues) {
        super(activity);
        this.apid = apid;
        this.adType = adType;
        this.option = option;
        this.metaValues = metaValues;
    }

    public void callForAd() {
        callForAdCount++;
        Log.i(LOG_TAG, "ad called for: apid " + apid + ", type " + adType);
    }

    public int getCallForAdCount() {
        return callForAdCount;
    }

    public String getApid() {
        return apid;
    }

    public String getAdType() {
        return adType;
    }

    public boolean getOption() {
        return option;
    }

    public Hashtable<String, String> getMetaValues() {
        return metaValues;
    }
}
