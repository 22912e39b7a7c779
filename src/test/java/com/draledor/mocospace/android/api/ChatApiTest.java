/*
 * Drives the chat service against the test server through two scenarios. The first is a public
 * room: the user joins, reads counts, sets a colour, talks, ignores and reports another user,
 * invites someone and leaves. It ends with the refusal to join a full room. The second covers
 * member rooms and the area-code-based near-me rooms. Most calls return Futures waited on through
 * resultOf, while joinRoom, joinNearMeRoom and the ignore and report calls act directly, so their
 * effects are polled with await.
 */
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
        // Sending and reading return the room's history, so the newest entry is last. An empty
        // list would throw here.
        return l.get(l.size() - 1);
    }

    @Test
    public void publicRoomsJoinTalkLeave() throws Exception {
        int me = signedInAs("chatty");
        int o = server.addUser("other", "secret1");
        ChatRoom lobby = resultOf(c.getPublicChatRooms()).getSearchResults().get(0);
        assertEquals("Lobby", lobby.getDisplayName());
        // The other user is in the lobby before this join, so the count afterwards is 2.
        server.joinRoom(o, lobby.getId());
        assertEquals("Welcome to Lobby", c.joinRoom(lobby.getId(), false));
        assertEquals(2, (int) resultOf(c.getUsersCountInRoom(lobby.getId(), false)));
        // Both occupants are in the one public room and no private room is occupied, so the totals
        // are 2, 2 and 0.
        assertEquals(2, (int) resultOf(c.getPublicChatRoomsUserCount()));
        assertEquals(2, (int) resultOf(c.getAllRoomsUserCount()));
        assertEquals(0, (int) resultOf(c.getPrivateChatRoomsUserCount()));
        assertEquals(2, resultOf(c.getUsersInRoom(true, 1, 10)).getTotalNumberResults());
        assertEquals(6, resultOf(c.getPossibleColors()).size());
        // The colour is set before sending, so the sent entry carries FF0000.
        resultOf(c.setColor("FF0000"));
        resultOf(c.setEmoticonPath("/emo/"));
        ChatEntry mine = last(resultOf(c.sendMessage("hello", 0, 0, false, lobby.getId())));
        assertEquals("hello", mine.getMessage());
        assertEquals("FF0000", mine.getColor());
        assertEquals("hello", last(resultOf(c.getMessagesForChatRoom(0, false, lobby.getId()))).getMessage());
        c.ignoreUser(o);
        // Ignore and unignore are not waited on, so the test polls isUserIgnored until each change
        // shows.
        await(() -> resultOf(c.isUserIgnored(o)));
        c.unignoreUser(o);
        await(() -> !resultOf(c.isUserIgnored(o)));
        c.reportChatUser(o, "rude");
        await(() -> server.getAbuseReports().size() == 1);
        int third = server.addUser("third", "secret1");
        resultOf(c.sendChatInvite(lobby.getId(), "third", false, null, "come"));
        assertEquals(1, server.getNewMessageIds(third).size());
        // Leaving drops the lobby to the other user alone, and the lobby becomes the previous
        // room.
        resultOf(c.leaveRoom());
        assertEquals(1, (int) resultOf(c.getUsersCountInRoom(lobby.getId(), false)));
        assertEquals(lobby.getId(), resultOf(c.getPreviousChatRoom()).getId());
        // A room with capacity 1 that already holds the other user cannot take a second occupant,
        // so joinRoom throws at once.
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
        signedInAs("local");
        int o = server.addUser("host", "secret1");
        server.addMemberRoom(o, "Den", 10, false);
        assertEquals("Den", resultOf(c.getMemberChatRooms(null, 1, 10, false)).getSearchResults().get(0).getDisplayName());
        // The area code must be set before the near-me queries, which the server answers by area.
        resultOf(UserServiceImpl.getInstance().setAreaCode((short) 617));
        assertEquals(3, resultOf(c.getUserCountInNearMeRooms()).size());
        assertNotNull(c.joinNearMeRoom(1));
        // get(1) is expected to reflect the test's own join of near-me room 1.
        assertEquals(1, (int) resultOf(c.getUserCountInNearMeRooms()).get(1));
        assertEquals("near", last(resultOf(c.sendMessageNearMeRoom("near", 0, 0, false, 1))).getMessage());
        assertEquals("near", last(resultOf(c.getMessagesForNearMeRoom(0, false, 1))).getMessage());
    }
}
