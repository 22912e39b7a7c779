/*
 * Drives the user service against the test server. A signed-in user sets a birthday and status and
 * reads them back, counts online users and friends, reports and finds others, links a social
 * network account, and lists and plays profile songs. Calls whose answer the test needs go through
 * resultOf. Calls whose effect lands only on the server are followed by await polls on the
 * server's state.
 */
package com.draledor.mocospace.android.api;

import static com.draledor.mocospace.android.api.ProfileApiTest.names;
import static org.junit.Assert.*;

import com.draledor.mocospace.android.api.service.UserService;
import com.draledor.mocospace.android.api.service.impl.ProfileServiceImpl;
import com.draledor.mocospace.android.api.service.impl.UserServiceImpl;
import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.Song;
import com.draledor.mocospace.android.entities.User;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;

public class UserApiTest extends ApiTestBase {
    private final UserService u = UserServiceImpl.getInstance();

    @Test
    public void ownProfileFriendsCountsAndReports() throws Exception {
        int me = signedInAs("uma");
        int pal = server.addUser("pal", "secret1");
        server.makeFriends(me, pal);
        server.setOnline(pal, true);
        // The month argument counts from zero, so 4 here matches month 5 in the age expected
        // below.
        resultOf(u.setBirthday(4, 1, 1990));
        resultOf(u.updateStatus("busy"));
        User mine = resultOf(u.getUser(me));
        // The expected age is whole years up to today in UTC, so it grows with the calendar
        // instead of being a fixed number.
        assertEquals(Period.between(LocalDate.of(1990, 5, 1), LocalDate.now(ZoneOffset.UTC)).getYears(), mine.getAge());
        assertEquals("busy", mine.getStatus());
        // an answer of many 4 KB reads, with three-byte characters across their ends
        String longStatus = "\u20ac".repeat(5000);
        resultOf(u.updateStatus(longStatus));
        assertEquals(longStatus, resultOf(u.getUser(me)).getStatus());
        assertEquals(pal, resultOf(u.getUserByName("pal")).getUid());
        // Two users are online, this one and pal, but only pal is a friend of the signed-in user.
        assertEquals(2, (int) resultOf(u.getNumbersUsersOnline(false)));
        assertEquals(1, (int) resultOf(u.getNumberFriendsOnline(false)));
        assertEquals(1, (int) resultOf(u.getNumberFriendsOnlineWithoutSession()));
        u.reportUser(pal, "spam", "SPAM");
        await(() -> server.getAbuseReports().size() == 1);
        assertEquals(String.valueOf(pal), server.getAbuseReports().get(0).get("about"));
        assertEquals(2, resultOf(u.getUsersViaContactInfo("pal@mail.example,nobody", false)).getTotalNumberResults());
    }

    @Test
    public void socialNetworkFriends() throws Exception {
        resultOf(ProfileServiceImpl.getInstance().signupFromFacebook("fbpal", "secret1", 617, true, new GregorianCalendar(1990, 0, 1), 4242,
                "hi", "F", "B", 1, 1, 1, null, Arrays.asList(7, 8), "en", null));
        signedInAs("linker");
        // Only one of the two ids asked for belongs to an account, so the signed-up user is the
        // single result.
        assertEquals(Arrays.asList("fbpal"), names(resultOf(u.getUsersBySocialNetworkId(UserService.SOCIAL_NETWORK.FACEBOOK, "4242,999", false, 10, 1))));
        u.linkToSocialNetwork(UserService.SOCIAL_NETWORK.FACEBOOK, "7");
        await(() -> calls("user/linkToSocialNetwork") == 1);
        signedInAs("fbpal");
        // The link is sent without waiting on a result, so the lookup as the other user is retried
        // until the linked account appears.
        await(() -> names(resultOf(u.getUsersBySocialNetworkId(UserService.SOCIAL_NETWORK.FACEBOOK, "7", true, 10, 1))).contains("linker"));
    }

    @Test
    public void songs() throws Exception {
        int me = signedInAs("singer");
        int song = server.addSong(me, "Tune");
        ApiSearchResult<Song> list = resultOf(u.getProfileSongs(me, 1, 10));
        assertEquals("Tune", list.getSearchResults().get(0).getName());
        assertEquals(song, list.getSearchResults().get(0).getId());
        u.registerSongPlay(song, 12);
        await(() -> server.getSongPlays(song) == 1);
    }
}
