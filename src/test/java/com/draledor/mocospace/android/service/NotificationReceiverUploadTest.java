package com.draledor.mocospace.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.PendingUploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NotificationReceiver's FILE_UPLOAD_ACTION: the notification a job's broadcast leaves. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Broadcasts for the job and returns its notification's view as [title, bar], or null for none. */
    private View[] receive(int jobId, String flag) {
        Intent intent = new Intent(NotificationReceiver.FILE_UPLOAD_ACTION).putExtra("id", jobId);
        new NotificationReceiver().onReceive(app, flag == null ? intent : intent.putExtra(flag, true));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(jobId);
        if (n == null) {
            return null;
        }
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
        View view = n.contentView.apply(app, new FrameLayout(app));
        TextView title = (TextView) view.findViewById(R.id.notificationTitle);
        assertEquals(n.tickerText, title.getText().toString());
        return new View[] {title, view.findViewById(R.id.notificationProgressBar)};
    }

    private void assertShown(View[] shown, int text, int progress) {
        assertEquals(app.getString(text), ((TextView) shown[0]).getText().toString());
        assertEquals(View.VISIBLE, shown[1].getVisibility());
        assertEquals(progress, ((ProgressBar) shown[1]).getProgress());
    }

    @Test
    public void completeFillsTheBarAndErrorHidesIt() {
        assertShown(receive(9021, "complete"), R.string.notify_photo_upload_complete, 100);
        View[] failed = receive(9022, "error");
        assertEquals(app.getString(R.string.notify_photo_upload_failed), ((TextView) failed[0]).getText().toString());
        assertEquals(View.GONE, failed[1].getVisibility());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9022);
        assertNull(shadowOf(n.contentIntent).getSavedIntent().getComponent());
    }

    /** No notification until some progress; "started" below 5%, then "uploading"; the bar stops at 100. */
    @Test
    public void progressFollowsTheJobsReportedFraction() {
        assertNull(receive(9031, null));
        PendingUploadManager.getInstance().reportProgress(9031, 0.03);
        assertShown(receive(9031, null), R.string.notify_photo_upload_started, 3);
        PendingUploadManager.getInstance().reportProgress(9031, 0.05);
        assertShown(receive(9031, null), R.string.notify_photo_upload_progress, 5);
        PendingUploadManager.getInstance().reportProgress(9031, 1.2);
        assertShown(receive(9031, null), R.string.notify_photo_upload_progress, 100);
    }
}
