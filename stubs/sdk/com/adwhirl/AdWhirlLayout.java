/*
 * Plain stand-in for the ad SDK's banner layout com.adwhirl.AdWhirlLayout, NOT the real SDK. It
 * shows no ads and makes no network calls; it only takes what the app hands it (the key the
 * banner is requested with, and the activity's callback) so the app's ad code runs and a test can
 * see that a banner was requested.
 */
package com.adwhirl;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {

    /**
     * The callback the activity hands to the banner.
     */
    public interface AdWhirlInterface {
        void adWhirlGeneric();
    }

    /**
     * A banner requested in code with the app's key.
     */
    public AdWhirlLayout(Activity activity, String key) {
        super(activity);
    }

    /**
     * Drops the callback, which the real layout keeps so that it can call adWhirlGeneric.
     */
    public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
    }
}
