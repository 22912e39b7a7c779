/*
 * Tests account sign-up and the login and logout cycle, in both the Future and the synchronous
 * forms, along with user searches by gender, area, featured status and profile counts. The names
 * helper turns a search result into its names in result order, so the list assertions also pin the
 * ordering the server returns.
 */
package com.draledor.mocospace.android.api;

import static org.junit.Assert.*;

import com.draledor.mocospace.android.api.service.ProfileService;
import com.draledor.mocospace.android.api.service.impl.ProfileServiceImpl;
import com.draledor.mocospace.android.api.service.impl.UserServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

public class ProfileApiTest extends ApiTestBase {
    private final ProfileService p = ProfileServiceImpl.getInstance();

    static List<String> names(ApiSearchResult<User> r) {
        // Keeps the result order, so assertEquals against a list also checks ordering.
        List<String> n = new ArrayList<>();
        for (User u : r.getSearchResults()) {
            n.add(u.getName());
        }
        return n;
    }

    @Test
    public void signUpThenLogInThenLogOut() throws Exception {
        User u = resultOf(p.signup("newbie", "pass99", 617, false, new GregorianCalendar(2000, Calendar.JANUARY, 31), "en", "android"));
        assertEquals("newbie", u.getName());
        // The false passed to signup comes back as isMale() false, and the area code 617 comes
        // back as the string "617".
        assertFalse(u.isMale());
        assertEquals("617", u.getAreacode());
        // Age is whole years from the birth date to today in UTC. On 2030-01-30 it is 29, and on
        // 2030-01-31 it is 30.
        assertEquals(java.time.Period.between(LocalDate.of(2000, 1, 31), LocalDate.now(java.time.ZoneOffset.UTC)).getYears(), u.getAge());
        // Stores the new credentials first, so the logout and login below act for this user.
        MocoApplication.updateUserSharedPreferences(u.getUid(), "newbie", "pass99");
        resultOf(p.logout());
        assertFalse(server.isOnline(u.getUid()));
        assertEquals(u.getUid(), resultOf(p.login("newbie", "pass99", true, "en")).getUid());
        assertTrue(server.isOnline(u.getUid()));
        // The synchronous calls return directly, with no Future to wait on.
        p.synchronousLogout();
        assertFalse(server.isOnline(u.getUid()));
        assertEquals(u.getUid(), p.synchronousLogin("newbie", "pass99", true, "en").getUid());
        // A wrong password fails the login with NotAuthorizedException.
        assertTrue(failureOf(p.login("newbie", "wrong", true, "en")) instanceof NotAuthorizedException);
    }

    @Test
    public void findUsers() throws Exception {
        int me = signedInAs("finder");
        int anna = server.addUser("anna", "secret1", false, 617, LocalDate.of(1990, 1, 1));
        int ben = server.addUser("ben", "secret1", true, 617, LocalDate.of(1991, 1, 1));
        // cleo has area code 212 and no birth date, so she matches neither the online search nor
        // the 617 search.
        server.addUser("cleo", "secret1", false, 212, null);
        server.setOnline(anna, true);
        server.setFeatured(ben, true);
        server.makeFriends(me, anna);
        // Only anna is online, so she alone is returned.
        assertEquals(Arrays.asList("anna"), names(resultOf(p.findOnlineUsersByGender(1, 10, false))));
        // The area code must be set before the near-me search. anna and ben share 617, and cleo's
        // 212 is left out.
        resultOf(UserServiceImpl.getInstance().setAreaCode((short) 617));
        assertEquals(Arrays.asList("anna", "ben"), names(resultOf(p.findUsersNearMe(1, 10))));
        assertEquals(Arrays.asList("ben"), names(resultOf(p.getFeaturedUsers(1, 10))));
        assertEquals(1, (int) resultOf(p.getProfileCount(ProfileService.COUNT_TYPE.FAVORITE, anna)));
        // Asks for 3 suggestions based on a name that is taken; none of them may be "anna".
        List<String> free = resultOf(p.getAvailableUserNames("anna", new GregorianCalendar(1990, 0, 1), 3));
        assertEquals(3, free.size());
        assertFalse(free.contains("anna"));
    }
}
