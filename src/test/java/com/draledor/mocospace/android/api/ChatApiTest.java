package com.draledor.mocospace.android.api;

import static org.junit.Assert.*;

import com.draledor.mocospace.android.api.service.ChatService;
import com.draledor.mocospace.android.api.service.impl.ChatServiceImpl;
import com.draledor.mocospace.android.api.service.impl.UserServiceImpl;
import com.draledor.mocospace.android.entities.ChatEntry;
import com.draledor.mocospace.android.entities.ChatRoom;
import com.draledor.mocospace.android.exceptions.ChatRoomFullException;

import java.util.List;

import org.junit.Test;

public class ChatApiTest extends ApiTestBase {
    private final ChatService c = ChatServiceImpl.getInstance();

    private static ChatEntry last(List<ChatEntry> l) {
        return l.get(l.size() - 1);
    }

    @Test
    public void publicRoomsJoinTalkLeave() throws Exception {
        int me = in("chatty");
        int o = server.addUser("other", "secret1");
        ChatRoom lobby = g(c.getPublicChatRooms()).getSearchResults().get(0);
        assertEquals("Lobby", lobby.getDisplayName());
        server.joinRoom(o, lobby.getId());
        assertEquals("Welcome to Lobby", c.joinRoom(lobby.getId(), false));
        assertEquals(2, (int) g(c.getUsersCountInRoom(lobby.getId(), false)));
        assertEquals(2, (int) g(c.getPublicChatRoomsUserCount()));
        assertEquals(2, (int) g(c.getAllRoomsUserCount()));
        assertEquals(0, (int) g(c.getPrivateChatRoomsUserCount()));
        assertEquals(2, g(c.getUsersInRoom(true, 1, 10)).getTotalNumberResults());
        assertEquals(6, g(c.getPossibleColors()).size());
        g(c.setColor("FF0000"));
        g(c.setEmoticonPath("/emo/"));
        ChatEntry mine = last(g(c.sendMessage("hello", 0, 0, false, lobby.getId())));
        assertEquals("hello", mine.getMessage());
        assertEquals("FF0000", mine.getColor());
        assertEquals("hello", last(g(c.getMessagesForChatRoom(0, false, lobby.getId()))).getMessage());
        c.ignoreUser(o);
        await(() -> g(c.isUserIgnored(o)));
        c.unignoreUser(o);
        await(() -> !g(c.isUserIgnored(o)));
        c.reportChatUser(o, "rude");
        await(() -> server.getAbuseReports().size() == 1);
        int third = server.addUser("third", "secret1");
        g(c.sendChatInvite(lobby.getId(), "third", false, null, "come"));
        assertEquals(1, server.getNewMessageIds(third).size());
        g(c.leaveRoom());
        assertFalse(server.getRoomMembers(lobby.getId()).contains(me));
        assertEquals(lobby.getId(), g(c.getPreviousChatRoom()).getId());
        int tiny = server.addPublicRoom("Tiny", 1);
        server.joinRoom(o, tiny);
        try {
            c.joinRoom(tiny, false);
            fail();
        } catch (ChatRoomFullException expected) {
        }
    }

    @Test
    public void memberAndNearMeRooms() throws Exception {
        in("local");
        int o = server.addUser("host", "secret1");
        server.addMemberRoom(o, "Den", 10, false);
        assertEquals("Den", g(c.getMemberChatRooms(null, 1, 10, false)).getSearchResults().get(0).getDisplayName());
        g(UserServiceImpl.getInstance().setAreaCode((short) 617));
        assertEquals(3, g(c.getUserCountInNearMeRooms()).size());
        assertNotNull(c.joinNearMeRoom(1));
        assertEquals(1, (int) g(c.getUserCountInNearMeRooms()).get(1));
        assertEquals("near", last(g(c.sendMessageNearMeRoom("near", 0, 0, false, 1))).getMessage());
        assertEquals("near", last(g(c.getMessagesForNearMeRoom(0, false, 1))).getMessage());
    }
}
