package com.draledor.mocospace.android.presentation.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.presentation.home.MainWebView;
import com.draledor.mocospace.android.service.OnlineFriendsWidgetUpdateService;
import com.draledor.mocospace.host.WebHost;
import com.draledor.mocospace.server.SiteServer;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OnlineFriendsWidgetTest {
    private SiteServer server;
    private Application app;
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;
    private int me;

    @Before
    public void setUp() throws Exception {
        server = SiteServer.start(0);
        WebHost.pointServerAt(server.getBaseUrl());
        ConnectionServiceImpl.clearCookies();
        ConnectionServiceImpl.clearRequestJobs();
        OnlineFriendsWidgetUpdateService.resetLastUpdateTime();
        // the update throttle counts from boot: a phone up for a while
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        me = server.addUser("moe", "secret1");
        server.setCommonProperty("chatapp.widget.refresh.seconds", "120");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn() {
        MocoApplication.updateUserSharedPreferences(me, "moe", server.getPasswordToken("moe"));
    }

    private int friend(String name, boolean online) {
        int id = server.addUser(name, "secret1");
        server.makeFriends(me, id);
        server.setOnline(id, online);
        return id;
    }

    /** Starts the update service as the system would with the intent last handed to startService; returns it. */
    private OnlineFriendsWidgetUpdateService startService() {
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull(i);
        return Robolectric.buildService(OnlineFriendsWidgetUpdateService.class, i).create().startCommand(0, 1).get();
    }

    /** Starts the update service and waits till its request has run and it stopped itself. */
    private void runService() throws InterruptedException {
        OnlineFriendsWidgetUpdateService s = startService();
        for (int n = 0; n < 400 && !shadowOf(s).isStoppedBySelf(); n++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(s).isStoppedBySelf());
        ShadowLooper.idleMainLooper();
    }

    private View view(int widget, int id) {
        return widgets.getViewFor(widget).findViewById(id);
    }

    private String text(int widget, int id) {
        return ((TextView) view(widget, id)).getText().toString();
    }

    private void click(int widget, int id) {
        view(widget, id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private long nextAlarmIn() {
        return alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
    }

    @Test
    public void explore() throws Exception {
        int ann = friend("ann", true);
        for (String n : new String[] {"ben", "cat", "dan", "eve", "fay"}) {
            friend(n, true);
        }
        friend("gus", false);
        server.setOnline(server.addUser("zed", "secret1"), true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        server.addPhoto(ann, "Me", png.toByteArray(), true);
        signIn();
        int w = widgets.createWidget(OnlineFriendsWidgetProvider.class, R.layout.online_friends_widget_loading);
        System.out.println("alarm " + nextAlarmIn());
        runService();
        System.out.println("w1 " + ((ImageView) view(w, R.id.online_friends_widget_image1)).getDrawable().getIntrinsicWidth()
            + " w2 " + ((ImageView) view(w, R.id.online_friends_widget_image2)).getDrawable().getIntrinsicWidth()
            + " t1 " + text(w, R.id.online_friends_widget_text1) + " vis " + view(w, R.id.online_friends_widget_text1).getVisibility()
            + " t2 " + text(w, R.id.online_friends_widget_text2)
            + " f " + text(w, R.id.online_friends_widget_friends_count) + " u " + text(w, R.id.online_friends_widget_users_count));
        System.out.println(server.getRequestLog());
        click(w, R.id.online_friends_widget_forward_button);
        runService();
        System.out.println(" t1 " + text(w, R.id.online_friends_widget_text1) + " t2 " + text(w, R.id.online_friends_widget_text2) + " v3 " + view(w, R.id.online_friends_widget_friend3).getVisibility());
        System.out.println(server.getRequestLog());
        click(w, R.id.online_friends_widget_friend1);
        Intent tap = shadowOf(app).getNextStartedActivity();
        System.out.println("tap " + tap);
        MainWebView a = Robolectric.buildActivity(MainWebView.class, tap).setup().get();
        System.out.println("url " + shadowOf((WebView) a.findViewById(R.id.MainWebView)).getLastLoadedUrl());
    }
}
