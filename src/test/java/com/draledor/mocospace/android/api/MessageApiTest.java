/*
 * Exercises the offline and instant message services for the signed-in user. Messages are seeded
 * directly on the test server, and each service read is checked against them. Both paths are
 * covered: counting, listing and reading offline messages, and browsing instant message
 * conversations, setting colours and sending.
 */
package com.draledor.mocospace.android.api;

import static org.junit.Assert.*;

import com.draledor.mocospace.android.api.service.InstantMessageService;
import com.draledor.mocospace.android.api.service.OfflineMessageService;
import com.draledor.mocospace.android.api.service.impl.InstantMessageServiceImpl;
import com.draledor.mocospace.android.api.service.impl.OfflineMessageServiceImpl;
import com.draledor.mocospace.android.entities.InstantMessage;
import com.draledor.mocospace.android.entities.InstantMessageConversation;
import com.draledor.mocospace.android.entities.OfflineMessage;
import com.draledor.mocospace.android.exceptions.ConversationNotFoundException;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MessageApiTest extends ApiTestBase {
    private final OfflineMessageService o = OfflineMessageServiceImpl.getInstance();
    private final InstantMessageService i = InstantMessageServiceImpl.getInstance();

    @Test
    public void offlineMessages() throws Exception {
        int me = signedInAs("inboxy");
        int amy = server.addUser("amy", "secret1"), bo = server.addUser("bob", "secret1");
        int m1 = server.sendOfflineMessage(amy, me, "Hi", "first");
        int m2 = server.sendOfflineMessage(bo, me, "Yo", "second");
        assertEquals(2, (int) resultOf(o.getNumberOfNewMessages(false)));
        // New message ids come back in the order the messages were sent, with and without a
        // session.
        assertEquals(Arrays.asList(m1, m2), resultOf(o.getNewMessageIds(false)));
        assertEquals(Arrays.asList(m1, m2), resultOf(o.getNewMessageIdsWithoutSession()));
        // Fetches only the messages sent by bob, up to 10.
        OfflineMessage fromBo = resultOf(o.getNewMessagesWithoutSession(bo, 10)).getSearchResults().get(0);
        assertEquals("Yo", fromBo.getSubject());
        assertEquals("bob", fromBo.getSendingUser().getName());
        List<OfflineMessage> read = resultOf(o.getNewMessages(1, 10, false)).getSearchResults();
        // The page read lists m2 first, ahead of the earlier m1.
        assertEquals(m2, read.get(0).getUid());
        assertEquals("second", read.get(0).getMessage());
        // m2 was opened by the page read, so only m1 is still listed. The count read after this
        // call is expected to be 0.
        assertEquals(Arrays.asList(m1), resultOf(o.getNewMessageIds(true)));
        assertEquals(0, (int) resultOf(o.getNumberOfNewMessages(false)));
    }

    @Test
    public void instantMessages() throws Exception {
        int me = signedInAs("chat1");
        int amy = server.addUser("amy", "secret1"), bo = server.addUser("bob", "secret1");
        server.sendInstantMessage(amy, me, "yo");
        // amy's single message opens a conversation she initiated, with one unread message.
        InstantMessageConversation c = resultOf(i.getInstantMessageConversations(true)).get(0);
        assertEquals(amy, c.getInitiator().getUid());
        assertEquals(1, c.getUnreadMessageCount());
        // Instant messages offer 4 colours, against the 6 the chat service returns.
        assertEquals(4, resultOf(i.getPossibleColors(true)).size());
        // Both colours are set before send, so the reply carries them.
        resultOf(i.setFontColor("FF0000"));
        resultOf(i.setBackgroundColor("FFFFCC"));
        resultOf(i.send(amy, "back"));
        List<InstantMessage> ims = resultOf(i.getInstantMessages(amy, false, 0, true, false)).getSearchResults();
        // The conversation lists the oldest first: amy's "yo", then the reply.
        assertEquals("yo", ims.get(0).getContent());
        assertEquals("back", ims.get(1).getContent());
        assertEquals("FF0000", ims.get(1).getTextColor());
        assertEquals("FFFFCC", ims.get(1).getBgColor());
        // With the second flag true, no messages are expected.
        assertEquals(0, resultOf(i.getInstantMessages(amy, true, 0, false, false)).getTotalNumberResults());
        // bob never messaged this user, so there is no conversation to read.
        assertTrue(failureOf(i.getInstantMessages(bo, false, 0, false, false)) instanceof ConversationNotFoundException);
    }
}
