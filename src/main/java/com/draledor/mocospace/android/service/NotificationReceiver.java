/*
 * Turns broadcasts into background work and upload notifications. A change in the background data
 * setting reschedules the message-check alarm, but only when background data is on. The
 * message-check action takes a wake lock that frees itself after a time limit, then starts
 * NotificationPollingService with a check action. The file-upload action posts a status
 * notification keyed by the job id: complete, failed, or in progress, with the progress read from
 * PendingUploadManager. The class keeps no state of its own beyond constants.
 */
package com.draledor.mocospace.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.api.service.impl.PendingUploadManager;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.presentation.home.MainWebView;

/**
 * Handles service messages.
 * 
 */
public class NotificationReceiver extends BroadcastReceiver {
	
	public static final String FILE_UPLOAD_ACTION = "com.draledor.mocospace.android.FILE_UPLOAD_ACTION";
	private static final String MSG_CHECK_ACTION = "com.draledor.mocospace.android.NotificationReceiver.MSG_CHECK";
	/**
	 * Public ready-made intent for the private check action, so other code can target the second
	 * branch of onReceive without knowing the action string.
	 */
	public static final Intent MSG_CHECK_INTENT = new Intent(MSG_CHECK_ACTION);
	/**
	 * The lock limit is 120 units of ConnectionServiceImpl.timeUnit, converted to milliseconds, so
	 * its real length depends on that unit.
	 */
	private static final long MAXIMUM_LOCK_TIME = ConnectionServiceImpl.timeUnit.toMillis(120);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(intent.getAction())) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Service.CONNECTIVITY_SERVICE);
			// Turning background data off reschedules nothing here.
			if (cm != null && cm.getBackgroundDataSetting()) {
				// Reschedule notification polling alarm.
				MocoApplication.scheduleMessageCheck(context, 30000);
			}
		}
		else if (MSG_CHECK_ACTION.equals(intent.getAction())) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Service.CONNECTIVITY_SERVICE);
			if (cm != null && cm.getBackgroundDataSetting()) {
				PowerManager.WakeLock wl = NotificationPollingService.getWakeLock(context);
				if (wl != null) {
					// The timed acquire makes the lock release itself after MAXIMUM_LOCK_TIME,
					// even if the service never releases it. If getWakeLock returns null, the
					// service still starts, just without a lock.
					wl.acquire(MAXIMUM_LOCK_TIME);
				}
				Intent serviceIntent = new Intent(context, NotificationPollingService.class);
				serviceIntent.setAction("com.draledor.mocospace.android.CHECK_NOTIFICATIONS_ACTION");
				context.startService(serviceIntent);
			}
		}
		else if (FILE_UPLOAD_ACTION.equals(intent.getAction())) {
			// The job id, or -1 when missing, is passed to every notify call, so each later status
			// for a job replaces the earlier notification for that job.
			int jobId = intent.getIntExtra("id", -1);
			Notification n;
			NotificationManager notificationManager;
			RemoteViews contentView;
			String message;
			// "complete" is checked before "error", so an intent with both flags is shown as
			// complete.
			if (intent.getBooleanExtra("complete", false)) {
				message = context.getString(R.string.notify_photo_upload_complete);
				contentView = new RemoteViews(
						context.getPackageName(),
						R.layout.photo_upload_notification
					);
				n = new Notification(
						R.drawable.cust_icon, 
						message, 
						System.currentTimeMillis()
					);
		        contentView.setTextViewText(R.id.notificationTitle, message);
		        contentView.setProgressBar(R.id.notificationProgressBar, 100, 100, false);
		        // The flags are assigned before the alert preferences are applied, so this plain
		        // assignment cannot replace anything addNotificationAlerts sets on n.
		        n.flags = Notification.FLAG_AUTO_CANCEL;
		        n.contentView = contentView;
	             // get alert prefs
				NotificationPollingService.addNotificationAlerts(NotificationPollingService.getUserSharedPreferences(context), context, n);
				Intent notificationIntent = new Intent(context, MainWebView.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.putExtra("url", "/wap2/album/photoalbum-list.jsp");
		        // PendingIntents with request code 0 and an equal intent are shared, and
		        // FLAG_UPDATE_CURRENT replaces the extras of the existing one.
		        n.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        notificationManager = NotificationPollingService.getNotificationManager(context);
		        notificationManager.notify(jobId, n);
			}
			else if (intent.getBooleanExtra("error", false)) {
				contentView = new RemoteViews(
						context.getPackageName(),
						R.layout.photo_upload_notification
					);
		        contentView.setTextViewText(R.id.notificationTitle, context.getString(R.string.notify_photo_upload_failed));
		        // A failed upload hides the progress bar instead of showing a partial value.
		        contentView.setViewVisibility(R.id.notificationProgressBar, View.GONE);
				n = new Notification(
						R.drawable.cust_icon, 
						context.getString(R.string.notify_photo_upload_failed), 
						System.currentTimeMillis()
					);
		        n.flags = Notification.FLAG_AUTO_CANCEL;
		        n.contentView = contentView;
		        // The empty intent gives the notification a content intent without naming any
		        // screen. Auto-cancel still dismisses it when tapped.
		        n.contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		        notificationManager = NotificationPollingService.getNotificationManager(context);
		        notificationManager.notify(jobId, n);
			}
			else {
				// Progress is capped at 1.0; for example, 1.3 becomes 1.0 and a full bar of 100. A
				// progress of 0 or less posts no notification at all.
				double completionPercentage = Math.min(1.0, PendingUploadManager.getInstance().getProgress(jobId));
				if (completionPercentage > 0) {
					contentView = new RemoteViews(
							context.getPackageName(),
							R.layout.photo_upload_notification
						);
					// For example, 0.03 shows the "started" text with a bar at 3, and 0.5 shows
					// the "progress" text with a bar at 50.
					if (completionPercentage < 0.05) {
						message = context.getString(R.string.notify_photo_upload_started);
					}
					else {
						message = context.getString(R.string.notify_photo_upload_progress);
					}
					n = new Notification(
							R.drawable.cust_icon, 
							message, 
							System.currentTimeMillis()
						);
			        contentView.setTextViewText(R.id.notificationTitle, message);
			        // progress is a fraction of 1, the bar's maximum is 100
			        contentView.setProgressBar(R.id.notificationProgressBar, 100, (int) (completionPercentage * 100), false);
			        n.flags = Notification.FLAG_AUTO_CANCEL;
			        n.contentView = contentView;
			        n.contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
			        notificationManager = NotificationPollingService.getNotificationManager(context);
			        notificationManager.notify(jobId, n);
				}
			}
		}
	}

}
