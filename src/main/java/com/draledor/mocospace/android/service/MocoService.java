/*
 * Base for the app's services: binding is refused, and subclasses get per-user shared preferences
 * and a notification manager fetched once and kept. Each is also offered as a static helper taking
 * any Context, so code outside a service reaches the same objects.
 */
package com.draledor.mocospace.android.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.application.MocoApplication;

public abstract class MocoService  extends Service
{
  private NotificationManager notificationManager;

  @Override
  public IBinder onBind(Intent intent)
  {
    // Returning null means no client can bind; subclasses run as started services.
    return null;
  }

  public SharedPreferences getUserSharedPreferences()
  {
    return MocoService.getUserSharedPreferences(this);
  }
  
  public static SharedPreferences getUserSharedPreferences(Context context)
  {
    // The file name joins the preferences name string and the logged-in user id, so name "prefs"
    // and user 42 give "prefs_42", giving each user separate private settings.
    return context.getSharedPreferences(context.getString(R.string.preferences_name) + "_" + MocoApplication.getLoggedInUserId(), Context.MODE_PRIVATE);
  }
  
  public NotificationManager getNotificationManager()
  {
    // Looked up on the first call and kept in the field; there is no locking, so concurrent first
    // calls may each look it up.
    if (notificationManager == null)
    {
      notificationManager = MocoService.getNotificationManager(this);
    }

    return notificationManager;
  }
  
  public static NotificationManager getNotificationManager(Context context)
  {
    return (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
  }

}
