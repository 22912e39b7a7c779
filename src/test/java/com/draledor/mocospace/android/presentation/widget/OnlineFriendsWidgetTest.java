/*
 * Tests the online-friends home-screen widget from end to end: its provider, the update service it
 * starts, and the views, alarms and activities that result. Each test gives the server a signed-in
 * user moe, friends who are online or offline, and some profile photos, then creates widgets
 * through the shadow widget manager. It runs the update service by hand, with the intent the
 * provider passed to startService, and waits until the service stops itself. Assertions read the
 * drawn widget views, the next refresh alarm measured against the elapsed-time clock, the server's
 * request log and the activities that were started.
 */
package com.draledor.mocospace.android.presentation.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.presentation.home.MainWebView;
import com.draledor.mocospace.android.presentation.home.WebTestBase;
import com.draledor.mocospace.android.service.OnlineFriendsWidgetUpdateService;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class OnlineFriendsWidgetTest extends WebTestBase {
    private Application app;
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;
    /**
     * Uid of moe, the widget's signed-in user, whom every friend is linked to.
     */
    private int me;

    @Before
    public void setUp() throws Exception {
        // Resetting the last update time and moving the boot clock forward keeps the update
        // throttle from blocking this test's first update.
        OnlineFriendsWidgetUpdateService.resetLastUpdateTime();
        // the update throttle counts from boot: a phone up for a while
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // no file, no bitmap, as on a phone
        me = server.addUser("moe", "secret1");
        // The widget's refresh period comes from the server: 120 seconds, so the first refresh
        // alarm is expected 120000 ms out.
        server.setCommonProperty("chatapp.widget.refresh.seconds", "120");
    }

    private void storeSignIn() {
        // Stores only the user preferences; the tests without this call show the signed-out
        // widget.
        MocoApplication.updateUserSharedPreferences(me, "moe", server.getPasswordToken("moe"));
    }

    /**
     * Adds the user, links them as moe's friend and sets their online state; returns the new id.
     */
    private int friend(String name, boolean online) {
        int id = server.addUser(name, "secret1");
        server.makeFriends(me, id);
        server.setOnline(id, online);
        return id;
    }

    /** Starts the update service as the system would with the intent last handed to startService; returns it. */
    private OnlineFriendsWidgetUpdateService startService() {
        // Takes the oldest queued service start; it fails here if the provider started none.
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull(i);
        // The service is created and then given one start command (flags 0, start id 1), as the
        // system would deliver it.
        return Robolectric.buildService(OnlineFriendsWidgetUpdateService.class, i).create().startCommand(0, 1).get();
    }

    /** Starts the update service and waits till its request has run and it stopped itself. */
    private void runService() throws Exception {
        OnlineFriendsWidgetUpdateService s = startService();
        // Stopping itself is the only signal that the update's request has finished and the views
        // are drawn.
        await(() -> shadowOf(s).isStoppedBySelf());
    }

    private View view(int widget, int id) {
        return widgets.getViewFor(widget).findViewById(id);
    }

    private String text(int widget, int id) {
        return ((TextView) view(widget, id)).getText().toString();
    }

    private void click(int widget, int id) {
        view(widget, id).performClick();
        // Runs pending main-looper work, so whatever the click started is visible to the next
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    private long nextAlarmIn() {
        // Milliseconds until the next alarm, measured against elapsed time since boot, which is
        // the clock the alarms use.
        return alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
    }

    /** A 7 x 5 profile picture. */
    private void addPhoto(int user) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The photo is 7 pixels wide, so imageWidth can tell a loaded photo apart from the
        // no_photo drawable.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        server.addPhoto(user, "Me", png.toByteArray(), true);
    }

    private int addWidget() {
        // The widget starts with the loading layout; the provider and the service replace it.
        return widgets.createWidget(OnlineFriendsWidgetProvider.class, R.layout.online_friends_widget_loading);
    }

    private int imageWidth(int widget, int id) {
        return ((ImageView) view(widget, id)).getDrawable().getIntrinsicWidth();
    }

    /**
     * Counts the logged requests whose text contains the path, so a method name or a path fragment
     * both work.
     */
    private long count(String path) {
        return server.getRequestLog().stream().filter(r -> r.contains(path)).count();
    }

    @Test
    public void signedInWidgetShowsFourOnlineFriendsPerPageAndPagesWithoutRefetch() throws Exception {
        // Six friends are online (ann through fay), gus is an offline friend, and zed is online
        // but not a friend; only ann has a photo.
        int ann = friend("ann", true);
        for (String n : new String[] {"ben", "cat", "dan", "eve", "fay"}) {
            friend(n, true);
        }
        int eve = server.getUserId("eve");
        friend("gus", false);
        server.setOnline(server.addUser("zed", "secret1"), true);
        addPhoto(ann);
        storeSignIn();

        int w = addWidget();
        // The refresh alarm is set as soon as the widget is added: 120 seconds times 1000 gives
        // 120000 ms.
        assertEquals(120000, nextAlarmIn());
        runService();
        // Only ann has a photo, so exactly one photo request is made.
        assertEquals(1, count("/photos/"));
        assertEquals(7, imageWidth(w, R.id.online_friends_widget_image1));
        // A friend with a photo shows the 7-pixel image and hides the name. ben has no photo, so
        // he gets the no_photo drawable and his name shows.
        assertEquals(View.GONE, view(w, R.id.online_friends_widget_text1).getVisibility());
        assertEquals(app.getDrawable(R.drawable.no_photo).getIntrinsicWidth(), imageWidth(w, R.id.online_friends_widget_image2));
        assertEquals("ben", text(w, R.id.online_friends_widget_text2));
        assertEquals("dan", text(w, R.id.online_friends_widget_text4));
        // The friend count of 6 leaves out offline gus; the users count of 7 is the six friends
        // plus zed.
        assertEquals("6", text(w, R.id.online_friends_widget_friends_count));
        assertEquals("7", text(w, R.id.online_friends_widget_users_count));
        // Request count after the first page, used to prove that paging fetches nothing new.
        int requests = server.getRequestLog().size();

        click(w, R.id.online_friends_widget_forward_button);
        runService();
        assertEquals("eve", text(w, R.id.online_friends_widget_text1));
        assertEquals("fay", text(w, R.id.online_friends_widget_text2));
        // Four friends per page: page two holds eve and fay, and the empty slots are INVISIBLE
        // rather than GONE.
        assertEquals(View.INVISIBLE, view(w, R.id.online_friends_widget_friend3).getVisibility());
        assertEquals("7", text(w, R.id.online_friends_widget_users_count));
        assertEquals(requests, server.getRequestLog().size());

        click(w, R.id.online_friends_widget_friend1);
        // The activity started by the tap is launched as the main screen; its URL must name eve
        // and carry her id.
        launch(shadowOf(app).getNextStartedActivity());
        assertEquals(base + "/wap2/online/online-view.jsp?imdestname=eve&imdestid=" + eve, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pagingTurnsOnlyItsOwnWidgetAndStopsAtBothEnds() throws Exception {
        for (String n : new String[] {"ann", "ben", "cat", "dan", "eve"}) {
            friend(n, true);
        }
        storeSignIn();
        // Two widgets for the same five friends, to check that paging one leaves the other alone.
        int[] w = widgets.createWidgets(OnlineFriendsWidgetProvider.class, R.layout.online_friends_widget_loading, 2);
        runService();
        // Back on the first page starts no service, so nothing is redrawn.
        click(w[0], R.id.online_friends_widget_back_button);
        assertNull(shadowOf(app).getNextStartedService());

        click(w[0], R.id.online_friends_widget_forward_button);
        runService();
        assertEquals("eve", text(w[0], R.id.online_friends_widget_text1));
        assertEquals(View.INVISIBLE, view(w[0], R.id.online_friends_widget_friend2).getVisibility());
        // The second widget still shows the first page after the first one turned forward.
        assertEquals("ann", text(w[1], R.id.online_friends_widget_text1));
        // Forward on the last page (eve alone) starts nothing either.
        click(w[0], R.id.online_friends_widget_forward_button);
        assertNull(shadowOf(app).getNextStartedService());

        click(w[0], R.id.online_friends_widget_back_button);
        runService();
        assertEquals("ann", text(w[0], R.id.online_friends_widget_text1));
        assertEquals("dan", text(w[0], R.id.online_friends_widget_text4));
    }

    @Test
    public void timedRefreshWithinFourMinutesIsSkippedTillTheWidgetIsEnabledAgain() throws Exception {
        addPhoto(friend("ann", true));
        storeSignIn();
        int w = addWidget();
        runService();
        friend("ben", true);
        // Three minutes after the first update, still inside the throttle, while ben comes online.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        AppWidgetProvider provider = widgets.getAppWidgetProviderFor(w);
        // the refresh alarm's broadcast, as delivered to the provider
        Intent refresh = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        provider.onReceive(app, refresh);
        // The service is started but not awaited: a skipped update makes no request, so ann stays
        // first and there is still only one buddies request.
        startService();
        assertEquals("ann", text(w, R.id.online_friends_widget_text1));
        assertEquals(1, count("getBuddiesEncrypted"));

        // Enabling the widget logs the analytics event Add, and the next refresh is no longer
        // skipped.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertEquals("Add", last().label);
        provider.onReceive(app, refresh);
        runService();
        assertEquals("ben", text(w, R.id.online_friends_widget_text2));
        assertEquals("2", text(w, R.id.online_friends_widget_friends_count));
        // ann's photo is shown again without a second photo request, so it came from the cache.
        assertEquals(1, count("/photos/")); // the cached photo
        assertEquals(7, imageWidth(w, R.id.online_friends_widget_image1));

        // Disabling logs Remove and cancels the refresh alarm.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals("Remove", last().label);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    private GoogleAnalyticsTracker.Event last() {
        List<GoogleAnalyticsTracker.Event> events = GoogleAnalyticsTracker.getInstance().getEvents();
        // Most recent analytics event; it fails with an index error if none was logged.
        return events.get(events.size() - 1);
    }

    @Test
    public void connectingOrNoNetworkShowsLoadingAndRetriesSoon() {
        friend("ann", true);
        storeSignIn();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A wifi network that is still connecting counts as not connected for the widget: it shows
        // loading and retries in 5000 ms.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        int w = addWidget();
        assertEquals(app.getString(R.string.loading), text(w, R.id.online_loading_message));
        assertEquals(5000, nextAlarmIn());

        // With no network at all, the widget shows the connect error and retries in 30000 ms.
        shadowOf(cm).setActiveNetworkInfo(null);
        widgets.getAppWidgetProviderFor(w).onUpdate(app, AppWidgetManager.getInstance(app), new int[] {w});
        assertEquals(app.getString(R.string.widget_connect_error), text(w, R.id.online_loading_message));
        assertEquals(30000, nextAlarmIn());
        // The started-service queue is read only here, so null means neither network state started
        // an update.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void photoThatFailsToLoadShowsNoPhotoAndLeavesNoFileOpen() throws Exception {
        // null photo bytes make the server answer 404 when the photo is fetched.
        server.addPhoto(friend("ann", true), "Me", null, true); // the server answers 404 for it
        storeSignIn();
        int w = addWidget();
        runService();
        assertEquals(app.getDrawable(R.drawable.no_photo).getIntrinsicWidth(), imageWidth(w, R.id.online_friends_widget_image1));
        // The canonical cache path is used because the descriptor links in /proc/self/fd point to
        // resolved paths.
        Path cache = app.getCacheDir().getCanonicalFile().toPath();
        // None of this process's open file descriptors may point into the cache directory, so the
        // failed download left no file open.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertEquals(0, fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(cache);
                } catch (IOException e) {
                    return false; // closed meanwhile
                }
            }).count());
        }
    }

    @Test
    public void restartBySystemWithoutIntentFetchesNothing() {
        storeSignIn();
        // the system restarts a killed service with no intent
        Robolectric.buildService(OnlineFriendsWidgetUpdateService.class).create().get().onStartCommand(null, 0, 1);
        // Even with a stored sign-in, a start with a null intent makes no buddies request.
        assertEquals(0, count("getBuddiesEncrypted"));
    }

    @Test
    public void signedOutShowsSignInWhoseButtonOpensTheLoginPage() {
        int w = addWidget();
        click(w, R.id.online_friends_widget_login_button);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(MainWebView.class.getName(), login.getComponent().getClassName());
        assertEquals("/wap2/login.jsp", login.getStringExtra("url"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void noOnlineFriendsShowsFindFriends() throws Exception {
        friend("gus", false);
        storeSignIn();
        int w = addWidget();
        runService();
        assertEquals("0", text(w, R.id.online_friends_widget_friends_count));
        click(w, R.id.online_friends_widget_find_friends_button);
        assertEquals("/wap2/profile-browse.jsp", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
    }
}
