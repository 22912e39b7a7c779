/*
 * A static helper that reads the default display's metrics through the activity's window manager;
 * it holds no state.
 */
package com.draledor.mocospace.android.presentation.home;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Window measurements for the web view screen.
 */
public class CustomWebView {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private CustomWebView() {
    }

    /**
     * The height of the activity's window in pixels.
     */
    public static int getWindowHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics fills the fresh DisplayMetrics in place; the height returned is the one that
        // call reports for the default display.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
}
