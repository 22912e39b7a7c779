package com.draledor.mocospace.android.presentation.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.host.WebHost;
import com.draledor.mocospace.server.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private SiteServer server;

    @Before
    public void startServer() throws Exception {
        server = SiteServer.start(0);
        WebHost.pointServerAt(server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MainWebView launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainWebView.class, intent).setup().get();
    }

    @Test
    public void launcherShowsSplashThenLandingPageFromServer() {
        MainWebView activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashImage).getVisibility());
        WebView webView = (WebView) activity.findViewById(R.id.MainWebView);
        assertEquals(server.getBaseUrl() + "/wap2/native/index.jsp?so=android&v=1.0",
                shadowOf(webView).getLastLoadedUrl());
        String page = WebHost.loadPending(webView);
        assertTrue(page, page.contains("<span id=\"so\">android</span>"));
    }

    @Test
    public void localeSettingIsSentToLandingPage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("com.draledor.mocospace.android.Locale", 2);
        WebView webView = (WebView) launch().findViewById(R.id.MainWebView);
        assertEquals(server.getBaseUrl() + "/wap2/native/index.jsp?so=android&v=1.0&locale=es_US",
                shadowOf(webView).getLastLoadedUrl());
    }
}
