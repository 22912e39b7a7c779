/*
 * Tests background polling for new messages: an alarm broadcast, a NotificationPollingService that
 * holds a wake lock while it runs, and the notifications it posts. Setup signs alice in through
 * cookies and stored preferences, adds bob as the sender, turns background data on and schedules
 * the first check. Each check fires the next alarm's broadcast to the manifest's receivers and
 * runs the started service until it stops itself. The wake lock must be held before the run and
 * released after it. Tests then inspect the notifications, where a tap leads and the delay to the
 * next alarm. The last two tests call the service's static helpers directly.
 */
package com.draledor.mocospace.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.webkit.WebView;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.presentation.home.MainWebView;
import com.draledor.mocospace.android.presentation.home.WebTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

public class NotificationPollingTest extends WebTestBase {
    Application app;
    NotificationManager nm;
    AlarmManager am;
    /**
     * me is alice's uid and bob is the sender of every message.
     */
    int me, bob;

    @Before
    public void signInAlice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Background data must be on, or the alarm broadcast starts no check, as the
        // background-data test shows.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        // what the web view's sign-in hands on (NativeToWebBridge.onPageFinished, LoginInitializer)
        me = signedInAs("alice");
        bob = server.addUser("bob", "secret2");
        // Loads the logged-in user from what signedInAs stored, before the first check is
        // scheduled.
        MocoApplication.refreshLoggedInUser();
        ((MocoApplication) app).scheduleMessageCheck();
    }

    /** Delivered as the phone does: to each receiver the manifest declares for the intent. */
    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** The alarm goes off: its broadcast, then the service run as the phone runs it, to its end. */
    private void check() throws Exception {
        // getNextScheduledAlarm removes the alarm it returns, so the alarm the service sets next
        // is the one that later reads see.
        broadcast(shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationPollingService.CHECK_NOTIFICATIONS_ACTION, started.getAction());
        // The receiver takes the wake lock before the service runs, and the finished service must
        // release it.
        assertTrue(NotificationPollingService.getWakeLock(app).isHeld());
        NotificationPollingService service = Robolectric.buildService(NotificationPollingService.class, started).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(NotificationPollingService.getWakeLock(app).isHeld());
    }

    private long nextCheckIn() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        return alarm.triggerAtTime - SystemClock.elapsedRealtime();
    }

    private String tap(Notification n) {
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        MainWebView opened = Robolectric.buildActivity(MainWebView.class, intent).setup().get();
        // Building the main screen changes SHOWING, so it is set back to false and later checks
        // run as if the app were hidden.
        MainWebView.SHOWING = false;
        // The URL the opened screen loaded is where the tap leads.
        return shadowOf((WebView) opened.findViewById(R.id.MainWebView)).getLastLoadedUrl();
    }

    @Test
    public void newInboxMessagesNotifyOnceAndTapOpensInbox() throws Exception {
        server.sendOfflineMessage(bob, me, "Hi", "one");
        server.sendOfflineMessage(bob, me, "Hi", "two");
        check();
        Notification n = shadowOf(nm).getNotification(NotificationPollingService.NEW_OFFLINE_MSGS_NOTIFICATION);
        assertEquals("New inbox messages: 2", shadowOf(n).getContentTitle().toString());
        // A check that found news sets the next check INITIAL_WAIT_TIME ahead.
        assertEquals(NotificationPollingService.INITIAL_WAIT_TIME, nextCheckIn());
        assertEquals(base + "/wap2/offline/offline-inbox.jsp", tap(n));
        nm.cancelAll();
        // After the notifications are cleared, a second check finds nothing new and posts nothing,
        // so each message notifies only once.
        check();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void newImNotifiesWithTextAndTapOpensConversationBesideInbox() throws Exception {
        // The IM text has an HTML entity and an emoticon image; the expected notification shows
        // the entity decoded and the image replaced with :).
        server.sendInstantMessage(bob, me, "Tom &amp; Jerry<img src=\"/images/emoticons/smile.gif\"/>!");
        server.sendOfflineMessage(bob, me, "Hi", "one");
        check();
        Notification n = shadowOf(nm).getNotification(NotificationPollingService.IM_NOTIFICATION);
        assertEquals("New message from bob", shadowOf(n).getContentTitle().toString());
        assertEquals("Tom & Jerry:)!", shadowOf(n).getContentText().toString());
        // An IM tap opens the conversation for the sender's uid, while the inbox notification
        // opens the inbox.
        assertEquals(base + "/wap2/online/online-view.jsp?uid=" + bob, tap(n));
        // both kinds show at once, each tap opening its own page
        n = shadowOf(nm).getNotification(NotificationPollingService.NEW_OFFLINE_MSGS_NOTIFICATION);
        assertEquals(base + "/wap2/offline/offline-inbox.jsp", tap(n));
    }

    @Test
    public void expiredSessionSkipsImsAndWaitsThirtyMinutesWhileHidden() throws Exception {
        server.sendInstantMessage(bob, me, "hi");
        // the last page the user viewed was 14 minutes ago
        Field last = ConnectionServiceImpl.class.getDeclaredField("timeSinceNonNotificationRequest");
        last.setAccessible(true);
        last.setLong(null, System.currentTimeMillis() - 14 * 60000);
        check();
        assertEquals(0, shadowOf(nm).size());
        // While the app is hidden, an expired session waits LOGGED_OUT_WAIT_TIME; with the screen
        // showing, the next check after an expired session is back to INITIAL_WAIT_TIME.
        assertEquals(NotificationPollingService.LOGGED_OUT_WAIT_TIME, nextCheckIn());
        MainWebView.SHOWING = true;
        check();
        assertEquals(NotificationPollingService.INITIAL_WAIT_TIME, nextCheckIn());
    }

    @Test
    public void settingsSwitchesStopEachKind() throws Exception {
        SharedPreferences prefs = MocoService.getUserSharedPreferences(app);
        String all = app.getString(R.string.allNotificationsPrefKey), im = app.getString(R.string.notificationsIMEnabledPrefKey),
                inbox = app.getString(R.string.notificationsMsgEnabledPrefKey);
        server.sendOfflineMessage(bob, me, "Hi", "one");
        server.sendInstantMessage(bob, me, "hi");
        // IM off leaves only the inbox notification; next, inbox off with IM on leaves only the IM
        // one; finally the master switch off stops both.
        prefs.edit().putBoolean(im, false).commit();
        check();
        assertNotNull(shadowOf(nm).getNotification(NotificationPollingService.NEW_OFFLINE_MSGS_NOTIFICATION));
        assertNull(shadowOf(nm).getNotification(NotificationPollingService.IM_NOTIFICATION));
        nm.cancelAll();
        // A new message is sent before each later check, because messages already notified are not
        // notified again.
        server.sendOfflineMessage(bob, me, "Hi", "two");
        prefs.edit().putBoolean(im, true).putBoolean(inbox, false).commit();
        check();
        assertNull(shadowOf(nm).getNotification(NotificationPollingService.NEW_OFFLINE_MSGS_NOTIFICATION));
        assertNotNull(shadowOf(nm).getNotification(NotificationPollingService.IM_NOTIFICATION));
        nm.cancelAll();
        server.sendInstantMessage(bob, me, "again");
        prefs.edit().putBoolean(inbox, true).putBoolean(all, false).commit();
        check();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void backgroundDataOnReschedulesAndOffSkipsChecks() throws Exception {
        // Taking the setup alarm removes it from the shadow, and its operation is kept to compare
        // with the rescheduled alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setBackgroundDataSetting(false);
        broadcast(shadowOf(alarm.operation).getSavedIntent());
        // With background data off, the alarm broadcast starts no service and leaves no wake lock
        // held.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(NotificationPollingService.getWakeLock(app).isHeld());
        broadcast(new Intent(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
        // A setting-changed broadcast while the setting is off leaves no alarm scheduled.
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        shadowOf(cm).setBackgroundDataSetting(true);
        broadcast(new Intent(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
        // Turning it on again reschedules the check 30000 ms out, with the same PendingIntent as
        // before.
        assertEquals(30000, nextCheckIn());
        assertTrue(shadowOf(am).peekNextScheduledAlarm().operation.equals(alarm.operation));
    }

    @Test
    public void messageTextDropsImages() {
        // From the expected result: the first image leaves a space, the wink image becomes ;), and
        // the text after the img tag without a closing /> is lost.
        assertEquals("a b;)", NotificationPollingService.createMessageStringWithoutImages(app, "a<img src=\"x.png\"/>b<img src=\"/e/wink.gif\">lost"));
        // Empty input gives null, not an empty string.
        assertNull(NotificationPollingService.createMessageStringWithoutImages(app, ""));
    }

    @Test
    public void alertsFollowChimeAndVibrateSettings() {
        SharedPreferences prefs = MocoService.getUserSharedPreferences(app);
        Notification n = new Notification();
        n.defaults = Notification.DEFAULT_LIGHTS;
        NotificationPollingService.addNotificationAlerts(prefs, app, n);
        // The alerts are added with OR, so the existing lights flag is kept; with no settings
        // stored, both sound and vibrate are added.
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
        prefs.edit().putBoolean(app.getString(R.string.notificationsChimePrefKey), false).commit();
        // defaults is cleared before each call, so each result shows only what that call added:
        // chime off drops sound, and vibrate off as well leaves 0.
        n.defaults = 0;
        NotificationPollingService.addNotificationAlerts(prefs, app, n);
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
        prefs.edit().putBoolean(app.getString(R.string.notificationsVibratePrefKey), false).commit();
        n.defaults = 0;
        NotificationPollingService.addNotificationAlerts(prefs, app, n);
        assertEquals(0, n.defaults);
    }
}
