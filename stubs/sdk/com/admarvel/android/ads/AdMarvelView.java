/*
 * Plain stand-in for the ad SDK's banner view com.admarvel.android.ads.AdMarvelView, NOT the real
 * SDK. It shows no ads and makes no network calls; requestNewAd only records the request
 * (its targeting) and tells the listener that a request was made, so the app's ad code
 * runs and a test can see that an ad was requested.
 */
package com.admarvel.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class AdMarvelView extends View {

    /**
     * What the view tells about its ads.
     */
    public interface AdMarvelViewListener {
        void onReceiveAd(AdMarvelView adView);

        void onFailedToReceiveAd(AdMarvelView adView, int errorCode, Utils.ErrorReason errorReason);

        void onRequestAd(AdMarvelView adView);

        void onClickAd(AdMarvelView adView, String url);
    }

    private static final String LOG_TAG = "AdMarvelView(stand-in)";

    private AdMarvelViewListener listener;
    private int requestCount;
    private Map<String, String> targetParams;

    /**
     * Inflated from a layout.
     */
    public AdMarvelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    public void requestNewAd(Map<String, String> targetParams, String partnerId, String siteId) {
        requestCount++;
        this.targetParams = new HashMap<String, String>(targetParams);
        Log.i(LOG_TAG, "ad requested: partner " + partnerId + ", site " + siteId + ", targeting " + targetParams);
        // Only onRequestAd is ever called here, and onReceiveAd and onFailedToReceiveAd never are,
        // whereas the real view reports each request's outcome through one of them.
        if (listener != null) {
            listener.onRequestAd(this);
        }
    }

    public int getRequestCount() {
        return requestCount;
    }

    /**
     * The targeting of the last request, null before any.
     */
    public Map<String, String> getTargetParams() {
        return targetParams;
    }
}
