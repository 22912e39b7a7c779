/*
 * Base activity shared by the app's screens: on creation it runs the application's one-time setup,
 * fetches the notification manager and records a launch event under the concrete screen's name. It
 * also drives the ad area with id adWhirlAd. A static manager caches whether ads are globally
 * enabled, and isUserAdsEnabled reads that cache, handing over a handler when it is stale.
 * displayAdMarvel swaps any AdWhirl layout inside the area for an AdMarvel view, whose listener
 * callbacks reveal the ad or hide the whole area.
 */
package com.draledor.mocospace.android.presentation;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.Utils;
import com.adwhirl.AdWhirlLayout;
import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.CommonPropsServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ExceptionReportingServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.service.NetworkDataManager;

import java.util.HashMap;

public abstract class MocoActivity extends Activity
implements AdWhirlLayout.AdWhirlInterface, AdMarvelView.AdMarvelViewListener {

    private static final String LOG_TAG = MocoActivity.class.getSimpleName();
    /**
     * Static, so every activity instance and subclass shares one cache and its two-hour lifetime;
     * clearPremiumAdsState drops it for all of them.
     */
    static final GlobalAdsEnabledManager ADS_MANAGER = new GlobalAdsEnabledManager();
    protected NotificationManager notificationManager;
    protected boolean closeActivity;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MocoApplication)getApplication()).initializeOneTime();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        MocoApplication.trackEvent("Launch", "Activity", getClass().getSimpleName(), 1);
    }

    public void clearPremiumAdsState() {
        ADS_MANAGER.clearCachedData();
    }

    /**
     * Reacts only to messages with what equal to 1 and ignores them once the activity is
     * finishing, so views of a closing screen are left alone; it reads the cache again without a
     * handler and treats a null result as ads hidden.
     */
    private final Handler globalAdsEnabledHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing() && msg.what == 1) {
                Boolean result = ADS_MANAGER.getData(null);
                onAdsVisibility(result == null ? false : result.booleanValue());
            }
        }
    };

    public boolean isUserAdsEnabled() {
        final Boolean result;
        // The handler is passed only when the cached value is stale, so fresh data never triggers
        // a callback; a null result, meaning no value yet, counts as disabled.
        if (ADS_MANAGER.isDataStale()) {
            result = ADS_MANAGER.getData(globalAdsEnabledHandler);
        }
        else {
            result = ADS_MANAGER.getData(null);
        }
        return result != null ? result.booleanValue() : false;
    }

    /**
     * Replaces the first AdWhirlLayout found inside the anchor by hiding and removing it, then
     * uses the admarvel_ad view, inflating it first if it is still a ViewStub. Area code, gender
     * and age are sent as targeting only when a user is logged in; otherwise the map is empty.
     */
    public void displayAdMarvel() {
        LinearLayout adWhirlAnchorLayout = (LinearLayout)findViewById(R.id.adWhirlAd);
        AdWhirlLayout adwhirl = null;
        if (adWhirlAnchorLayout != null) {
            try {
                for (int i = 0; i < adWhirlAnchorLayout.getChildCount(); i++) {
                    View child = adWhirlAnchorLayout.getChildAt(i);
                    if (child instanceof AdWhirlLayout) {
                        adwhirl = (AdWhirlLayout)child;
                        break;
                    }
                }
                if (adwhirl != null) {
                    adwhirl.setVisibility(View.GONE);
                    adWhirlAnchorLayout.removeView(adwhirl);
                }

                View admarvelStub = adWhirlAnchorLayout.findViewById(R.id.admarvel_ad);
                if (admarvelStub != null) {
                    AdMarvelView adMarvelView;
                    if (admarvelStub instanceof AdMarvelView) {
                        adMarvelView = (AdMarvelView)admarvelStub;
                    }
                    else {
                        adMarvelView = (AdMarvelView)((ViewStub)admarvelStub).inflate();
                    }
                    if (adMarvelView != null) {
                        adMarvelView.setListener(this);
                        HashMap<String, String> targetParams = new HashMap<String, String>();
                        final User currentUser = MocoApplication.getLoggedInUser();
                        if (currentUser != null) {
                            targetParams.put("AREA_CODE", currentUser.getAreacode());
                            targetParams.put("GENDER", currentUser.isMale() ? "m" : "f");
                            targetParams.put("AGE", String.valueOf(currentUser.getAge()));
                        }
                        adMarvelView.requestNewAd(targetParams,
                                MocoApplication.getAdMarvelPartnerID(), MocoApplication.getAdMarvelSiteID());
                    }
                }
            }
            catch (Exception ex) {
                // Any failure, including a failed cast of admarvel_ad, hides the whole anchor so a
                // half-built ad area takes no space.
                Log.w(LOG_TAG, "Unexpected error while displaying AdMarvel", ex);

                if (adWhirlAnchorLayout != null) {
                    adWhirlAnchorLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The manifest meta-data flag defaults to true when its key is absent, but the result stays
     * false if the application info or its meta-data cannot be read.
     */
    public boolean isAllAdsEnabled() {
        boolean result = false;

        PackageManager pm = getPackageManager();

        try {
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                result = ai.metaData.getBoolean("com.draledor.mocospace.android.ShowAds", true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, "Could not find own application info for package name: " + getPackageName(), e);
        }

        if (result) {
            // Blocks for at most ConnectionServiceImpl.TIME_OUT; a timeout, any failure, or a null
            // result (which fails on unboxing) keeps the manifest value.
            try {
                Boolean globalAdsDisabled = CommonPropsServiceImpl.getInstance().
                getBoolean("ads.android.disabled", false).
                get(ConnectionServiceImpl.TIME_OUT, ConnectionServiceImpl.timeUnit);
                result = !globalAdsDisabled;
            }
            catch (Exception e) {
                //Keep the manifest setting when the global property cannot be read
            }
        }
        return result;
    }

    @Override
    public void adWhirlGeneric() {
    }

    /**
     * Sends the error to the reporting service, ignoring any failure there, logs it under the
     * concrete activity's name and records an event whose label is the top stack frame with spaces
     * removed; showDialog only selects the event value, 1 when true and 2 when false.
     */
    public void reportError(boolean showDialog, String msg, Throwable t) {
        try {
            ExceptionReportingServiceImpl.getInstance().reportError(msg, t);
        }
        catch (Exception e) {
            //Do not handle, we are already inside an exception reporter
        }

        Log.e(this.getClass().getSimpleName(), msg, t);

        MocoApplication.trackEvent("Error", "reportError",
                t == null ? "unknown" : t.getStackTrace()[0].toString().replaceAll(" ", ""), showDialog ? 1 : 2);
    }

    /**
     * Sets the anchor to visible or gone, and only when that actually changes its visibility asks
     * RootLayout to lay out and redraw so the other views take up or give back the space.
     */
    protected void onAdsVisibility(boolean visible) {
        ViewGroup adWhirlAnchorLayout = (ViewGroup)findViewById(R.id.adWhirlAd);
        if (adWhirlAnchorLayout != null) {
            int oldVisibility = adWhirlAnchorLayout.getVisibility();
            adWhirlAnchorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

            //If view visibility did change, dynamically re-layout view root view 
            if (oldVisibility != adWhirlAnchorLayout.getVisibility()) {
                View root = findViewById(R.id.RootLayout);
                if (root != null) {
                    root.requestLayout();
                    root.invalidate();
                }
            }
        }
    }

    public boolean isAdDisplaying() {
        ViewGroup adWhirlAnchorLayout = (ViewGroup)findViewById(R.id.adWhirlAd);
        return (adWhirlAnchorLayout != null && adWhirlAnchorLayout.getVisibility() == View.VISIBLE);
    }

    private static class GlobalAdsEnabledManager extends NetworkDataManager<Boolean> {
        @Override
        protected int getTTL() {
            // 2 × 60 × 60 × 1000 = 7,200,000 ms.
            return 2 * 60 * 60 * 1000; //Two hours (in milliseconds)
        }
        @Override
        protected Boolean doRequest() throws Exception {
            return MocoApplication.isGlobalAdsEnabled();
        }
    }

    /**
     * Hides the whole anchor rather than just the ad view, so a failed request leaves no empty ad
     * space.
     */
    @Override public void onFailedToReceiveAd(AdMarvelView adView, int errorCode, Utils.ErrorReason errorReason) {
        LinearLayout adWhirlAnchorLayout = (LinearLayout)findViewById(R.id.adWhirlAd);
        if (adWhirlAnchorLayout != null) {
            adWhirlAnchorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the ad view visible once an ad arrives, in case it started hidden.
     */
    @Override public void onReceiveAd(AdMarvelView adView) {
        if (adView.getVisibility() != View.VISIBLE) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    @Override public void onRequestAd(AdMarvelView adView) {}

    @Override public void onClickAd(AdMarvelView adView, String photoURL) {}
}
