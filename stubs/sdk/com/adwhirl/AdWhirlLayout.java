/*
 * Plain stand-in for the AdWhirl ad SDK's banner layout, NOT the real SDK. It shows no ads and
 * makes no network calls; it only keeps what the app asked of it (the AdWhirl key the banner was
 * requested with, and the activity's callback) so the app's ad code runs and a test can see that
 * a banner was requested.
 */
package com.adwhirl;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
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
     * A banner requested in code with the app's AdWhirl key.
     */
    public AdWhirlLayout(Activity activity, String key) {
        super(activity);
        this.key = key;
    }

    /**
     * A banner inflated from a layout; it has no key.
     */
    public AdWhirlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.key = null;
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
