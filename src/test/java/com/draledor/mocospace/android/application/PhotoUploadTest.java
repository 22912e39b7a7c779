/*
 * Exercises photo uploads end to end on the test server. An image shared into the app or picked
 * from the page's upload link is read from a registered content stream and uploaded to the
 * signed-in user's album. The upload then ends in a single "complete" or "failed" notification.
 * Progress is shown by NotificationReceiver from the fraction PendingUploadManager holds for a job
 * id, and the last test drives that receiver directly with a fixed id. A share that arrives while
 * signed out waits on the login page and goes through once the user signs in.
 */
package com.draledor.mocospace.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.PendingUploadManager;
import com.draledor.mocospace.android.exceptions.RequiredParamMissingException;
import com.draledor.mocospace.android.presentation.home.MainWebView;
import com.draledor.mocospace.android.presentation.home.WebTestBase;
import com.draledor.mocospace.android.service.NotificationReceiver;
import com.draledor.mocospace.host.WebHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** J7: photos shared or picked are uploaded to the user's album and the upload's end is notified. */
public class PhotoUploadTest extends WebTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notes = app.getSystemService(NotificationManager.class);

    /**
     * Each byte holds its index truncated to a byte, so byte 4999 is 4999 mod 256 = 135, read back
     * as -121. The size also ends the URI, so each size gets its own stream, and the empty one
     * appears with a trailing 0 in error reports.
     */
    private Uri content(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) i;
        }
        Uri uri = Uri.parse("content://photos.test/" + size);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        return uri;
    }

    /** Taps the page's upload link, which asks for an image, and ends the picker with the given result. */
    private void pick(int result, Uri photo) {
        // The click yields no page; the link starts the image chooser checked below instead of
        // loading a URL.
        assertNull(WebHost.click(web, "mocospace://uploadPhoto"));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        // A cancelled pick is delivered with no data intent, as the progress test's first pick
        // does.
        shadowOf(activity).receiveResult(chooser, result, photo == null ? null : new Intent().setData(photo));
    }

    /** Waits until the upload has ended in a "complete" or "failed" notification. */
    private StatusBarNotification awaitEnd() throws Exception {
        List<String> ends = Arrays.asList(app.getString(R.string.notify_photo_upload_complete), app.getString(R.string.notify_photo_upload_failed));
        List<StatusBarNotification> ended = new ArrayList<StatusBarNotification>();
        await(() -> {
            // Cleared on every poll so notifications found in an earlier pass are not counted
            // twice.
            ended.clear();
            for (StatusBarNotification n : notes.getActiveNotifications()) {
                if (ends.contains(String.valueOf(n.getNotification().tickerText))) {
                    ended.add(n);
                }
            }
            return !ended.isEmpty();
        });
        // More than one ending notification fails here, so an upload must end exactly once.
        assertEquals(1, ended.size());
        return ended.get(0);
    }

    /** The upload notification's progress bar, null when hidden; its title repeats the ticker. */
    private ProgressBar bar(Notification n) {
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
        // The notification's RemoteViews are inflated into a throwaway parent so its title and bar
        // can be read like ordinary views.
        View view = n.contentView.apply(app, new FrameLayout(app));
        assertEquals(n.tickerText, ((TextView) view.findViewById(R.id.notificationTitle)).getText().toString());
        View bar = view.findViewById(R.id.notificationProgressBar);
        if (bar.getVisibility() == View.GONE) {
            return null;
        }
        // Any state other than GONE must be VISIBLE, so an INVISIBLE bar fails instead of passing
        // as hidden.
        assertEquals(View.VISIBLE, bar.getVisibility());
        return (ProgressBar) bar;
    }

    @Test
    public void sharedWhileSignedOutIsUploadedAfterSignIn() throws Exception {
        int uid = server.addUser("ann", "secret1");
        launch(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, content(5000)));
        // Signed out, the shared photo is not uploaded yet: the app shows the login page, and the
        // upload happens only after sign-in.
        assertEquals(base + MainWebView.LOGIN_PATH, shadowOf(web).getLastLoadedUrl());
        signIn("ann");

        Notification end = awaitEnd().getNotification();
        assertEquals(app.getString(R.string.notify_photo_upload_complete), end.tickerText);
        assertEquals(100, bar(end).getProgress());
        Intent tap = shadowOf(end.contentIntent).getSavedIntent();
        assertEquals(MainWebView.class.getName(), tap.getComponent().getClassName());
        assertEquals("/wap2/album/photoalbum-list.jsp", tap.getStringExtra("url"));
        List<Integer> photos = server.getPhotoIds(uid);
        assertEquals(1, photos.size());
        byte[] stored = server.getPhotoData(photos.get(0));
        assertEquals(5000, stored.length);
        // Size and last byte together show that the whole stream arrived in order; content
        // explains why that byte is -121.
        assertEquals((byte) 4999, stored[4999]);
    }

    /**
     * A photo picked after the page's upload link goes at once, broadcasting its progress once per
     * tenth of the file; a cancelled pick uploads nothing.
     */
    @Test
    public void pickedPhotoIsUploadedAtOnceWithProgress() throws Exception {
        int uid = server.addUser("ann", "secret1");
        launch();
        signIn("ann");
        // The cancelled pick must upload nothing, so the single photo counted below comes from the
        // second pick.
        pick(Activity.RESULT_CANCELED, null);
        pick(Activity.RESULT_OK, content(300000));

        StatusBarNotification end = awaitEnd();
        assertEquals(app.getString(R.string.notify_photo_upload_complete), end.getNotification().tickerText);
        assertEquals(1, server.getPhotoIds(uid).size());
        assertEquals(300000, server.getPhotoData(server.getPhotoIds(uid).get(0)).length);
        int progress = 0;
        // A progress broadcast is one whose only extra is an id equal to the ending notification's
        // id.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            progress += sent.getExtras().size() == 1 && sent.getIntExtra("id", -1) == end.getId() ? 1 : 0;
        }
        // A 300,000-byte file at one broadcast per tenth gives at most 10; the lower bound of 5
        // leaves room for fewer updates.
        assertTrue("progress broadcasts: " + progress, progress >= 5 && progress <= 10);
        assertTrue(PendingUploadManager.getInstance().getProgress(end.getId()) > 0.9);
    }

    /** An upload the server refuses (an empty image) ends in the "failed" notification and is reported. */
    @Test
    public void refusedUploadIsNotifiedAsFailedAndReported() throws Exception {
        int uid = server.addUser("ann", "secret1");
        launch();
        signIn("ann");
        // A zero-byte stream is the empty image the server refuses.
        pick(Activity.RESULT_OK, content(0));

        Notification end = awaitEnd().getNotification();
        assertEquals(app.getString(R.string.notify_photo_upload_failed), end.tickerText);
        assertNull(bar(end));
        // The failed notification's tap intent names no activity to open.
        assertNull(shadowOf(end.contentIntent).getSavedIntent().getComponent());
        assertTrue(server.getPhotoIds(uid).isEmpty());
        await(() -> !server.getExceptionReports().isEmpty());
        Map<String, String> report = server.getExceptionReports().get(0);
        assertEquals("Error uploading photo: content://photos.test/0", report.get("errorStr"));
        // The report's t field starts with the exception class name and a colon, the form of a
        // Throwable's toString.
        assertTrue(report.get("t"), report.get("t").startsWith(RequiredParamMissingException.class.getName() + ": "));
    }

    /** NotificationReceiver's progress case for a job: the notification shown, or null. */
    private Notification progressShown() {
        // Calls the receiver synchronously with the job id as the only extra, the same form the
        // upload broadcasts take.
        new NotificationReceiver().onReceive(app, new Intent(NotificationReceiver.FILE_UPLOAD_ACTION).putExtra("id", 9031));
        return shadowOf(notes).getNotification(9031);
    }

    private void assertProgress(double reported, int text, int shown) {
        PendingUploadManager.getInstance().reportProgress(9031, reported);
        Notification n = progressShown();
        assertEquals(app.getString(text), n.tickerText);
        assertEquals(shown, bar(n).getProgress());
    }

    /** No notification until some progress; "started" below 5%, then "uploading"; the bar stops at 100. */
    @Test
    public void progressNotificationFollowsTheJobsReportedFraction() {
        // Nothing has been reported for the job yet, so no notification is posted.
        assertNull(progressShown());
        // 0.03 is below 5%, so the ticker reads "started" with the bar at 3; 0.05 already counts
        // as uploading.
        assertProgress(0.03, R.string.notify_photo_upload_started, 3);
        assertProgress(0.05, R.string.notify_photo_upload_progress, 5);
        // A reported 1.2 would be 120 percent; the bar is capped at 100.
        assertProgress(1.2, R.string.notify_photo_upload_progress, 100);
    }
}
