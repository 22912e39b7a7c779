/*
 * Keeps the widget current through a self-rescheduling cycle of update broadcasts. Each update
 * checks network state: while connecting, it shows the loading layout and rechecks in 5 seconds;
 * when disconnected, or with no active network, it shows an error message and rechecks in 30
 * seconds. When connected, a logged-out user gets a login layout whose button opens the app's
 * launch activity with a login path. A logged-in user starts the update service with the widget
 * ids, and the next refresh is scheduled, by default after 5 minutes. Refreshes are one-shot
 * AlarmManager alarms that broadcast ACTION_APPWIDGET_UPDATE back to this provider; onDisabled
 * cancels them.
 */
package com.draledor.mocospace.android.presentation.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.CommonPropsServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.service.OnlineFriendsWidgetUpdateService;

/**
 * Uses the update callback to start {@link OnlineFriendsWidgetUpdateService}, which updates the widget views.
 */
public class OnlineFriendsWidgetProvider extends AppWidgetProvider {

    /**
     * Remote property holding the refresh interval in seconds, read through
     * CommonPropsServiceImpl.
     */
    private static final String CHATAPP_WIDGET_REFRESH_SECONDS = "chatapp.widget.refresh.seconds";

    public static final String URI_SCHEME = "online_friends_widget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        // With no ConnectivityManager, connected stays false and nothing is shown or scheduled, so
        // the cycle stops until another broadcast arrives.
        if (connManager != null) {
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info != null) {
                NetworkInfo.State connState = info.getState();
                // Other states, such as SUSPENDED or UNKNOWN, match no case; views stay unchanged
                // and no recheck is scheduled.
                switch (connState) {
                    case CONNECTED:
                        connected = true;
                        break;
                    case CONNECTING:
                        if (appWidgetIds != null) {
                            for (int appWidgetId : appWidgetIds) {
                                setLoadingView(appWidgetId, context);
                            }
                        }
                        //retry soon, rather than waiting minutes for the next update--the user has connected and is ready to use the app!
                        scheduleNextUpdate(context, 5000L);
                        break;
                    case DISCONNECTED:
                    case DISCONNECTING:
                        showConnectionProblem(context, appWidgetIds, R.string.widget_connect_error);
                        break;
                }
            } else {
                showConnectionProblem(context, appWidgetIds, R.string.widget_connect_error);
            }
        }

        if (connected) {
            long refreshMS = 0;
            // No refresh is scheduled for a logged-out user, so the login layout stays until
            // another update broadcast arrives, for example from sendUpdateIntent.
            if (!MocoApplication.isLoggedIn()) {
                //user not logged in. show the user how to log in to see the widget.
                RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.online_friends_widget_login);

                PackageManager manager = context.getPackageManager();
                try {
                    // If the package has no launch intent, this returns null; the resulting
                    // exception is swallowed and the widgets keep their previous views.
                    Intent startIntent = manager.getLaunchIntentForPackage(context.getPackageName());
                    startIntent.putExtra("url", "/wap2/login.jsp");

                    updateViews.setOnClickPendingIntent(R.id.online_friends_widget_login_button, PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                    for (int appWidgetId : appWidgetIds) {
                        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                        widgetManager.updateAppWidget(appWidgetId, updateViews);
                    }
                } catch (Exception ee) {
                }
            } else {
                // With no widget ids, neither the service nor a refresh is started, ending the
                // cycle.
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    //start service to update the widget views for the various app widget ids.
                    Intent i = new Intent(context, OnlineFriendsWidgetUpdateService.class);
                    if (i.getExtras() != null) {
                        i.putExtras(i.getExtras());
                    }
                    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                    context.startService(i);

                    int refreshSeconds = 60 * 5;//5 min
                    try {
                        // The configured value replaces the 300-second default; any exception from
                        // the lookup keeps the default.
                        refreshSeconds = CommonPropsServiceImpl.getInstance().getInt(CHATAPP_WIDGET_REFRESH_SECONDS, refreshSeconds).get();
                    } catch (Exception ee) {
                    }

                    // Example: the default 300 seconds becomes 300000 ms; the long literal keeps
                    // large configured values from overflowing int.
                    refreshMS = (refreshSeconds) * 1000L; //1000 = 1 second

                    //re-schedule alarm for refresh in the future
                    scheduleNextUpdate(context, refreshMS);
                }
            }
        }

    }

    /**
     * Shared by both disconnected cases: the given error text goes on every widget, then a recheck
     * follows after 30 seconds.
     */
    private void showConnectionProblem(Context context, int[] appWidgetIds, int id) {
        if (appWidgetIds != null) {
            for (int appWidgetId : appWidgetIds) {
                setLoadingView(appWidgetId, context, context.getString(id));
            }
        }

        //retry in 30 seconds--the user isn't connected...
        scheduleNextUpdate(context, 30 * 1000L);
    }

    /**
     * Uses request code 0 with FLAG_UPDATE_CURRENT and an intent that matches on component and
     * action, so each call replaces the previously set alarm; only one refresh is pending at a
     * time.
     */
    public static final void scheduleNextUpdate(Context context, long millisNextTime) {
        //schedule next
        Intent i = new Intent(context, OnlineFriendsWidgetProvider.class);
        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        //set the appwidget ids to the payload--in case we need them.
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, OnlineFriendsWidgetProvider.class)));
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Get the AlarmManager service and set it to fire the broadcast in the future.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; an alarm due while the device sleeps fires at
        // the next wake.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + millisNextTime, pending);
    }

    /**
     * Asks for an immediate update with the current widget ids, doing nothing if no widgets are
     * placed.
     */
    public static void sendUpdateIntent(Context context) {
        //send broadcast to the widget provider to update itself
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, OnlineFriendsWidgetProvider.class));

        if (appWidgetIds != null && appWidgetIds.length > 0) {
            Intent i = new Intent(context, OnlineFriendsWidgetProvider.class);
            i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            //set the appwidget ids to the payload--in case we need them.
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            context.sendBroadcast(i);
        }
    }

    public static void setLoadingView(int appWidgetId, Context context) {
        setLoadingView(appWidgetId, context, null);
    }

    /**
     * A null msg keeps the layout's own loading text; failures pushing the views are printed and
     * ignored.
     */
    private static void setLoadingView(int appWidgetId, Context context, String msg) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.online_friends_widget_loading);
        if (msg != null) {
            updateViews.setTextViewText(R.id.online_loading_message, msg);
        }
        try {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            widgetManager.updateAppWidget(appWidgetId, updateViews);
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // onEnabled runs when the first instance of this widget is placed, so the update service's
        // last-update time is reset then.
        OnlineFriendsWidgetUpdateService.resetLastUpdateTime();

        //user just added the widget. tag the analytics.
        MocoApplication.trackEvent("Application", "Widget", "Add", 0);
    }

    @Override
    public void onDisabled(Context context) {
        // cancel any pending intents
        Intent i = new Intent(context.getApplicationContext(), OnlineFriendsWidgetProvider.class);
        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);

        //user just removed the widget. tag the analytics.
        MocoApplication.trackEvent("Application", "Widget", "Remove", 0);
    }


}
