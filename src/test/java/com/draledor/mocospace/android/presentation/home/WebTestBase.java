/*
 * Shared base for the Robolectric tests that drive the app through its web screen. Before each
 * test it starts a new site server on any free port, points the host at it, and resets the app's
 * static connection and login state. Subclasses call launch to build the main screen and load its
 * first page, and signIn to post the login form. signedInAs skips the form and hands the session
 * cookies over directly, and await waits for background work. After each test, the screen is
 * finished and paused if one was launched, and the server is stopped.
 */
package com.draledor.mocospace.android.presentation.home;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.host.WebHost;
import com.draledor.mocospace.server.SiteServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * A fresh server per test and the app's static state as on a fresh start (Robolectric keeps the
 * app's statics from one test to the next); the main screen as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WebTestBase {
    protected SiteServer server;
    protected String base;
    protected ActivityController<MainWebView> screen;
    protected MainWebView activity;
    protected WebView web;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server choose a free port, so the base URL is read back from the server
        // rather than built by hand.
        server = SiteServer.start(0);
        base = server.getBaseUrl();
        // The host must point at this test's server before any page loads, or requests would go to
        // the previous test's server, which is stopped.
        WebHost.pointServerAt(base);
        ConnectionServiceImpl.clearRequestJobs();
        ConnectionServiceImpl.clearCookies();
        ConnectionServiceImpl.hasRememberMeCookies(""); // an earlier test's sign-in is forgotten
        // The time since the last non-notification request starts again here; the session-expiry
        // test in NotificationPollingTest moves it back by hand.
        ConnectionServiceImpl.refreshLastTimeSinceNonNotificationRequest();
        MocoApplication.updateLoggedInUser(null);
        // Tests start with the main screen marked as not showing; the notification tests depend on
        // this to choose the next wait.
        MainWebView.SHOWING = false;
    }

    @After
    public void stopServer() {
        // activity is null when a test never called launch, and then there is no screen to finish.
        if (activity != null) {
            activity.finish();
            screen.pause();
        }
        server.stop();
    }

    protected String launch(Intent intent) {
        screen = Robolectric.buildActivity(MainWebView.class, intent).setup();
        activity = screen.get();
        web = activity.getWebView();
        // Returns the page WebHost loaded first; callers search it for text.
        return WebHost.loadPending(web);
    }

    protected String launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Signs in on the site's login form. */
    protected String signIn(String name) {
        // The password is always secret1, so this works only for users the server added with that
        // password.
        return WebHost.post(web, base + MainWebView.LOGIN_PATH, "name=" + name + "&password=secret1");
    }

    /** The site's cookies after its login, handed on as NativeToWebBridge.onPageFinished does. */
    protected int signedInAs(String name) {
        // Reuses the user's id if the server already knows the name (id above zero); otherwise
        // adds the user with secret1.
        int uid = server.getUserId(name) > 0 ? server.getUserId(name) : server.addUser(name, "secret1");
        String token = server.getPasswordToken(name);
        // Opens a new server session on every call and passes the same cookie string that the
        // site's login sets, including the sid that initializeWithCookies needs.
        ConnectionServiceImpl.initializeWithCookies("name=" + name + "; password=" + token + "; uid=" + uid + "; sid=" + server.openSession(uid));
        MocoApplication.updateUserSharedPreferences(uid, name, token);
        return uid;
    }

    /** Bounded wait for work the app does in the background, running the main looper meanwhile. */
    protected static void await(Callable<Boolean> done) throws Exception {
        // At most 600 passes of 25 ms each, so a little over 15 seconds; main-looper work runs on
        // every pass so that posted callbacks can finish.
        for (int i = 0; i < 600 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // A last idle and check after the loop, so a condition that turns true on the final pass
        // still passes; otherwise the test fails with "timed out".
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.call());
    }
}
