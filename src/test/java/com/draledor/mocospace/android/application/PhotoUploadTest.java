package com.draledor.mocospace.android.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.api.service.impl.PendingUploadManager;
import com.draledor.mocospace.android.presentation.home.MainWebView;
import com.draledor.mocospace.host.WebHost;
import com.draledor.mocospace.server.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/** J7: photos shared or picked are uploaded to the user's album and the upload's end is notified. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {
    private SiteServer server;
    private Application app;
    private int uid;

    @Before
    public void setUp() throws Exception {
        server = SiteServer.start(0);
        WebHost.pointServerAt(server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        ConnectionServiceImpl.clearCookies();
        ConnectionServiceImpl.clearRequestJobs();
        ConnectionServiceImpl.hasRememberMeCookies(""); // no remember-me cookies left from other tests
        uid = server.addUser("ann", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Uri content(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) i;
        }
        Uri uri = Uri.parse("content://photos.test/" + size);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        return uri;
    }

    private static WebView web(Activity activity) {
        return (WebView) activity.findViewById(R.id.MainWebView);
    }

    private void signIn(MainWebView activity) {
        WebHost.post(web(activity), server.getBaseUrl() + MainWebView.LOGIN_PATH, "name=ann&password=secret1");
    }

    /** Taps the page's upload link and ends the picker with the given result. */
    private void pick(MainWebView activity, int result, Uri photo) {
        WebHost.click(web(activity), "mocospace://uploadPhoto");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, result, photo == null ? null : new Intent().setData(photo));
    }

    /** Waits until count uploads have ended in a "complete" or "failed" notification. */
    private List<StatusBarNotification> awaitEnded(int count) throws InterruptedException {
        List<String> ends = new ArrayList<String>();
        ends.add(app.getString(R.string.notify_photo_upload_complete));
        ends.add(app.getString(R.string.notify_photo_upload_failed));
        List<StatusBarNotification> ended = new ArrayList<StatusBarNotification>();
        for (int i = 0; i < 1000 && ended.size() < count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            ended.clear();
            for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                if (ends.contains(String.valueOf(n.getNotification().tickerText))) {
                    ended.add(n);
                }
            }
        }
        assertEquals(count, ended.size());
        return ended;
    }

    @Test
    public void sharedWhileSignedOutIsUploadedAfterSignIn() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, content(5000));
        MainWebView activity = Robolectric.buildActivity(MainWebView.class, share).setup().get();
        assertEquals(server.getBaseUrl() + MainWebView.LOGIN_PATH, shadowOf(web(activity)).getLastLoadedUrl());
        WebHost.loadPending(web(activity));
        signIn(activity);

        StatusBarNotification end = awaitEnded(1).get(0);
        assertEquals(app.getString(R.string.notify_photo_upload_complete), end.getNotification().tickerText);
        Intent tap = shadowOf(end.getNotification().contentIntent).getSavedIntent();
        assertEquals(MainWebView.class.getName(), tap.getComponent().getClassName());
        assertEquals("/wap2/album/photoalbum-list.jsp", tap.getStringExtra("url"));
        List<Integer> photos = server.getPhotoIds(uid);
        assertEquals(1, photos.size());
        byte[] stored = server.getPhotoData(photos.get(0));
        assertEquals(5000, stored.length);
        assertEquals((byte) 4999, stored[4999]);
    }

    /**
     * A photo picked after the page's upload link goes at once, broadcasting its progress once per
     * tenth of the file; a cancelled pick uploads nothing.
     */
    @Test
    public void pickedPhotoIsUploadedAtOnceWithProgress() throws Exception {
        MainWebView activity = Robolectric.buildActivity(MainWebView.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        signIn(activity);
        pick(activity, Activity.RESULT_CANCELED, null);
        pick(activity, Activity.RESULT_OK, content(300000));

        StatusBarNotification end = awaitEnded(1).get(0);
        assertEquals(app.getString(R.string.notify_photo_upload_complete), end.getNotification().tickerText);
        assertEquals(1, server.getPhotoIds(uid).size());
        assertEquals(300000, server.getPhotoData(server.getPhotoIds(uid).get(0)).length);
        int progress = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            progress += sent.getExtras().size() == 1 && sent.getIntExtra("id", -1) == end.getId() ? 1 : 0;
        }
        assertTrue("progress broadcasts: " + progress, progress >= 5 && progress <= 10);
        assertTrue(PendingUploadManager.getInstance().getProgress(end.getId()) > 0.9);
    }

    /** An upload the server refuses (an empty image) ends in the "failed" notification and is reported. */
    @Test
    public void refusedUploadIsNotifiedAsFailedAndReported() throws Exception {
        MainWebView activity = Robolectric.buildActivity(MainWebView.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        signIn(activity);
        pick(activity, Activity.RESULT_OK, content(0));

        StatusBarNotification end = awaitEnded(1).get(0);
        assertEquals(app.getString(R.string.notify_photo_upload_failed), end.getNotification().tickerText);
        assertTrue(server.getPhotoIds(uid).isEmpty());
        for (int i = 0; i < 500 && server.getExceptionReports().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(server.getExceptionReports().toString().contains("Error uploading photo"));
    }
}
