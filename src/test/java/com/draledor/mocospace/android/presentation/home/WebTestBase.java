package com.draledor.mocospace.android.presentation.home;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.host.WebHost;
import com.draledor.mocospace.server.SiteServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A fresh server and app state per test; the main screen as the launcher starts it. */
abstract class WebTestBase {
    SiteServer server;
    String base;
    ActivityController<MainWebView> screen;
    MainWebView activity;
    WebView web;

    @Before
    public void startServer() throws Exception {
        server = SiteServer.start(0);
        base = server.getBaseUrl();
        WebHost.pointServerAt(base);
        ConnectionServiceImpl.clearRequestJobs();
        ConnectionServiceImpl.clearCookies();
        ConnectionServiceImpl.hasRememberMeCookies(""); // an earlier test's sign-in is forgotten
        MocoApplication.updateLoggedInUser(null);
    }

    @After
    public void stopServer() {
        if (activity != null) {
            activity.finish();
            screen.pause();
        }
        server.stop();
    }

    String launch(Intent intent) {
        screen = Robolectric.buildActivity(MainWebView.class, intent).setup();
        activity = screen.get();
        web = activity.getWebView();
        return WebHost.loadPending(web);
    }

    String launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Signs in on the site's login form. */
    String signIn(String name) {
        return WebHost.post(web, base + MainWebView.LOGIN_PATH, "name=" + name + "&password=secret1");
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }
}
