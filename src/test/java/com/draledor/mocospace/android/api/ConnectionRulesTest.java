/*
 * Pins the connection layer's rules. A lost session is re-run once and then fails, with later
 * calls refused or cancelled. A mismatched stored user is cleared and the call re-run. A stale
 * timestamp drops the stored server time delta and is re-run once. Equal pending calls share one
 * Future. Error answers map to specific exception types. Every rule is checked through calls(...),
 * which counts requests the server actually received, so a re-run shows up as one extra request.
 */
package com.draledor.mocospace.android.api;

import static org.junit.Assert.*;

import com.draledor.mocospace.android.api.service.UserService;
import com.draledor.mocospace.android.api.service.impl.ChatServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.api.service.impl.UserServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.exceptions.ApiRuntimeException;
import com.draledor.mocospace.android.exceptions.ApiServiceException;
import com.draledor.mocospace.android.exceptions.LoginRequiredException;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;
import com.draledor.mocospace.host.WebHost;

import java.lang.reflect.Field;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.junit.Test;

public class ConnectionRulesTest extends ApiTestBase {
    private final UserService u = UserServiceImpl.getInstance();
    private static final String FRIENDS = "user/getNumberFriendsOnline";

    @Test
    public void lostSessionReRunsOnceThenNotificationsGiveUp() throws Exception {
        signedInAs("lost");
        // A first successful call proves the sign-in works, so it is request 1 of the count below.
        resultOf(u.getNumberFriendsOnline(false));
        server.expireSessions();
        assertTrue(failureOf(u.getNumberFriendsOnline(false)) instanceof LoginRequiredException);
        // Three requests: the first call, the one that met the expired session, and a single
        // re-run that also failed.
        assertEquals(3, calls(FRIENDS));
        assertTrue(ConnectionServiceImpl.isSessionExpired());
        // With true the call fails with InterruptedException once the session is marked expired;
        // the final count shows it sent no request.
        assertTrue(failureOf(u.getNumberFriendsOnline(true)) instanceof InterruptedException);
        MocoApplication.updateLoggedInUser(null);
        // With no logged-in user the call is cancelled without reaching the server, so the count
        // stays 3.
        assertTrue(failureOf(u.getNumberFriendsOnline(false)) instanceof CancellationException);
        assertEquals(3, calls(FRIENDS));
    }

    @Test
    public void invalidUserIdClearsTheUserAndReRuns() throws Exception {
        int me = signedInAs("ruth");
        int other = server.addUser("otto", "secret1");
        // Stores another user's id alongside that user's token while the server session belongs to
        // ruth.
        MocoApplication.updateUserSharedPreferences(other, "otto", server.getPasswordToken("otto"));
        assertEquals(me, resultOf(u.getUser(me)).getUid());
        // Two requests: the one rejected for the mismatched user, then the re-run that returned
        // ruth. The stored user is logged out and its password removed along the way.
        assertEquals(2, calls("user/getUser"));
        assertFalse(MocoApplication.isLoggedIn());
        assertNull(MocoApplication.getApplicationSharedPreferences().getString("password", null));
    }

    @Test
    public void staleTimestampDropsServerTimeAndReRunsOnce() throws Exception {
        signedInAs("tim");
        resultOf(u.getNumberFriendsOnline(false));
        // Shifts the server clock by 600000 ms, ten minutes, so the client's timestamps fall out
        // of range.
        server.setClockOffset(600000);
        Throwable t = failureOf(u.getNumberFriendsOnline(false));
        assertTrue(t instanceof NotAuthorizedException);
        assertTrue(t.getMessage().startsWith("Timestamp not within range"));
        // One re-run after the first rejection, so 3 requests in all. The stored delta is removed
        // rather than kept.
        assertEquals(3, calls(FRIENDS));
        assertFalse(MocoApplication.getApplicationSharedPreferences().contains("serverTimeDelta"));
        assertEquals(0, (int) resultOf(u.getNumberFriendsOnline(false)));
        // The next call succeeds and stores a delta near 600000, within 60000 ms.
        assertEquals(600000, MocoApplication.getApplicationSharedPreferences().getLong("serverTimeDelta", 0), 60000);
    }

    @Test
    public void equalPendingJobsShareOneFuture() throws Exception {
        signedInAs("sam");
        resultOf(u.getNumberFriendsOnline(false));
        // a job leaves the pending jobs under this lock: while the test holds it, a job stays pending
        Field lock = ConnectionServiceImpl.class.getDeclaredField("pendingRequestJobsLock");
        lock.setAccessible(true);
        Future<Integer> a, n;
        synchronized (lock.get(null)) {
            a = u.getNumberFriendsOnline(false);
            // An equal call while the first is pending gets the very same Future.
            assertSame(a, u.getNumberFriendsOnline(false));
            // A different flag makes a different job, so it gets its own Future.
            n = u.getNumberFriendsOnline(true);
        }
        assertNotSame(a, n);
        assertEquals(resultOf(a), resultOf(n));
        // The warm-up call plus one request per distinct Future, so the shared Future sent only
        // once.
        assertEquals(3, calls(FRIENDS));
    }

    @Test
    public void errorAnswersBecomeExceptions() throws Exception {
        WebHost.pointServerAt(base + "/servlet/api");
        Throwable t = failureOf(ChatServiceImpl.getInstance().getPublicChatRooms());
        // assertEquals on the class, so exactly ApiRuntimeException and not a subclass, carrying
        // the message "Address not found!".
        assertEquals(ApiRuntimeException.class, t.getClass());
        assertEquals("Address not found!", t.getMessage());
        WebHost.pointServerAt(base + "/nowhere");
        t = failureOf(ChatServiceImpl.getInstance().getPublicChatRooms());
        assertEquals(ApiServiceException.class, t.getClass());
        // A path the server does not serve yields exactly ApiServiceException, whose message
        // starts "Unidentified exception".
        assertTrue(t.getMessage().startsWith("Unidentified exception"));
    }
}
