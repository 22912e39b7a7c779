/*
 * Shared by the API tests to unwrap service Futures and count logged server requests. All waits
 * are bounded, so a hung call fails the test instead of blocking it.
 */
package com.draledor.mocospace.android.api;

import com.draledor.mocospace.android.presentation.home.WebTestBase;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The service calls' results and the server's request count; sign-in with signedInAs(name). */
public abstract class ApiTestBase extends WebTestBase {

    protected static <T> T resultOf(Future<T> f) throws Exception {
        // get throws TimeoutException after 30 seconds.
        return f.get(30, TimeUnit.SECONDS);
    }

    protected static Throwable failureOf(Future<?> f) throws Exception {
        // An ExecutionException wraps the job's own exception, so its cause is returned. A
        // cancelled Future has no cause, so the CancellationException itself is returned. A Future
        // that succeeds falls through to the AssertionError.
        try {
            resultOf(f);
        } catch (ExecutionException e) {
            return e.getCause();
        } catch (CancellationException e) {
            return e;
        }
        throw new AssertionError("no failure");
    }

    /** How many requests the server got for a call, e.g. "user/getUser". */
    protected int calls(String call) {
        int n = 0;
        for (String line : server.getRequestLog()) {
            // Matches on the whole tail of the request line: "user/getUser" counts
            // ".../servlet/api/user/getUser.do" but not ".../user/getUserX.do".
            n += line.endsWith("/servlet/api/" + call + ".do") ? 1 : 0;
        }
        return n;
    }
}
