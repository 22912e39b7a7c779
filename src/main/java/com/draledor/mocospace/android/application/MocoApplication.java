/*
 * Holds process-wide state and helpers that the rest of the app reaches statically: the context, a
 * shared thread pool, preference files, the signed-in user, the message-check alarm, manifest
 * metadata, ads and analytics. onCreate must run before any static helper, because most of them
 * read the context it sets. updateLoggedInUser keeps the signed-in user in step across three
 * places: the volatile field, a serialized copy and the uid in the application preferences. Two
 * nested classes save crash reports for later mailing and run photo uploads.
 */
package com.draledor.mocospace.android.application;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.PremiumFeatureService;
import com.draledor.mocospace.android.api.service.impl.AlbumServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ExceptionReportingServiceImpl;
import com.draledor.mocospace.android.api.service.impl.PremiumFeatureServiceImpl;
import com.draledor.mocospace.android.api.service.impl.UserServiceImpl;
import com.draledor.mocospace.android.db.MocoDB;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.service.NotificationPollingService;
import com.draledor.mocospace.android.service.NotificationReceiver;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application. Its onCreate makes ready what receivers, services and the widget need even in
 * a process where no activity has started; initializeOneTime does the rest once an activity runs.
 * The signed-in user is kept in the application preferences, so it survives a restart as the
 * site's remember-me cookies do.
 */
public class MocoApplication extends Application {
    private static final String LOG_TAG = MocoApplication.class.getSimpleName();

    /**
     * Each manifest meta-data name is this prefix plus a suffix and is read through
     * getMetaDataString.
     */
    private static final String META_DATA_PREFIX = "com.draledor.mocospace.android.";
    private static final String AD_WHIRL_KEY = META_DATA_PREFIX + "AdWhirlKey";
    private static final String AD_MARVEL_PARTNER_ID = META_DATA_PREFIX + "AdMarvelPartnerID";
    private static final String AD_MARVEL_SITE_ID = META_DATA_PREFIX + "AdMarvelSiteID";
    private static final String LOCALE = META_DATA_PREFIX + "Locale";
    private static final String SOURCE_ORIGIN = META_DATA_PREFIX + "SourceOrigin";

    /** Application preference keys of the signed-in user. */
    private static final String UID_PREF_KEY = "uid";
    private static final String USERNAME_PREF_KEY = "username";
    private static final String PASSWORD_PREF_KEY = "password";
    /**
     * Holds the Base64 text of the serialized User, written by updateLoggedInUser and read by
     * readStoredUser.
     */
    private static final String LOGGED_IN_USER_PREF_KEY = "loggedInUser";

    /** Value of the premium configuration telling that the feature is paid for and on. */
    private static final String PREMIUM_FEATURE_ENABLED = "enabled";

    private static final String USER_AGENT_PRODUCT = "MocoAndroid";

    /**
     * Cached, so a task that waits on another task it submitted (CommonPropsServiceImpl does)
     * always gets a thread of its own.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Set in onCreate. Helpers that use it before then fail with a NullPointerException.
     */
    private static Context context;
    /**
     * volatile, so a user stored by one thread is seen by readers on others; it only caches the
     * stored user.
     */
    private static volatile User loggedInUser;
    /**
     * Built on the first getUserAgent call and kept for the rest of the process.
     */
    private static String userAgent;

    private CrashReportHandler exceptionHandler;
    private boolean initialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ConnectionServiceImpl.initialize(this);
        MocoDB.initialize(this);
        CookieSyncManager.createInstance(this);
        // Created here but installed only by initializeOneTime, so crashes before the first
        // activity go straight to the earlier handler.
        exceptionHandler = new CrashReportHandler(this);
    }

    /**
     * Runs once, from the first activity's onCreate: installs the crash handler, starts the
     * analytics tracker and, for a signed-in user, schedules the message check.
     */
    public void initializeOneTime() {
        if (initialized) {
            return;
        }
        // Set before the work below, so a second call returns at once even if that work throws.
        initialized = true;

        exceptionHandler.install();
        GoogleAnalyticsTracker.getInstance().start(getString(R.string.googleAnalyticsTrackingCode), this);
        if (isLoggedIn()) {
            // Otherwise no alarm is set here.
            scheduleMessageCheck();
        }
    }

    public static Context getMocoApplicationContext() {
        return context;
    }

    public CrashReportHandler getExceptionHandler() {
        return exceptionHandler;
    }

    public static Future<?> execute(Runnable runnable) {
        // The cached pool adds threads as needed, so submitting never waits for a free thread.
        return executor.submit(runnable);
    }

    public static <T> Future<T> execute(Callable<T> callable) {
        return executor.submit(callable);
    }

    // Preferences

    public static SharedPreferences getApplicationSharedPreferences() {
        // Looked up on every call; Android returns the same instance for the same file name within
        // a process.
        return context.getSharedPreferences(context.getString(R.string.preferences_name), Context.MODE_PRIVATE);
    }

    public static SharedPreferences getCommonPropsSharedPreferences() {
        return context.getSharedPreferences(context.getString(R.string.common_prop_preferences_name), Context.MODE_PRIVATE);
    }

    /**
     * The signed-in user's own settings; the same file that UserSettings and MocoService use.
     */
    public static SharedPreferences getUserSharedPreferences() {
        // The file name follows the uid at call time, for example the preferences name plus _42
        // for uid 42, or plus _0 when nobody is signed in. This is why updateLoggedInUser clears
        // the file before it removes the uid.
        return context.getSharedPreferences(context.getString(R.string.preferences_name) + "_" + getLoggedInUserId(), Context.MODE_PRIVATE);
    }

    /**
     * Cookies kept by earlier versions: for each cookie name the value under the name, its
     * expiry (epoch ms) under name_EXPIRE and its domain under name_DOMAIN.
     */
    public static SharedPreferences getCookiePreferences() {
        return context.getSharedPreferences(context.getString(R.string.preferences_name) + "_cookies", Context.MODE_PRIVATE);
    }

    // Signed-in user

    public static boolean isLoggedIn() {
        // Any non-zero uid counts, even when no User object can be read.
        return getLoggedInUserId() != 0;
    }

    /**
     * 0 when nobody is signed in.
     */
    public static int getLoggedInUserId() {
        return getApplicationSharedPreferences().getInt(UID_PREF_KEY, 0);
    }

    /**
     * The signed-in user as last fetched, or null. The stored user counts only while it is the
     * signed-in one.
     */
    public static User getLoggedInUser() {
        User user = loggedInUser;
        // Reloads when the cached user has another uid. For example, after a sign-in stores uid 7
        // while the cache still holds uid 5, the cache is replaced.
        if (user == null || user.getUid() != getLoggedInUserId()) {
            user = readStoredUser();
            // A null result is cached too, so the next call reads the preferences again.
            loggedInUser = user;
        }
        return user;
    }

    private static User readStoredUser() {
        String stored = getApplicationSharedPreferences().getString(LOGGED_IN_USER_PREF_KEY, null);
        if (stored != null) {
            try {
                // Any decoding or deserialization failure falls to the catch below and gives null,
                // so a damaged entry acts like none.
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT)));
                try {
                    User user = (User) in.readObject();
                    if (user.getUid() == getLoggedInUserId()) {
                        return user;
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "Could not read the stored logged in user", e);
            }
        }
        return null;
    }

    /**
     * Stores the signed-in user. null means nobody is signed in any more: the user's own
     * preferences, the user, the user id and the stored credentials go.
     */
    public static void updateLoggedInUser(User user) {
        // The cache changes first, so readers in this process see the new user before the commit.
        loggedInUser = user;
        SharedPreferences.Editor editor = getApplicationSharedPreferences().edit();
        if (user != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(user);
                out.close();
                editor.putString(LOGGED_IN_USER_PREF_KEY, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
            } catch (IOException e) {
                // On failure the earlier serialized copy is left in place, and readStoredUser uses
                // it only if its uid matches the new one.
                Log.w(LOG_TAG, "Could not store the logged in user", e);
            }
            editor.putInt(UID_PREF_KEY, user.getUid());
        } else {
            getUserSharedPreferences().edit().clear().commit(); // while the uid still names its file
            editor.remove(LOGGED_IN_USER_PREF_KEY);
            editor.remove(UID_PREF_KEY);
            editor.remove(USERNAME_PREF_KEY);
            editor.remove(PASSWORD_PREF_KEY);
        }
        // commit writes synchronously, and all the changes above land together.
        editor.commit();
    }

    /**
     * Fetches the signed-in user from the server and stores it.
     */
    public static void refreshLoggedInUser() throws InterruptedException, ExecutionException, TimeoutException {
        // Blocks the calling thread for up to the connection time-out. A failed request surfaces
        // as ExecutionException and leaves the stored user unchanged.
        User user = UserServiceImpl.getInstance().getUser(getLoggedInUserId()).get(ConnectionServiceImpl.TIME_OUT, ConnectionServiceImpl.timeUnit);
        updateLoggedInUser(user);
    }

    /**
     * Stores the remember-me values of a sign-in: the user id and the credentials that the
     * ...WithoutSession calls and ConnectionServiceImpl.verifyLoggedIn read.
     */
    public static void updateUserSharedPreferences(int uid, String username, String password) {
        SharedPreferences.Editor editor = getApplicationSharedPreferences().edit();
        // Writes the uid without a User object, so getLoggedInUser gives null until a User with
        // this uid is stored.
        editor.putInt(UID_PREF_KEY, uid);
        editor.putString(USERNAME_PREF_KEY, username);
        editor.putString(PASSWORD_PREF_KEY, password);
        editor.commit();
    }

    /**
     * Forgets everything kept for the signed-in user: the user, id and credentials, and the kept
     * cookies.
     */
    public static void clearUserState() {
        // Must run before any later step that could drop the uid, because clearing the per-user
        // file needs the uid still set.
        updateLoggedInUser(null);
        getCookiePreferences().edit().clear().commit();
    }

    // Message check

    public void scheduleMessageCheck() {
        scheduleMessageCheck(this, NotificationPollingService.INITIAL_WAIT_TIME);
    }

    /**
     * Sets (or moves) the alarm that broadcasts NotificationReceiver.MSG_CHECK_INTENT after delay
     * milliseconds.
     */
    public static void scheduleMessageCheck(Context context, long delay) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts from boot including sleep and wakes the device when the
        // alarm fires.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, getMessageCheckIntent(context));
    }

    public void cancelMessageCheck() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Works because getMessageCheckIntent builds an equal PendingIntent each time, with
        // request code 0 and the same intent.
        alarmManager.cancel(getMessageCheckIntent(this));
    }

    private static PendingIntent getMessageCheckIntent(Context context) {
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and updates its extras, so
        // scheduling and cancelling always refer to one alarm.
        return PendingIntent.getBroadcast(context, 0, NotificationReceiver.MSG_CHECK_INTENT, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Manifest and package information

    /**
     * Read from the package manager on every call, never cached. Numbers are given as their text.
     */
    public static String getMetaDataString(String name) {
        Bundle metaData = getMetaData();
        // A missing bundle or key gives null rather than throwing.
        Object value = metaData == null ? null : metaData.get(name);
        return value == null ? null : value.toString();
    }

    private static Bundle getMetaData() {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, "Could not find own application info for package name: " + context.getPackageName(), e);
            return null;
        }
    }

    public static String getAdWhirlKey() {
        return getMetaDataString(AD_WHIRL_KEY);
    }

    public static String getAdMarvelPartnerID() {
        return getMetaDataString(AD_MARVEL_PARTNER_ID);
    }

    public static String getAdMarvelSiteID() {
        return getMetaDataString(AD_MARVEL_SITE_ID);
    }

    /**
     * 1 default, 2 es_US, 3 en_IN.
     */
    public static int getAppLocale() {
        Bundle metaData = getMetaData();
        // Missing meta-data, or a missing key, falls back to 1.
        return metaData == null ? 1 : metaData.getInt(LOCALE, 1);
    }

    public static String getSourceOrigin() {
        return getMetaDataString(SOURCE_ORIGIN);
    }

    public static boolean isDebuggable() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The version name, or null when the package cannot be read.
     */
    public static String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, "Could not find own package info for package name: " + context.getPackageName(), e);
            return null;
        }
    }

    /**
     * The user agent of API requests: the platform's HTTP agent with the app added.
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            // When http.agent is unset, the user agent is only the app part.
            userAgent = createUserAgent(System.getProperty("http.agent"));
        }
        return userAgent;
    }

    /**
     * Adds the app and its version to a user agent, e.g. "Dalvik/1.6.0 MocoAndroid/1.0".
     */
    public static String createUserAgent(String baseUserAgent) {
        String app = USER_AGENT_PRODUCT + "/" + getAppVersion();
        // A null version shows up as the word null after the slash.
        return baseUserAgent == null ? app : baseUserAgent + " " + app;
    }

    /**
     * A market:// link opens as it is; no link means this app's own page in the store. Anything
     * else is not a store link and gives null.
     */
    public static Intent getStoreDeepLink(String uri) {
        Uri storeUri;
        if (uri == null) {
            storeUri = Uri.parse("market://details?id=" + context.getPackageName());
        } else {
            storeUri = Uri.parse(uri);
            if (!"market".equals(storeUri.getScheme())) {
                return null;
            }
        }
        return new Intent(Intent.ACTION_VIEW, storeUri);
    }

    // Ads

    /**
     * Ads are off only for a signed-in user whose NO_ADS premium feature the server reports as
     * active. Until the server says so the feature counts as unpaid, so a failed check keeps ads on.
     */
    public static boolean isGlobalAdsEnabled() throws InterruptedException {
        // Signed-out users always see ads, and no request is made.
        if (!isLoggedIn()) {
            return true;
        }
        try {
            Map<String, Object> configuration = PremiumFeatureServiceImpl.getInstance()
                    .getPremiumFeatureConfiguration(PremiumFeatureService.PREMIUM_FEATURE.NO_ADS)
                    .get(ConnectionServiceImpl.TIME_OUT, ConnectionServiceImpl.timeUnit);
            // String.valueOf turns a missing entry into the text null, which parses as false, so a
            // configuration without enabled keeps ads on. Only a Boolean true or the text true, in
            // any case, turns ads off.
            return !Boolean.parseBoolean(String.valueOf(configuration.get(PREMIUM_FEATURE_ENABLED)));
        } catch (ExecutionException e) {
            // getCause logs the request's own failure rather than the wrapper.
            Log.w(LOG_TAG, "Could not read the NO_ADS premium feature", e.getCause());
        } catch (TimeoutException e) {
            Log.w(LOG_TAG, "Timed out reading the NO_ADS premium feature", e);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not read the NO_ADS premium feature", e);
        }
        // Reached after any caught failure. InterruptedException is not caught and goes on to the
        // caller.
        return true;
    }

    // Analytics

    public static void trackEvent(String category, String action, String label, int value) {
        GoogleAnalyticsTracker.getInstance().trackEvent(category, action, label, value);
    }

    public static void trackPageView(String page) {
        GoogleAnalyticsTracker.getInstance().trackPageView(page);
    }

    public static void endGoogleAnalyticsVisit() {
        // Stops the shared tracker that initializeOneTime started.
        GoogleAnalyticsTracker.getInstance().stop();
    }

    /**
     * Saves each uncaught exception as a report file in the app's files directory, then hands it
     * on to the handler that was installed before. The next MainWebView resume offers to mail the
     * reports.
     */
    public static class CrashReportHandler implements Thread.UncaughtExceptionHandler {
        private static final String REPORT_PREFIX = "crash-";
        private static final String REPORT_SUFFIX = ".stacktrace";

        private final Context context;
        /**
         * The handler that was the default when install ran; each crash is still passed on to it.
         */
        private Thread.UncaughtExceptionHandler previousHandler;

        CrashReportHandler(Context context) {
            this.context = context;
        }

        void install() {
            // Reads the current default before replacing it, so the existing chain is kept.
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                // Saving comes first and any failure in it is swallowed, so the previous handler
                // still gets the crash.
                saveReport(thread, throwable);
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not save the crash report", t);
            }
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }

        private void saveReport(Thread thread, Throwable throwable) throws IOException {
            StringWriter report = new StringWriter();
            PrintWriter writer = new PrintWriter(report);
            writer.println("Date: " + new Date());
            writer.println("Package: " + context.getPackageName());
            writer.println("Version: " + getAppVersion());
            writer.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
            writer.println("Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            writer.println("Thread: " + thread.getName());
            writer.println();
            throwable.printStackTrace(writer);
            writer.close();

            // The name is prefix, clock milliseconds and suffix, for example
            // crash-12345.stacktrace at clock 12345, which is the pattern getReportFiles matches.
            File file = new File(context.getFilesDir(), REPORT_PREFIX + System.currentTimeMillis() + REPORT_SUFFIX);
            OutputStream out = new FileOutputStream(file);
            try {
                // Written as UTF-8 because readReport decodes UTF-8.
                out.write(report.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        private File[] getReportFiles() {
            File[] files = context.getFilesDir().listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isFile() && file.getName().startsWith(REPORT_PREFIX) && file.getName().endsWith(REPORT_SUFFIX);
                }
            });
            // listFiles gives null when the directory cannot be listed, and the empty array keeps
            // callers' loops working.
            return files == null ? new File[0] : files;
        }

        public boolean bIsThereAnyErrorFile() {
            return getReportFiles().length > 0;
        }

        /**
         * Unless cancelled, offers a mail of the saved reports to the crash report address. The
         * reports are deleted either way.
         */
        public void CheckErrorAndSendMail(Activity activity, boolean cancelled) {
            File[] files = getReportFiles();
            if (!cancelled && files.length > 0) {
                StringBuilder reports = new StringBuilder();
                for (File file : files) {
                    try {
                        // A report that cannot be read is left out of the mail but is still
                        // deleted below.
                        reports.append(readReport(file)).append("\n\n");
                    } catch (IOException e) {
                        Log.w(LOG_TAG, "Could not read crash report " + file, e);
                    }
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type asks for mail apps in the chooser.
                sendIntent.setType("message/rfc822");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {activity.getString(R.string.CrashReport_EmailAddress)});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.CrashReport_MailSubject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.CrashReport_MailBody) + "\n\n" + reports);
                activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.CrashReport_MailSubject)));
            }
            for (File file : files) {
                // Deletion happens once startActivity returns; the report text is already in the
                // intent.
                file.delete();
            }
        }

        private static String readReport(File file) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line endings, so each line gets a newline back.
                    text.append(line).append('\n');
                }
                return text.toString();
            } finally {
                reader.close();
            }
        }
    }

    /**
     * Uploads a picked or shared image to the signed-in user's album under a new job id, and
     * broadcasts FILE_UPLOAD_ACTION with "complete" or "error" so NotificationReceiver shows the
     * result (the upload stream broadcasts the progress in between).
     */
    public static class FileUploadRunner implements Runnable {
        /** Job ids double as notification ids, so they start above the polling service's. */
        private static final AtomicInteger nextJobId = new AtomicInteger(NotificationPollingService.NEW_OFFLINE_MSGS_NOTIFICATION + 1);

        private final Context context;
        private final Uri fileUri;
        private final boolean copyToFile;

        /**
         * @param copyToFile true when fileUri is content (a picked or shared image) that is first
         *            copied to a file of its own, which goes once the upload ends; false when it
         *            names a local file that is uploaded as it is.
         */
        public FileUploadRunner(Activity activity, Uri fileUri, boolean copyToFile) {
            // Keeps the application context rather than the activity, so the runner can outlive
            // the activity.
            this.context = activity.getApplicationContext();
            this.fileUri = fileUri;
            this.copyToFile = copyToFile;
        }

        @Override
        public void run() {
            // getAndIncrement gives each run a distinct id across threads: the first run gets
            // NEW_OFFLINE_MSGS_NOTIFICATION + 1 and the next one + 2.
            int jobId = nextJobId.getAndIncrement();
            File file = null;
            // Stays false unless the upload future completes normally, so every other path
            // broadcasts error.
            boolean complete = false;
            try {
                if (copyToFile) {
                    // The job id in the file name keeps concurrent uploads from writing the same
                    // cache file.
                    file = new File(context.getCacheDir(), "photo_upload_" + jobId + ".jpg");
                    copyContent(file);
                } else {
                    // Only the URI's path is used, so this branch expects a file URI.
                    file = new File(fileUri.getPath());
                }
                // get without a time-out waits for the whole upload, however long it takes.
                AlbumServiceImpl.getInstance().uploadPhoto(jobId, file, 0, null, false).get();
                complete = true;
            } catch (InterruptedException e) {
                Log.w(LOG_TAG, "Photo upload interrupted: " + fileUri);
            } catch (ExecutionException e) {
                Log.e(LOG_TAG, "Photo upload failed: " + fileUri, e.getCause());
                // A cause that is an IOException is only logged; any other cause is also sent to
                // the server through reportError.
                if (!(e.getCause() instanceof IOException)) {
                    ExceptionReportingServiceImpl.getInstance().reportError("Error uploading photo: " + fileUri, e.getCause());
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not read photo to upload: " + fileUri, e);
            } finally {
                // Only the cache copy is deleted; a file the caller named is never removed.
                if (copyToFile && file != null) {
                    file.delete();
                }
                Intent intent = new Intent(NotificationReceiver.FILE_UPLOAD_ACTION);
                intent.putExtra("id", jobId);
                // Exactly one of the two extras is set to true: an upload that threw gives error.
                intent.putExtra(complete ? "complete" : "error", true);
                context.sendBroadcast(intent);
            }
        }

        private void copyContent(File file) throws IOException {
            InputStream in = context.getContentResolver().openInputStream(fileUri);
            // openInputStream may return null, which is handled here as unreadable content.
            if (in == null) {
                throw new IOException("No content for " + fileUri);
            }
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }
}
