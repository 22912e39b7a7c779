/*
 * Plain stand-in for the ad SDK's banner layout com.adwhirl.AdWhirlLayout, NOT the real SDK. It
 * shows no ads and makes no network calls; it only keeps what the app asked of it (the key the
 * banner was requested with, and the activity's callback) so the app's ad code runs and a test can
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

    private final String key;
    private AdWhirlInterface adWhirlInterface;

    /**
     * A banner requested in code with the app's key.
     */
    public AdWhirlLayout(Activity activity, String key) {
        super(activity);
        this.key = key;
    }

    public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
        this.adWhirlInterface = adWhirlInterface;
    }

    /**
     * The key this banner was requested with.
     */
    public String getKey() {
        return key;
    }

    public AdWhirlInterface getAdWhirlInterface() {
        return adWhirlInterface;
    }
}
