/*
 * Checks signing in and out through the main web screen against a fresh test server, and the rules
 * for parsing the remember-me cookie string. The first test signs in with the site's login form
 * and checks the results: the stored uid, name and password token, the scheduled message-check
 * alarm, a widget update broadcast and the logged-in user. It then adds per-user state of its own,
 * follows the logout link and expects all of that state to be cleared. The second test calls the
 * static cookie helpers directly with valid, partial and malformed cookie strings.
 */
package com.draledor.mocospace.android.presentation.home;

import static com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl.hasRememberMeCookies;
import static com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl.initializeWithCookies;
import static com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl.isValidRememberMeCookies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.presentation.widget.OnlineFriendsWidgetProvider;
import com.draledor.mocospace.host.WebHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class SignInTest extends WebTestBase {

    @Test
    public void signInOnTheSiteSetsUpTheUserAndSignOutClearsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int uid = server.addUser("carol", "secret1");
        // An online-friends widget is installed before launch, so the widget update broadcasts
        // expected after sign-in and after sign-out have a widget to target.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(OnlineFriendsWidgetProvider.class, R.layout.online_friends_widget);
        launch();
        // Broadcasts from launching are dropped here, so the widget update found after sign-in
        // must come from the sign-in itself.
        shadowOf(app).clearBroadcastIntents();

        assertTrue(signIn("carol").contains("Signed in as"));
        SharedPreferences prefs = MocoApplication.getApplicationSharedPreferences();
        assertEquals(uid, prefs.getInt("uid", 0));
        assertEquals("carol", prefs.getString("username", null));
        // The stored password is the server's token for carol, not the plain password typed into
        // the form.
        assertEquals(server.getPasswordToken("carol"), prefs.getString("password", null));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only the next alarm is inspected; its saved intent must carry the message-check action.
        assertEquals("com.draledor.mocospace.android.NotificationReceiver.MSG_CHECK",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())));
        // The logged-in user is filled in by background work, so this polls with the bounded wait
        // instead of asserting at once.
        await(() -> MocoApplication.getLoggedInUser() != null);
        assertEquals("carol", MocoApplication.getLoggedInUser().getName());

        // Adds per-user state that sign-out must remove: a user preference, a posted notification,
        // and an empty broadcast list so that the final widget update can only come from sign-out.
        MocoApplication.getUserSharedPreferences().edit().putBoolean("notificationsMsgEnabled", false).commit();
        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notes.notify(1, new Notification());
        shadowOf(app).clearBroadcastIntents();

        // Signing out means loading the login page with logout=1, as a link on the site would.
        WebHost.click(web, base + MainWebView.LOGIN_PATH + "?logout=1");
        assertFalse(MocoApplication.isLoggedIn());
        assertNull(MocoApplication.getLoggedInUser());
        // Name and password must both be gone; the uid key is not checked.
        assertFalse(prefs.contains("username") || prefs.contains("password"));
        // The per-user preferences file is named from the uid, and it must be emptied, including
        // the flag written above.
        assertTrue(app.getSharedPreferences("moco_preferences_" + uid, 0).getAll().isEmpty());
        // Sign-out must cancel every alarm that carries the message-check action, not just the
        // next one.
        assertFalse(alarms.getScheduledAlarms().stream().anyMatch(a -> shadowOf(a.operation).getSavedIntent().getAction()
                .equals("com.draledor.mocospace.android.NotificationReceiver.MSG_CHECK")));
        assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
        assertFalse(isValidRememberMeCookies());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())));
    }

    @Test
    public void rememberMeCookiesNeedNamePasswordUidAndANumericUid() {
        // A null string is rejected; all three of name, password and uid must be present, and a
        // name or password whose value is the word empty counts as missing.
        assertFalse(hasRememberMeCookies(null));
        assertTrue(hasRememberMeCookies("name=carol; password=t0k; uid=5"));
        assertFalse(hasRememberMeCookies("name=carol; password=t0k"));
        assertFalse(hasRememberMeCookies("name=empty; password=t0k; uid=5"));
        assertFalse(hasRememberMeCookies("name=carol; password=empty; uid=5"));

        // initializeWithCookies also needs a sid and a uid that parses as a number; it returns
        // null for null, for a missing sid and for a uid of abc.
        assertNull(initializeWithCookies(null));
        assertNull(initializeWithCookies("name=carol; password=t0k; uid=5")); // no sid
        assertNull(initializeWithCookies("name=carol; password=t0k; uid=abc; sid=s1"));
        // None of the failed attempts above may leave valid remember-me cookies behind.
        assertFalse(isValidRememberMeCookies());
        // a value may hold "=", as encoded padding does
        assertEquals("dDBr==", initializeWithCookies("name=carol; password=dDBr==; uid=5; sid=s1").getPassword());
    }
}
