/*
 * Plain stand-in for the ad SDK's com.admarvel.android.ads.Utils, NOT the real SDK: it only holds
 * the type of the failure reason that AdMarvelView.AdMarvelViewListener.onFailedToReceiveAd
 * carries. The stand-in view never fails, so it names no reasons.
 */
package com.admarvel.android.ads;

public class Utils {

    private Utils() {
    }

    public enum ErrorReason {
    }
}
