/*
 * Checks the launch. The activity loads the server's landing page with the platform and app
 * version in its query, and hides the splash image a second later. It also adds a locale parameter
 * chosen by the manifest's locale metadata.
 */
package com.draledor.mocospace.android.presentation.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import com.draledor.mocospace.android.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class LaunchTest extends WebTestBase {

    @Test
    public void launcherLoadsLandingPageFromServerThenDismissesSplash() {
        String page = launch();
        assertEquals(base + "/wap2/native/index.jsp?so=android&v=1.0", shadowOf(web).getLastLoadedUrl());
        assertTrue(page, page.contains("<span id=\"so\">android</span>"));
        // One second of main-looper time is enough for the splash to be dismissed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.splashImage).getVisibility());
    }

    @Test
    public void localeSettingIsSentToLandingPage() {
        Application app = RuntimeEnvironment.getApplication();
        // The metadata value 2 selects es_US, which is appended as the last query parameter.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("com.draledor.mocospace.android.Locale", 2);
        launch();
        assertEquals(base + "/wap2/native/index.jsp?so=android&v=1.0&locale=es_US", shadowOf(web).getLastLoadedUrl());
    }
}
