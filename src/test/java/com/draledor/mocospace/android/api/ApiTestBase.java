package com.draledor.mocospace.android.api;

import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.host.WebHost;
import com.draledor.mocospace.server.SiteServer;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A fresh server per test, the app pointed at it; sign-in as the app's page hook does it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTestBase {
    protected SiteServer s;

    @Before
    public void startServer() throws Exception {
        s = SiteServer.start(0);
        WebHost.pointServerAt(s.getBaseUrl());
        ConnectionServiceImpl.clearRequestJobs();
        ConnectionServiceImpl.clearCookies();
        MocoApplication.updateLoggedInUser(null);
    }

    @After
    public void stopServer() {
        ConnectionServiceImpl.clearRequestJobs();
        s.stop();
    }

    /** The site's cookies after its login, handed on as NativeToWebBridge.onPageFinished does. */
    protected int in(String name) {
        int uid = s.getUserId(name) > 0 ? s.getUserId(name) : s.addUser(name, "secret1");
        String token = s.getPasswordToken(name);
        ConnectionServiceImpl.refreshLastTimeSinceNonNotificationRequest();
        ConnectionServiceImpl.initializeWithCookies("name=" + name + "; password=" + token + "; uid=" + uid + "; sid=" + s.openSession(uid));
        MocoApplication.updateUserSharedPreferences(uid, name, token);
        return uid;
    }

    protected static <T> T g(Future<T> f) throws Exception {
        return f.get(30, TimeUnit.SECONDS);
    }

    protected static Throwable err(Future<?> f) throws Exception {
        try {
            g(f);
        } catch (ExecutionException e) {
            return e.getCause();
        } catch (CancellationException e) {
            return e;
        }
        throw new AssertionError("no failure");
    }

    /** Bounded wait for work the app does in the background. */
    protected static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            if (i > 300) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** How many requests the server got for a call, e.g. "user/getUser". */
    protected int calls(String call) {
        int n = 0;
        for (String line : s.getRequestLog()) {
            n += line.endsWith("/servlet/api/" + call + ".do") ? 1 : 0;
        }
        return n;
    }
}
