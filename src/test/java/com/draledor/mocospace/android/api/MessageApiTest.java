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
        int me = in("inboxy");
        int amy = server.addUser("amy", "secret1"), bo = server.addUser("bob", "secret1");
        int m1 = server.sendOfflineMessage(amy, me, "Hi", "first");
        int m2 = server.sendOfflineMessage(bo, me, "Yo", "second");
        assertEquals(2, (int) g(o.getNumberOfNewMessages(false)));
        assertEquals(Arrays.asList(m1, m2), g(o.getNewMessageIds(false)));
        assertEquals(Arrays.asList(m1, m2), g(o.getNewMessageIdsWithoutSession()));
        OfflineMessage fromBo = g(o.getNewMessagesWithoutSession(bo, 10)).getSearchResults().get(0);
        assertEquals("Yo", fromBo.getSubject());
        assertEquals("bob", fromBo.getSendingUser().getName());
        List<OfflineMessage> read = g(o.getNewMessages(1, 10, false)).getSearchResults();
        assertEquals(m2, read.get(0).getUid());
        assertEquals("second", read.get(0).getMessage());
        assertEquals(Arrays.asList(m1), g(o.getNewMessageIds(true)));
        assertEquals(0, (int) g(o.getNumberOfNewMessages(false)));
    }

    @Test
    public void instantMessages() throws Exception {
        int me = in("chat1");
        int amy = server.addUser("amy", "secret1"), bo = server.addUser("bob", "secret1");
        server.sendInstantMessage(amy, me, "yo");
        InstantMessageConversation c = g(i.getInstantMessageConversations(true)).get(0);
        assertEquals(amy, c.getInitiator().getUid());
        assertEquals(1, c.getUnreadMessageCount());
        assertEquals(4, g(i.getPossibleColors(true)).size());
        g(i.setFontColor("FF0000"));
        g(i.setBackgroundColor("FFFFCC"));
        g(i.send(amy, "back"));
        List<InstantMessage> ims = g(i.getInstantMessages(amy, false, 0, true, false)).getSearchResults();
        assertEquals("yo", ims.get(0).getContent());
        assertEquals("back", ims.get(1).getContent());
        assertEquals("FF0000", ims.get(1).getTextColor());
        assertEquals("FFFFCC", ims.get(1).getBgColor());
        assertEquals(0, g(i.getInstantMessages(amy, true, 0, false, false)).getTotalNumberResults());
        assertTrue(err(i.getInstantMessages(bo, false, 0, false, false)) instanceof ConversationNotFoundException);
    }
}
