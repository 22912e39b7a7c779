/*
 * Background service that, when started with CHECK_NOTIFICATIONS_ACTION, polls the server for new
 * offline inbox messages and unread instant messages and posts status-bar notifications for them.
 * onStart hands CheckMessagesRunner to the app's executor. The runner checks login and the user's
 * notification switches, runs the offline check and then the IM check. Its finally block schedules
 * the next check, releases one hold on the shared wake lock and stops the service. IM previews
 * become plain text through createMessageStringWithoutImages, which swaps emoticon img tags for
 * text symbols.
 */
package com.draledor.mocospace.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ExceptionReportingServiceImpl;
import com.draledor.mocospace.android.api.service.impl.InstantMessageServiceImpl;
import com.draledor.mocospace.android.api.service.impl.OfflineMessageServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.db.OfflineMessageDB;
import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.InstantMessage;
import com.draledor.mocospace.android.entities.InstantMessageConversation;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.exceptions.ApiServiceException;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;
import com.draledor.mocospace.android.presentation.home.MainWebView;
import com.draledor.mocospace.android.util.EscapeUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class NotificationPollingService extends MocoService
{
  public static final String CHECK_NOTIFICATIONS_ACTION = "com.draledor.mocospace.android.CHECK_NOTIFICATIONS_ACTION";
  /**
   * Delay in ms before the next check: one minute normally, thirty minutes once the session has
   * expired.
   */
  public static final int INITIAL_WAIT_TIME = 60 * 1000;
  public static final int LOGGED_OUT_WAIT_TIME = 30 * 60 * 1000;
  /**
   * User preference key holding the count of new offline message ids from the last poll.
   */
  public static final String UNREAD_OFFLINE_MSGS_KEY = "unreadOfflineMsgCount";

  private static final String LOG_TAG = NotificationPollingService.class.getSimpleName();
  /**
   * Notification ids: each kind replaces its own earlier notification instead of stacking.
   */
  public static final int IM_NOTIFICATION = 0;
  public static final int NEW_OFFLINE_MSGS_NOTIFICATION = 1;

  private static final Object currentLockSync = new Object();
  /**
   * Created once by getWakeLock and shared by every run; it is reference-counted, so each release
   * undoes one acquire.
   */
  private static PowerManager.WakeLock currentLock = null;

  /**
   * Lets onStart launch the runner when not logged in; nothing here resets it. The runner still
   * checks login, so polling is skipped, but rescheduling and the wake lock release still happen.
   */
  private static boolean forceCheck = false;
  /**
   * Maps an emoticon image file name to the text that stands in for it in notification previews.
   */
  private static final Map<String, String> EMOTICON_SYMBOLS = new HashMap<String, String>();

  static
  {
    EMOTICON_SYMBOLS.put("smile.gif", ":)");
    EMOTICON_SYMBOLS.put("sad.gif", ":(");
    EMOTICON_SYMBOLS.put("angry.gif", "x(");
    EMOTICON_SYMBOLS.put("confused.gif", ":\\");
    EMOTICON_SYMBOLS.put("sleepy.gif", "z)");
    EMOTICON_SYMBOLS.put("love.gif", ":x");
    EMOTICON_SYMBOLS.put("drunk.gif", "8)");
    EMOTICON_SYMBOLS.put("think.gif", ":?");
    EMOTICON_SYMBOLS.put("wink.gif", ";)");
    EMOTICON_SYMBOLS.put("tongue.gif", ":p");
    EMOTICON_SYMBOLS.put("devil.gif", "v)");
    EMOTICON_SYMBOLS.put("victory.gif", ":v");
    EMOTICON_SYMBOLS.put("surprised.gif", ":o");
    EMOTICON_SYMBOLS.put("laugh.gif", "=)");
    EMOTICON_SYMBOLS.put("clap.gif", "=d");
    EMOTICON_SYMBOLS.put("cry.gif", ":c");
    EMOTICON_SYMBOLS.put("worried.gif", ":s");
    EMOTICON_SYMBOLS.put("sick.gif", ":k");
    EMOTICON_SYMBOLS.put("blush.gif", ":b");
    EMOTICON_SYMBOLS.put("kiss.gif", ":*");
    EMOTICON_SYMBOLS.put("cool.gif", "b)");
    EMOTICON_SYMBOLS.put("bored.gif", "b(");
    EMOTICON_SYMBOLS.put("thumbup.gif", ":u");
    EMOTICON_SYMBOLS.put("thumbdown.gif", ":d");
    EMOTICON_SYMBOLS.put("hug.gif", ":h");
    EMOTICON_SYMBOLS.put("rolleyes.gif", ":|");
    EMOTICON_SYMBOLS.put("star.gif", ":t");
    EMOTICON_SYMBOLS.put("dollarsign.gif", ":$");
    EMOTICON_SYMBOLS.put("heart.gif", "(3");
    EMOTICON_SYMBOLS.put("middlefinger.gif", "_|_");
    EMOTICON_SYMBOLS.put("rose.gif", "@-");
  }

  @Override
  public void onStart(Intent intent, int startId)
  {
    // Only a non-null intent with this action starts a poll; any other start is ignored here.
    if ((forceCheck || MocoApplication.isLoggedIn()) && intent != null &&
        CHECK_NOTIFICATIONS_ACTION.equals(intent.getAction()))
    {
      // Runs on the executor because both checks block on network futures.
      MocoApplication.execute(new CheckMessagesRunner());
    }
  }

  public static void setForceCheck()
  {
    forceCheck = true;
  }

  private class CheckMessagesRunner implements Runnable
  {
    @Override
    public void run()
    {
      try
      {
        SharedPreferences userSharedPreferences = getUserSharedPreferences();

        // Polls only when logged in, notifications are on overall, and at least one of IM or inbox
        // notifications is on; every switch defaults to on.
        if (MocoApplication.isLoggedIn() &&
            userSharedPreferences.getBoolean(getString(R.string.allNotificationsPrefKey), true) &&
            (userSharedPreferences.getBoolean(getString(R.string.notificationsIMEnabledPrefKey), true) ||
            userSharedPreferences.getBoolean(getString(R.string.notificationsMsgEnabledPrefKey), true)))
        {

          if (userSharedPreferences.getBoolean(getString(R.string.notificationsMsgEnabledPrefKey), true))
          {
            try
            {

              checkForOfflineNotifications();
            }
            catch (ExecutionException e)
            {
              // Only API errors wrapped by the future are logged and reported; other causes, such
              // as network failures, are dropped.
              if (e.getCause() instanceof ApiServiceException)
              {
                Log.e(LOG_TAG, "Unexpected ApiServiceException while polling new offline msgs for user: " + MocoApplication.getApplicationSharedPreferences().getString("username", null), e);
                ExceptionReportingServiceImpl.getInstance().reportError("Unexpected ApiServiceException while polling new offline msgs for user: " + MocoApplication.getApplicationSharedPreferences().getString("username", null), e);
              }

            }
            catch (InterruptedException e)
            {
              //ignore
            }
            catch (TimeoutException e)
            {
              //ignore
            }
            catch (NotAuthorizedException e)
            {
              //ignore
            }
            catch (Exception e)
            {
              Log.e(LOG_TAG, "Error polling for new offline msgs for user: " + MocoApplication.getApplicationSharedPreferences().getString("username", null), e);
              ExceptionReportingServiceImpl.getInstance().reportError("Error polling for new offline msgs for user: " + MocoApplication.getApplicationSharedPreferences().getString("username", null), e);

            }
          }


          // IMs are not notified while MainWebView is showing or once the session has expired.
          if (!MainWebView.SHOWING && !ConnectionServiceImpl.isSessionExpired() && getUserSharedPreferences().getBoolean(getString(R.string.notificationsIMEnabledPrefKey), true))
          {
            try
            {
              checkAndSendIMNotifications();
            }
            catch (Exception e)
            {
              Log.e(LOG_TAG, "Error polling for IMs for user: " + MocoApplication.getApplicationSharedPreferences().getString("username", null), e);
              ExceptionReportingServiceImpl.getInstance().reportError("Error polling for IMs for user: " + MocoApplication.getApplicationSharedPreferences().getString("username", null), e);
            }
          }
        }

      }
      catch (Exception e)
      {
        try
        {
          ExceptionReportingServiceImpl.getInstance().reportError("Error during notification polling", e);
        }
        catch (Exception e2)
        {
          Log.e(LOG_TAG, "Error reporting exception", e2);
        }
        Log.e(LOG_TAG, "Error during polling", e);
      }
      finally
      {
        // Runs on every path, including errors and skipped checks, so polling keeps going; an
        // expired session while the web view is hidden waits 30 minutes instead of one.
        if (!MainWebView.SHOWING && ConnectionServiceImpl.isSessionExpired())
        {
          MocoApplication.scheduleMessageCheck(getApplicationContext(), LOGGED_OUT_WAIT_TIME);
        }
        else
        {
          MocoApplication.scheduleMessageCheck(getApplicationContext(), INITIAL_WAIT_TIME);
        }

        // Drops one hold on the shared wake lock for this run.
        PowerManager.WakeLock wl = getWakeLock(getApplicationContext());
        if (wl != null)
        {
          wl.release();
        }

        // The service stops after each run; the next run comes from the scheduled check.
        stopSelf();
      }
    }
  }

  /**
   * Finds the first conversation with unread messages for the logged-in user, fetches a message
   * from it for a preview, and posts a single IM notification. Network failures, timeouts and
   * interruption end quietly, and API errors go to the runner.
   */
  private void checkAndSendIMNotifications() throws Exception
  {

    User loggedInUser = MocoApplication.getLoggedInUser();

    List<InstantMessageConversation> imcs = null;
    try
    {
      imcs = InstantMessageServiceImpl.getInstance().getInstantMessageConversations(true).get(ConnectionServiceImpl.TIME_OUT, ConnectionServiceImpl.timeUnit);
    }
    catch (ExecutionException e)
    {
      // A network failure ends quietly, an API error is rethrown as is, and any cause other than
      // interruption is wrapped in ApiServiceException. An interrupted cause falls through with
      // imcs still null, so nothing is posted.
      if (e.getCause() instanceof IOException)
      {
        return;
      }
      else if (e.getCause() instanceof ApiServiceException)
      {
        throw (ApiServiceException) e.getCause();
      }
      else if (e.getCause() instanceof IOException)
      {
        return;
      }
      else if (!(e.getCause() instanceof InterruptedException))
      {
        throw new ApiServiceException(e);
      }
    }
    catch (InterruptedException e)
    {
      return;
    }
    catch (TimeoutException e)
    {
      return;
    }

    if (imcs != null)
    {
      User notificationUser = null;
      for (InstantMessageConversation imc : imcs)
      {
        // The notification names the other party: the responder if the user started the
        // conversation, otherwise the initiator.
        if (imc.getInitiator().equals(loggedInUser) && imc.isUnreadMessagesForInitiator())
        {
          notificationUser = imc.getResponder();
        }
        else if (imc.getResponder().equals(loggedInUser) && imc.isUnreadMessagesForResponder())
        {
          notificationUser = imc.getInitiator();
        }

        // Stops at the first match, so only one conversation is notified even when several have
        // unread messages.
        if (notificationUser != null)
        {
          break;
        }
      }

      if (notificationUser != null)
      {
        InstantMessage instantMessage = null;
        try
        {
          ApiSearchResult<InstantMessage> ims = InstantMessageServiceImpl.getInstance().getInstantMessages(notificationUser.getUid(), true, 1, true, true).get(ConnectionServiceImpl.TIME_OUT, ConnectionServiceImpl.timeUnit);

          if (!ims.getSearchResults().isEmpty())
          {
            instantMessage = ims.getSearchResults().get(0);
          }
        }
        catch (Exception e)
        {
          // A failed fetch only costs the preview; the notification is still posted.
          Log.e(LOG_TAG, "Error fetching messages", e);
        }

        Notification notification = new Notification(
          R.drawable.cust_icon,
          getString(R.string.notify_new_IM),
          System.currentTimeMillis());

        // Auto-cancel removes the notification once it is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        addNotificationAlerts(getUserSharedPreferences(), getApplicationContext(), notification);

        Intent notificationIntent = new Intent(this, MainWebView.class);
        // CLEAR_TOP brings an existing MainWebView forward with this intent; the user extra tells
        // it which conversation to open.
        notificationIntent.setAction(Intent.ACTION_MAIN)
          .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
          .putExtra("user", notificationUser)
          .putExtra("fromNotification", true);


        if (instantMessage != null)
        {
          notification.setLatestEventInfo(getApplicationContext(), getString(R.string.notify_new_IM_text, notificationUser.getName()), createMessageStringWithoutImages(getApplicationContext(), instantMessage.getContent()), PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else
        {
          // no preview: the title alone, still opening the conversation
          notification.setLatestEventInfo(getApplicationContext(), getString(R.string.notify_new_IM_text, notificationUser.getName()), null, PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // The same id every time, so a newer IM notification replaces the previous one.
        getNotificationManager().notify(IM_NOTIFICATION, notification);
      }
    }
  }

  /**
   * Sound and vibration each default to on and are OR-ed into the notification's defaults, leaving
   * other defaults as they were.
   */
  static void addNotificationAlerts(SharedPreferences userSharedPreferences, Context context, Notification notification)
  {
    if (userSharedPreferences.getBoolean(context.getString(R.string.notificationsChimePrefKey), true))
    {
      notification.defaults |= Notification.DEFAULT_SOUND;
    }

    if (userSharedPreferences.getBoolean(context.getString(R.string.notificationsVibratePrefKey), true))
    {
      notification.defaults |= Notification.DEFAULT_VIBRATE;
    }
  }

  /**
   * Asks for new offline message ids, saves their count to user preferences, and posts an inbox
   * notification when the local database reports a nonzero count for those ids.
   */
  private void checkForOfflineNotifications() throws InterruptedException, ExecutionException, TimeoutException, IOException
  {

    if (getUserSharedPreferences().getBoolean(getString(R.string.notificationsMsgEnabledPrefKey), true))
    {
      // Copying into a set drops duplicate ids before counting.
      HashSet<Integer> newMessageIds = new HashSet<Integer>(OfflineMessageServiceImpl.getInstance().getNewMessageIdsWithoutSession().get(ConnectionServiceImpl.TIME_OUT, ConnectionServiceImpl.timeUnit));
      if (newMessageIds != null && !newMessageIds.isEmpty())
      {
        SharedPreferences.Editor editor = MocoApplication.getUserSharedPreferences().edit();
        // Saves the total of new ids, whether seen before or not; an empty result leaves the saved
        // count unchanged.
        editor.putInt(UNREAD_OFFLINE_MSGS_KEY, newMessageIds.size());
        editor.commit();

        int numberNewOfflineMessages = OfflineMessageDB.getCountOfNeverSeenOfflineMessageIds(newMessageIds);
        // Only a nonzero count from OfflineMessageDB posts a notification, and that count appears
        // in its text.
        if (numberNewOfflineMessages != 0)
        {

          Notification notification = new Notification(
            R.drawable.cust_icon,
            getString(R.string.notify_new_inbox_message),
            System.currentTimeMillis());

          notification.flags = Notification.FLAG_AUTO_CANCEL;

          addNotificationAlerts(getUserSharedPreferences(), getApplicationContext(), notification);

          Intent notificationIntent = new Intent(this, MainWebView.class);
          notificationIntent.setAction(Intent.ACTION_MAIN)
            .setAction(Intent.ACTION_MAIN)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          // Opens the inbox page in MainWebView. Request code NEW_OFFLINE_MSGS_NOTIFICATION keeps
          // this PendingIntent separate from the IM one, which uses 0, and FLAG_UPDATE_CURRENT
          // refreshes its extras.
          notificationIntent.putExtra("url", "/wap2/offline/offline-inbox.jsp");
          notificationIntent.putExtra("fromNotification", true);
          notification.contentIntent = PendingIntent.getActivity(this, NEW_OFFLINE_MSGS_NOTIFICATION, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          notification.setLatestEventInfo(getApplicationContext(), getString(R.string.notify_new_inbox_message_text, numberNewOfflineMessages), null, PendingIntent.getActivity(this, NEW_OFFLINE_MSGS_NOTIFICATION, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

          getNotificationManager().notify(NEW_OFFLINE_MSGS_NOTIFICATION, notification);
        }
      }
    }
  }

  /**
   * Lazily creates one partial wake lock, which keeps the CPU on while the screen may sleep, and
   * returns it to every caller. If the power service is unavailable it returns null, and the next
   * call tries again.
   */
  static PowerManager.WakeLock getWakeLock(Context context)
  {
    synchronized (currentLockSync)
    {
      if (currentLock == null)
      {
        PowerManager pm = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));

        if (pm != null)
        {
          currentLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NotificationPollingService.class.getSimpleName());
          currentLock.setReferenceCounted(true);
        }
      }

      return currentLock;
    }
  }

  /**
   * Turns HTML message content into plain text. Each image becomes the EMOTICON_SYMBOLS entry for
   * its file name, or a space if it has none; the text after "/>" is kept and unescaped. For
   * example, "hi <img src=\"/e/smile.gif\"/>" yields "hi :)". Null or empty content returns null.
   */
  public static CharSequence createMessageStringWithoutImages(Context context, String content)
  {
    String stringWithoutImages = null;
    if (content != null && content.length() != 0)
    {
      StringBuilder ssb = new StringBuilder();

      // The first piece is text before any image; every later piece begins inside an img tag.
      String[] strings = content.split("<img ");

      for (String strToCheck : strings) {
        int startIndex = strToCheck.indexOf("src=\"");
        if (startIndex != -1) {
          String imageName = strToCheck.substring(startIndex + "src=\"".length());

          int endQuoteIndex = imageName.indexOf("\"");
          if (endQuoteIndex != -1) {
            imageName = imageName.substring(0, endQuoteIndex);
          }

          // Keeps only the part after the last slash, so "/e/smile.gif" and "smile.gif" both match
          // the key "smile.gif".
          imageName = imageName.substring(imageName.lastIndexOf("/") + 1);

          String emoticonSeq = EMOTICON_SYMBOLS.get(imageName);
          if (emoticonSeq != null) {
            ssb.append(emoticonSeq);
          } else {
            ssb.append(" ");
          }
          if (strToCheck.length() > endQuoteIndex) {
            // Only text after the tag's "/>" is kept from this piece.
            int endOfTagIndex = strToCheck.indexOf("/>");
            if (endOfTagIndex != -1) {
              ssb.append(EscapeUtils.unescapeHtml(strToCheck.substring(endOfTagIndex + 2)));
            }
          }
        } else {
          ssb.append(EscapeUtils.unescapeHtml(strToCheck));
        }
      }

        stringWithoutImages = ssb.toString();
      }
      return stringWithoutImages;
    }



}
