/*
 * Refreshes the online-friends home-screen widgets. onStart throttles plain requests through the
 * static lastUpdate, lets paging requests through, shows a loading view, then runs an
 * UpdateRequest either inline or through MocoApplication.execute. UpdateRequest reuses the friends
 * list and user count carried in the intent, or fetches both from the buddy and user services with
 * timeouts, then updateWidgetUI builds views for each widget id. buildUpdate fills up to four
 * fixed slots with one page of friends. It wires the back and forward buttons to pending intents
 * that restart this service with the same data and a new page number, so paging needs no new
 * fetch. Each request ends by stopping the service.
 */
package com.draledor.mocospace.android.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.BuddyServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ExceptionReportingServiceImpl;
import com.draledor.mocospace.android.api.service.impl.UserServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.presentation.home.MainWebView;
import com.draledor.mocospace.android.presentation.views.threading.HTTPThread;
import com.draledor.mocospace.android.presentation.widget.OnlineFriendsWidgetProvider;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

public class OnlineFriendsWidgetUpdateService extends MocoService {

	private static final String LOG_TAG = OnlineFriendsWidgetUpdateService.class.getSimpleName();

	/**
	 * An extra parameter that indicates that the request should be executed synchronously instead of spawning off an
	 * asynchronous request.
	 */
	static final String SYNCHRONOUS_REQUEST = "synchronousRequest";
	/**
	 * Slots per page; the layout loop indexes friendLayouts[i] for every i below this, so it must
	 * not exceed that array's length of four.
	 */
	private static final int NUM_FRIENDS = 4;
	/** 4 minutes */
	public static final int MINIMUM_POLL_TIME = 4 * 60 * 1000;

	/**
	 * Elapsed-realtime milliseconds of the last accepted update, shared by all instances. A value
	 * of 0 lets the next plain request through once the device has been up longer than
	 * MINIMUM_POLL_TIME.
	 */
	private static long lastUpdate = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void resetLastUpdateTime() {
		lastUpdate = 0;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// a restart by the system after the service was killed brings no intent, and so no widget ids
		if (intent == null) {
			return;
		}
		long currentTime = SystemClock.elapsedRealtime();
		Uri data = intent.getData();
		// && binds tighter than ||, so a request whose data has scheme online_friends_widget and
		// host widget always passes. The paging intents from getPagingIntent are such requests.
		// Any other request passes only after MINIMUM_POLL_TIME; for example, after an update at
		// 100000 ms, one at 300000 ms is ignored, since 200000 is not more than 240000.
		if (data != null && "online_friends_widget".equals(data.getScheme()) &&
				"widget".equals(data.getHost()) || currentTime - lastUpdate > MINIMUM_POLL_TIME) {
			// Accepted paging requests also reset the timer, so a page flip delays the next plain
			// refresh.
			lastUpdate = currentTime;
			Log.d(LOG_TAG, "Handling Moco widget update . . .");
			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			for (int appWidgetId : appWidgetIds) {
				OnlineFriendsWidgetProvider.setLoadingView(appWidgetId, this);
			}
			UpdateRequest request = new UpdateRequest(intent);
			// A synchronous request does the fetch and any image downloads before onStart returns.
			if (intent != null && intent.getBooleanExtra(SYNCHRONOUS_REQUEST, false)) {
				request.run();
			}
			else {
				MocoApplication.execute(request);
			}
		}
	}

	class UpdateRequest implements Runnable {

		final Intent intent;

		UpdateRequest(Intent intent) {
			this.intent = intent;
		}

		@Override
		public void run() {
			try {
				// Paging intents carry the list and the count, so the fetch below is skipped. The
				// page still comes from the intent, with a default of 1.
				ApiSearchResult<User> onlineFriends = (ApiSearchResult<User>) intent.getSerializableExtra("onlineFriends");
				int page = intent.getIntExtra("page", 1);
				int usersOnline = intent.getIntExtra("usersOnline", -1);
				if (onlineFriends == null || usersOnline == -1) {
					Future<ApiSearchResult<User>> buddiesFuture = BuddyServiceImpl.getInstance().getBuddiesWithoutSession(1, 20, true);
					// Both futures are created before either is waited on. The waits happen one
					// after the other, so the total wait can reach twice TIME_OUT.
					Future<Integer> usersOnlineFuture = UserServiceImpl.getInstance().getNumbersUsersOnline(true);
					// Each result waits at most TIME_OUT units. On a timeout the widget is left without
					// an update.
					onlineFriends = buddiesFuture.get(ConnectionServiceImpl.TIME_OUT, ConnectionServiceImpl.timeUnit);
					usersOnline = usersOnlineFuture.get(ConnectionServiceImpl.TIME_OUT, ConnectionServiceImpl.timeUnit);
				}
				updateWidgetUI(intent, onlineFriends, page, usersOnline);
			}
			catch (InterruptedException e) {
				// Restores the interrupt status that catching InterruptedException cleared.
				Thread.currentThread().interrupt();
			}
			catch (ExecutionException e) {
				// Failures caused by IOException go unreported; every other cause is reported.
				if (!(e.getCause() instanceof IOException)) {
					ExceptionReportingServiceImpl.getInstance().reportError("Error getting online friends for widget",
							e.getCause());
				}
			}
			catch (TimeoutException e) {
			}
			catch (IOException e) {
			}
			catch (Exception e) {
				// Timeouts and IOExceptions, caught above, are dropped silently, leaving the
				// loading view in place. Any other exception is reported along with the intent.
				ExceptionReportingServiceImpl.getInstance().reportError("Error handling intent: " + intent, e);
			}
			finally {
				try {
					// Runs on every outcome, and any exception from stopping is swallowed.
					stopSelf();
				}
				catch (Exception e) {
				}
			}
		}
	}

	private static RemoteViews buildUpdate(Context context, int appWidgetId, ApiSearchResult<User> onlineFriends,
			int usersOnline, int page) {
		RemoteViews views;
		// Counts online friends in the whole list, skipping null entries. This count drives the
		// layout choice, the paging and the friends count shown.
		int numberOfFriendsOnline = 0;
		for (User f : onlineFriends.getSearchResults()) {
			if (f != null && f.isOnline()) {
				numberOfFriendsOnline++;
			}
		}
		if (numberOfFriendsOnline == 0) {
			views = new RemoteViews(context.getPackageName(), R.layout.online_friends_widget_no_friends);
			Intent findFriendsIntent = new Intent(context, MainWebView.class);
			findFriendsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			findFriendsIntent.putExtra("url", "/wap2/profile-browse.jsp");
			views.setOnClickPendingIntent(R.id.online_friends_widget_find_friends_button,
					PendingIntent.getActivity(context, 0, findFriendsIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		else {
			views = new RemoteViews(context.getPackageName(), R.layout.online_friends_widget);
			for (int i = 0; i < NUM_FRIENDS; i++) {
				// The page maps to indexes in the full list; for example, page 2 gives indexes 4
				// to 7. Offline entries are counted there, and their slots are hidden further
				// down.
				int friendIdx = i + (page - 1) * NUM_FRIENDS;
				FriendsLayoutInfo friendsLayoutInfo = friendLayouts[i];
				// An index past the end of the list gives null, so that slot is made invisible.
				User user = onlineFriends.getSearchResults().size() <= friendIdx ? null : onlineFriends.getSearchResults().get(friendIdx);
				if (user != null && user.isOnline()) {
					views.setViewVisibility(friendsLayoutInfo.linearLayoutId, View.VISIBLE);
					// With no image, the placeholder and the name text are shown. With an image,
					// the text is hidden and the bitmap is fetched on this thread, falling back to
					// the placeholder if that fails.
					if (user.getImage1() == null) {
						views.setImageViewResource(friendsLayoutInfo.imageId, R.drawable.no_photo);
						views.setViewVisibility(friendsLayoutInfo.textId, View.VISIBLE);
					}
					else {
						views.setViewVisibility(friendsLayoutInfo.textId, View.GONE);
						Bitmap remoteBitmap = getBitmap(context, user.getImage1());
						if (remoteBitmap == null) {
							views.setImageViewResource(friendsLayoutInfo.imageId, R.drawable.no_photo);
						}
						else {
							views.setImageViewBitmap(friendsLayoutInfo.imageId, remoteBitmap);
						}
					}
					views.setTextViewText(friendsLayoutInfo.textId, user.getName());
					// The data URI contains the uid, so each friend's PendingIntent stays distinct
					// despite sharing request code 0, because intent equality compares data.
					Intent intent = new Intent(context, MainWebView.class).setAction(Intent.ACTION_MAIN)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
							.setData(Uri.parse("mocospace://instantMessage?uid=" + user.getUid()))
							.putExtra("user", user)
							.putExtra("new", true);
					Log.i(LOG_TAG, friendIdx + ": setting clicking pending intent to user " + user.getName());
					views.setOnClickPendingIntent(friendsLayoutInfo.linearLayoutId,
							PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				}
				else {
					views.setViewVisibility(friendsLayoutInfo.linearLayoutId, View.INVISIBLE);
				}
			}
			// Forward is enabled while more online friends exist than the pages so far hold, and
			// page is at most 4. For example, 9 online on page 2 gives 9 > 8, so forward goes to
			// page 3. Page 5 never offers forward.
			if (numberOfFriendsOnline > page * NUM_FRIENDS && page <= 4) {
				views.setImageViewResource(R.id.online_friends_widget_forward_button, R.drawable.web_forward_button_image);
				views.setOnClickPendingIntent(R.id.online_friends_widget_forward_button, getPagingIntent(context, appWidgetId, page + 1,
						onlineFriends, numberOfFriendsOnline, usersOnline));
			}
			else {
				views.setImageViewResource(R.id.online_friends_widget_forward_button, R.drawable.rt_arrow_disabled);
				// A disabled button gets a pending intent for an empty broadcast instead of a
				// paging intent.
				views.setOnClickPendingIntent(R.id.online_friends_widget_forward_button,
						PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
			}
			if (page != 1) {
				views.setImageViewResource(R.id.online_friends_widget_back_button, R.drawable.web_back_button_image);
				views.setOnClickPendingIntent(R.id.online_friends_widget_back_button, getPagingIntent(context, appWidgetId, page - 1,
						onlineFriends, numberOfFriendsOnline, usersOnline));
			}
			else {
				views.setImageViewResource(R.id.online_friends_widget_back_button, R.drawable.lt_arrow_disabled);
				views.setOnClickPendingIntent(R.id.online_friends_widget_back_button,
						PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}
		// Set outside the branch, so the launch button is wired in both layouts.
		Intent launchIntent = new Intent(context, MainWebView.class).setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER);
		views.setOnClickPendingIntent(R.id.launch_moco_button,
				PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		views.setTextViewText(R.id.online_friends_widget_friends_count, Integer.toString(numberOfFriendsOnline));
		// The grouping pattern formats 1234567 as "1,234,567".
		views.setTextViewText(R.id.online_friends_widget_users_count, new DecimalFormat("#,###,##0").format(usersOnline));
		return views;
	}

	private static PendingIntent getPagingIntent(Context context, int appWidgetId, int newPage, ApiSearchResult<User> onlineFriends,
			int numberOfFriendsOnline, int usersOnline) {
		// Targets only the one widget and carries the list and the user count, so the next
		// UpdateRequest skips the network fetch.
		Intent pagingIntent = new Intent(context, OnlineFriendsWidgetUpdateService.class);
		pagingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
		pagingIntent.putExtra("onlineFriends", onlineFriends);
		pagingIntent.putExtra("numberOfFriendsOnline", numberOfFriendsOnline);
		pagingIntent.putExtra("page", newPage);
		pagingIntent.putExtra("usersOnline", usersOnline);
		// The page and the widget id in the data keep each PendingIntent separate despite request
		// code 0. The online_friends_widget scheme and widget host let the request pass the
		// throttle in onStart.
		pagingIntent.setData(Uri.withAppendedPath(Uri.parse("online_friends_widget://widget/id/#page" + newPage),
				String.valueOf(appWidgetId)));
		return PendingIntent.getService(context, 0, pagingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Images are cached as the absolute hash of the URL plus ".jpg" in the cache directory. On a
	 * cache miss, HTTPThread.run() is called directly, so the download happens on the current
	 * thread before the same path is decoded again. Any Throwable is printed, and whatever bitmap
	 * is held so far (possibly null) is returned.
	 */
	private static Bitmap getBitmap(Context c, String imageURL) {
		Bitmap bitmap = null;
		try {
            String mLocal	= Math.abs(imageURL.hashCode()) + ".jpg";
            bitmap = BitmapFactory.decodeFile(c.getCacheDir()+"/"+mLocal);


            if ( bitmap==null ) {
                HTTPThread thread =  new HTTPThread(imageURL, mLocal, null, c.getCacheDir().toString());
                thread.run();
                bitmap = BitmapFactory.decodeFile(c.getCacheDir()+"/"+mLocal);
            }
			return bitmap;
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
		return bitmap;
	}

	private void updateWidgetUI(Intent intent, ApiSearchResult<User> onlineFriends, int page, int usersOnline) {
		int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		// Without widget ids, nothing is updated.
		if (appWidgetIds != null) {
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			for (int appWidgetId : appWidgetIds) {
				RemoteViews updateViews = buildUpdate(this, appWidgetId, onlineFriends, usersOnline, page);
				manager.updateAppWidget(appWidgetId, updateViews);
			}
		}
	}

	/**
	 * One entry per slot, in page order, each grouping the image, text and container ids for that
	 * friend.
	 */
	private static final FriendsLayoutInfo[] friendLayouts = new FriendsLayoutInfo[] {
		new FriendsLayoutInfo(R.id.online_friends_widget_image1, R.id.online_friends_widget_text1, R.id.online_friends_widget_friend1),
		new FriendsLayoutInfo(R.id.online_friends_widget_image2, R.id.online_friends_widget_text2, R.id.online_friends_widget_friend2),
		new FriendsLayoutInfo(R.id.online_friends_widget_image3, R.id.online_friends_widget_text3, R.id.online_friends_widget_friend3),
		new FriendsLayoutInfo(R.id.online_friends_widget_image4, R.id.online_friends_widget_text4, R.id.online_friends_widget_friend4),
	};

}
