/*
 * Checks the friend-request flow as the signed-in user: it reads incoming requests, accepts one
 * and denies one, then sends single and bulk requests and lists buddies with and without a
 * session. It also removes a friendship and sends invites. Setup goes straight to the test server,
 * and each service result is checked against the server's state.
 */
package com.draledor.mocospace.android.api;

import static com.draledor.mocospace.android.api.ProfileApiTest.names;
import static org.junit.Assert.*;

import com.draledor.mocospace.android.api.service.BuddyService;
import com.draledor.mocospace.android.api.service.impl.BuddyServiceImpl;
import com.draledor.mocospace.android.entities.BuddyRequest;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BuddyApiTest extends ApiTestBase {
    private final BuddyService b = BuddyServiceImpl.getInstance();

    @Test
    public void friendRequestsSendAcceptDenyDeleteInvite() throws Exception {
        int me = signedInAs("meg");
        int x = server.addUser("xav", "secret1"), y = server.addUser("yan", "secret1"), z = server.addUser("zed", "secret1"), w = server.addUser("wyn", "secret1");
        int rx = server.sendFriendRequest(x, me, "hi");
        int ry = server.sendFriendRequest(y, me, "hey");
        List<BuddyRequest> rq = resultOf(b.getFriendshipRequests(1, 10)).getSearchResults();
        // Requests are expected in the order they were sent, identified by their offline message
        // ids.
        assertEquals(Arrays.asList(rx, ry), Arrays.asList(rq.get(0).getOfflineMessageId(), rq.get(1).getOfflineMessageId()));
        assertEquals("xav", rq.get(0).getRequestingUser().getName());
        resultOf(b.acceptFriendshipRequest(rx));
        assertTrue(resultOf(b.areFriends(x)));
        resultOf(b.denyFriendshipRequest(ry));
        assertFalse(resultOf(b.areFriends(y)));
        // After one accept and one deny, no requests remain pending.
        assertEquals(0, resultOf(b.getFriendshipRequests(1, 10)).getTotalNumberResults());
        resultOf(b.sendUserBuddyRequest(y, "please", null, null));
        resultOf(b.sendUserBuddyRequests(Arrays.asList(z, w), "all of you"));
        // Each of y, z and w gets exactly one new message, so the single send and the bulk send
        // both deliver.
        for (int to : new int[] {y, z, w}) {
            assertEquals(1, server.getNewMessageIds(to).size());
        }
        server.makeFriends(me, z);
        server.setOnline(z, true);
        // The friends are x, accepted earlier, and z, added directly and set online. The online
        // friend zed is expected before xav, and the denied y is absent.
        assertEquals(Arrays.asList("zed", "xav"), names(resultOf(b.getBuddies(me, 1, 10, true, false))));
        assertEquals(Arrays.asList("zed", "xav"), names(resultOf(b.getBuddiesWithoutSession(1, 10, true))));
        resultOf(b.deleteFriendship(x));
        assertFalse(resultOf(b.areFriends(x)));
        // One invite is stored per address, whether it is an email address or a phone number.
        resultOf(b.sendInvites(Arrays.asList("a@mail.example", "555-123-4567"), "join"));
        assertEquals(2, server.getInvites().size());
    }
}
