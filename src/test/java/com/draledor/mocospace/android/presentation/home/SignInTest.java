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
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.presentation.widget.OnlineFriendsWidgetProvider;
import com.draledor.mocospace.host.WebHost;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends WebTestBase {

    @Test
    public void signInOnTheSiteSetsUpTheUserAndSignOutClearsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int uid = server.addUser("carol", "secret1");
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(OnlineFriendsWidgetProvider.class, R.layout.online_friends_widget);
        Uri photo = Uri.parse("content://media/external/images/1");
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        // a shared photo waits for the sign-in: the login page opens first
        assertTrue(launch(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo))
                .contains("id=\"login\""));
        shadowOf(app).clearBroadcastIntents();

        assertTrue(signIn("carol").contains("Signed in as"));
        SharedPreferences prefs = MocoApplication.getApplicationSharedPreferences();
        assertEquals(uid, prefs.getInt("uid", 0));
        assertEquals("carol", prefs.getString("username", null));
        assertEquals(server.getPasswordToken("carol"), prefs.getString("password", null));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals("com.draledor.mocospace.android.NotificationReceiver.MSG_CHECK",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())));
        await(() -> MocoApplication.getLoggedInUser() != null);
        assertEquals("carol", MocoApplication.getLoggedInUser().getName());
        await(() -> !server.getPhotoIds(uid).isEmpty());

        MocoApplication.getUserSharedPreferences().edit().putBoolean("notificationsMsgEnabled", false).commit();
        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notes.notify(1, new Notification());
        shadowOf(app).clearBroadcastIntents();

        WebHost.click(web, base + MainWebView.LOGIN_PATH + "?logout=1");
        assertFalse(MocoApplication.isLoggedIn());
        assertNull(MocoApplication.getLoggedInUser());
        assertFalse(prefs.contains("username") || prefs.contains("password"));
        assertTrue(app.getSharedPreferences("moco_preferences_" + uid, 0).getAll().isEmpty());
        assertFalse(alarms.getScheduledAlarms().stream().anyMatch(a -> shadowOf(a.operation).getSavedIntent().getAction()
                .equals("com.draledor.mocospace.android.NotificationReceiver.MSG_CHECK")));
        assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
        assertFalse(isValidRememberMeCookies());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())));
    }

    @Test
    public void rememberMeCookiesNeedNamePasswordUidAndANumericUid() {
        assertFalse(hasRememberMeCookies(null));
        assertTrue(hasRememberMeCookies("name=carol; password=t0k; uid=5"));
        assertFalse(hasRememberMeCookies("name=carol; password=t0k"));
        assertFalse(hasRememberMeCookies("name=empty; password=t0k; uid=5"));
        assertFalse(hasRememberMeCookies("name=carol; password=empty; uid=5"));

        assertNull(initializeWithCookies(null));
        assertNull(initializeWithCookies("name=carol; password=t0k; uid=5")); // no sid
        assertNull(initializeWithCookies("name=carol; password=t0k; uid=abc; sid=s1"));
        assertFalse(isValidRememberMeCookies());
        ConnectionServiceImpl.RememberMe me = initializeWithCookies("sid=s1; uid=5; password=t0k; name=carol");
        assertEquals(5, me.getUid());
        assertEquals("carol", me.getUsername());
        assertEquals("t0k", me.getPassword());
        assertTrue(isValidRememberMeCookies());
        assertFalse(hasRememberMeCookies("name=empty; password=empty; uid=empty; sid=empty"));
        assertFalse(isValidRememberMeCookies());
    }
}
