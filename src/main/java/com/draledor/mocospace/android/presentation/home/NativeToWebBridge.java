/*
 * Connects a WebView to native Android behaviour. The constructor restores saved cookies,
 * configures settings and installs the client callbacks. From then on, WebViewClientBridge
 * intercepts navigations (mocospace commands, mail/phone/market links and mp3 files), tracks page
 * views, and inspects the cookies after each page to detect login and logout. Page start and
 * finish events drive shared outer-class state: the ad-disable flag, progress display,
 * external-URL mode, and a delayed timer that arms an interstitial ad for the next navigation. The
 * parent activity supplies views, dialogs and ad display, and stopAllThreads cancels the login
 * refresh thread and the pending timer.
 */
package com.draledor.mocospace.android.presentation.home;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.CommonPropsServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.presentation.widget.OnlineFriendsWidgetProvider;
import com.draledor.mocospace.android.service.OnlineFriendsWidgetUpdateService;
import com.millennialmedia.android.MMAdView;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.http.cookie.Cookie;

/*
* This class is intended to allow native handling of URLs.
*/
public class NativeToWebBridge implements Animation.AnimationListener {
    private static final String LOG_TAG = NativeToWebBridge.class.getSimpleName();
    /**
     * Links with this scheme are handled natively, and their host selects the command.
     */
    private static final String CUSTOM_SCHEME = "mocospace";
    private static final String UPGRADE_DIALOG_COMMAND = "upgrade";
    private static final String UPLOAD_PHOTO_COMMAND = "uploadPhoto";

    private static final String MOCO_DEBUG_NAME = "mocoDebug";
    private static final String ANDROID_MARKET_SCHEME = "market";
    /**
     * Matched as a path suffix for tracking and ad rules, and as a URL substring to hide the
     * progress bar.
     */
    private static final String GAME_CONTAINER_PATH = "wk/game/opensocial/container.jsp";

    /**
     * Only one player exists at a time: a new mp3 link stops and releases the previous one before
     * creating its own.
     */
    private MediaPlayer currentSong;

    private final MainWebView parent;
    /**
     * Background retry loop started after a login is detected; stopAllThreads interrupts it.
     */
    private Thread initThread;
    private Handler handler;

    private Animation smoothDisappear = null;
    private Animation smoothAppear = null;

    /**
     * Created lazily on the first interstitial and reused afterwards.
     */
    private MMAdView interAdView = null;

    /**
     * Pending delayed task that sets showInterstitial; it stays non-null while scheduled, so only
     * one timer exists at a time.
     */
    private Runnable interstitialTimer;
    /**
     * Set by the timer and consumed by the next navigation that is not handled natively, which
     * then shows the interstitial.
     */
    private boolean showInterstitial = false;
    private boolean disableAds = false;
    /**
     * True while the WebView is on a host other than the server's; it mirrors the parent's
     * external-URL mode so each switch is sent once.
     */
    private boolean allowExternalUrl = false;
    /**
     * Negative until the first page starts; afterwards it holds the elapsedRealtime of that start
     * and anchors the 90-second ad-free window.
     */
    private long startTime = -1;
    /**
     * When true, the next finished page of a logged-in session schedules a message check and
     * clears the flag.
     */
    private boolean checkMessages = false;


    /**
     * Cached copy of the back/forward list, cleared on every intercepted navigation so getHistory
     * takes a fresh copy.
     */
    private WebBackForwardList history = null;
    /**
     * Recomputed on each page start; false for game container pages, so setProgress fades the bar
     * out instead of showing it.
     */
    private boolean showProgress = true;


    NativeToWebBridge(MainWebView parent, WebView webView) {
        this.parent = parent;

        handler = new Handler();

        SharedPreferences pref = MocoApplication.getCookiePreferences();

        // Cookies saved in these preferences are moved into the WebView cookie store once, then
        // the preferences are cleared so the migration never repeats.
        if (pref != null) {
            List<Cookie> oldCookies = ConnectionServiceImpl.initializeWithOldCookies();

            if (!oldCookies.isEmpty()) {
                StringBuffer cookieString = new StringBuffer();
                for (Iterator<Cookie> it = oldCookies.iterator(); it.hasNext();) {
                    Cookie c = it.next();
                    // Builds a Cookie header style string, for example cookies a=1 and b=2 give
                    // "a=1; b=2".
                    cookieString.append(c.getName()).append("=").append(c.getValue());
                    if (it.hasNext()) {
                        cookieString.append("; ");
                    }
                }
                CookieManager cm = CookieManager.getInstance();
                cm.setCookie(ConnectionServiceImpl.getServerName(), cookieString.toString());
                // Sync pushes the cookies to persistent storage before the first page loads.
                CookieSyncManager.getInstance().sync();

                pref.edit().clear().commit();
            }
        }

        final WebSettings settings = webView.getSettings();
        if (settings != null) {
            settings.setJavaScriptEnabled(true);

            // The suffix lets the server tell requests from this wrapper apart from a plain
            // browser.
            settings.setUserAgentString(MocoApplication.createUserAgent(settings.getUserAgentString()) + " AndroidWebkitWrapper");

            // Reflection is used because these setters may be missing on the running platform; any
            // failure stops the remaining calls, leaving the earlier ones applied.
            try {
                String databasePath = "/data/data/" + parent.getPackageName() + "/";
                Method m = WebSettings.class.getMethod("setDatabaseEnabled", boolean.class);
                m.invoke(settings, true);

                m = WebSettings.class.getMethod("setDatabasePath", String.class);
                m.invoke(settings, databasePath + "db_storage");

                m = WebSettings.class.getMethod("setGeolocationEnabled", boolean.class);
                m.invoke(settings, true);

                m = WebSettings.class.getMethod("setGeolocationDatabasePath", String.class);
                m.invoke(settings, databasePath + "geo_storage");

                m = WebSettings.class.getMethod("setDomStorageEnabled", boolean.class);
                m.invoke(settings, true);
            } catch (Throwable t) {
                // do nothing - method not available, old version of Android, etc.
            }
        }

        webView.setWebViewClient(new WebViewClientBridge());

        // See if we can use geolocation
        try {
            // Probing for the class decides which chrome client to install; both report progress.
            Class.forName("android.webkit.GeolocationPermissions");

            // If we can, the we will forward permission to the view
            webView.setWebChromeClient(new GeolocationWebChromeClientBridge());
        }
        catch (Throwable t) {
            // If we can't, we will still register a basic web chrome client to get progress events
            webView.setWebChromeClient(new WebChromeClientBridge());
        }

        smoothAppear = AnimationUtils.loadAnimation(parent, R.anim.smooth_appear);
        smoothDisappear = AnimationUtils.loadAnimation(parent, R.anim.smooth_disappear);
        // Only the disappear animation has a listener, so onAnimationEnd runs only after a
        // fade-out and then hides the container.
        smoothDisappear.setAnimationListener(this);

        // The JavaScript interface is exposed only in debuggable builds, which is also when
        // getSource works.
        if (MocoApplication.isDebuggable()) {
            debugger = new Debugger();
            webView.addJavascriptInterface(debugger, MOCO_DEBUG_NAME);
        }
    }

    private class GeolocationWebChromeClientBridge extends WebChromeClientBridge {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Permission is granted only when the origin's host equals the server's host; the
            // false third argument means the choice is not remembered, so the prompt callback runs
            // again next time.
            String host = (origin != null) ? Uri.parse(origin).getHost() : null;
            boolean allow = host != null && host.equals(ConnectionServiceImpl.getServerUri().getHost());
            callback.invoke(origin, allow, false);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Clearing the animation lets setProgress see that no fade is running.
        View progressContainer = parent.findViewById(R.id.ProgressContainer);
        if (progressContainer != null) {
            progressContainer.setAnimation(null);
            progressContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * JavaScript calls getString on another thread; it stores the value and wakes the thread
     * waiting in getSource.
     */
    static class Debugger {
        String stringResult;

        public void getString(final String string) {
            synchronized (this) {
                stringResult = string;
                notifyAll();
            }
        }
    }

    private Debugger debugger;
    /**
     * Runs a script that sends the page HTML back through the Debugger interface and waits up to
     * 5000 ms for it. It returns null when not debuggable, on timeout (stringResult was reset
     * beforehand) or on interrupt. The script is started while holding the monitor, and wait
     * releases it, so getString can only store its result after the wait has begun.
     */
    public String getSource() {
        if (MocoApplication.isDebuggable()) {
            WebView webView = parent.getWebView();
            if (webView != null && debugger != null) {
                synchronized (debugger) {
                    debugger.stringResult = null;
                    webView.loadUrl("javascript:" + MOCO_DEBUG_NAME + ".getString('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>')");
                    try {
                        debugger.wait(5000);
                        return debugger.stringResult;
                    } catch (InterruptedException e) {
                        ;
                    }
                }
            }
        }
        return null;
    }

    boolean isSongPlaying() {
        return currentSong != null && currentSong.isPlaying();
    }

    void stopCurrentSong() {
        if (currentSong != null) {
            currentSong.pause();
        }
    }

    void showInterstitial() {
        // Ads are requested only when both the global and the user ad switches in the parent allow
        // them.
        if (parent != null && parent.isAllAdsEnabled() && parent.isUserAdsEnabled()) {
            if (interAdView == null) {
                interAdView = new MMAdView(parent, "36457", "MMFullScreenAdTransition", true, new Hashtable<String, String>());
            }
            interAdView.setId(12345);
            interAdView.callForAd();
        }
    }

    /**
     * Called on login and logout so that a stale refresh thread or ad timer does not outlive the
     * session change.
     */
    void stopAllThreads() {
        if (initThread != null) {
            if (initThread.isAlive()) {
                initThread.interrupt();
            }
            initThread = null;
        }

        if (handler != null && interstitialTimer != null) {
            handler.removeCallbacks(interstitialTimer);
        }
        // the next page loaded schedules a new one
        interstitialTimer = null;
    }

    /**
     * Tries refreshLoggedInUser up to five times, sleeping 5 s after each timeout or execution
     * failure. Success breaks out with retryCount below 5, and five failures leave it at 5 and log
     * a warning. An interrupt during the sleep ends the loop at once.
     */
    private class LoginInitializer implements Runnable {
        @Override
        public void run() {
            try {
                // retry a few times, waiting between attempts
                int retryCount = 0;

                for (; retryCount < 5; retryCount++) {
                    try {
                        MocoApplication.refreshLoggedInUser();
                        break;
                    } catch (TimeoutException e) {
                        Log.e(LOG_TAG, "Timeout while refreshing logged in user - will retry", e);
                    } catch (ExecutionException e) {
                        Log.e(LOG_TAG, "Unexpected exception during LoginInitializer", e);
                    }
                    Thread.sleep(5000);
                }
                if (retryCount >= 5) {
                    Log.w(LOG_TAG, "Unable to determine logged in user");
                }
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "LoginInitializer interrupted");
            }
        }
    }

    /**
     * Called by the chrome client with the page progress. It shows the container with a fade-in
     * when hidden, starts the fade-out once progress reaches the bar's maximum, and dismisses the
     * splash from 50 onward unless the page is about:blank. When progress is disabled, it fades
     * out a visible container only if no animation is already running.
     */
    void setProgress(final int newProgress) {
        View progressContainer = parent.findViewById(R.id.ProgressContainer);
        ProgressBar progress = (ProgressBar) parent.findViewById(R.id.Progress);

        if (progressContainer != null && progress != null) {
            if (showProgress) {
                if (progressContainer.getVisibility() != View.VISIBLE) {
                    progressContainer.setVisibility(View.VISIBLE);
                    progressContainer.startAnimation(smoothAppear);
                }
                if (newProgress >= progress.getMax()) {
                    smoothDisappear.reset();
                    progressContainer.startAnimation(smoothDisappear);
                }
                if (newProgress >= 50 && !"about:blank".equals(parent.getWebView().getOriginalUrl())) {
                    parent.dismissSplash();
                }
                progress.setProgress(newProgress);
            }
            else {
                if (progressContainer.getVisibility() != View.INVISIBLE && progressContainer.getAnimation() == null) {
                    smoothDisappear.reset();
                    progressContainer.startAnimation(smoothDisappear);
                }
            }
        }
    }

    boolean shouldDisableAds() {
        return disableAds;
    }

    void setCheckMessages(boolean check) {
        checkMessages = check;
    }

    /**
     * Copies the list only when the cache is empty and the WebView exists; otherwise it returns
     * the cached copy, which may be null.
     */
    WebBackForwardList getHistory() {
        WebView webView = parent.getWebView();
        if (history == null && webView != null) {
            history = webView.copyBackForwardList();
        }

        return history;
    }


    private class WebChromeClientBridge extends WebChromeClient {
        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            setProgress(newProgress);
        }
    }
    /*
	 * Analyze requests, switching to native components where necessary (or applicable)
	 */
    private class WebViewClientBridge extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String urlSpec) {
            history = null;

            try {
                Uri uri = Uri.parse(urlSpec);

                // note that we track games links separately (including the gid param)
                String gid = null, url = null;
                // Game links are tracked with their gid (and url) kept, for example
                // /x/games?gid=7&url=abc is tracked as "/x/games?gid=7&url=abc", while other paths
                // are tracked without their query.
                if (uri.getPath() != null && uri.getPath().endsWith("games")) {
                    gid = uri.getQueryParameter("gid");
                    url = uri.getQueryParameter("url");
                }
                else if (uri.getPath() != null && uri.getPath().endsWith(GAME_CONTAINER_PATH)) {
                    gid = uri.getQueryParameter("gid");
                }

                if (gid != null && url != null) {
                    MocoApplication.trackPageView(String.format("%s?gid=%s&url=%s", uri.getPath(), gid, url));
                }
                else if (gid != null){
                    MocoApplication.trackPageView(String.format("%s?gid=%s", uri.getPath(), gid));
                }
                else {
                    MocoApplication.trackPageView(uri.getPath());
                }

                if (CUSTOM_SCHEME.equals(uri.getScheme())) {
                    String host = uri.getHost();
                    // Opens a chooser for picking an image; the result returns to the parent with
                    // request code 0.
                    if (host.equals(UPLOAD_PHOTO_COMMAND)) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        parent.startActivityForResult(Intent.createChooser(intent, parent.getText(R.string.upload_photo_dialog_title)), 0);
                        return true;
                    }

                    if (host.equals(UPGRADE_DIALOG_COMMAND)) {
                        Log.i(LOG_TAG, "upgrade: " + uri.getQuery());

                        // Takes the first url parameter of the query, splitting each pair at the
                        // first '=' only, so "url=a=b" yields "a=b"; the value is passed as
                        // written, without decoding.
                        String upgradeUri = null;
                        if (uri.getQuery() != null) {
                            String[] s = uri.getQuery().split("&");
                            if (s != null) {
                                for (String param : s) {
                                    if (param != null) {
                                        String[] nvp = param.split("=", 2);
                                        if (nvp != null && nvp.length == 2) {
                                            if ("url".equals(nvp[0])) {
                                                upgradeUri = nvp[1];
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        parent.showUpgradeDialog(upgradeUri);

                        // After the dialog, the WebView goes to the fragment as a server path, for
                        // example #home loads the qualified "/home", or to the server root when
                        // there is no fragment.
                        String anchor = uri.getFragment();
                        if (anchor != null) {
                            view.loadUrl(ConnectionServiceImpl.getQualifiedURL(String.format("/%s", anchor)));
                        }
                        else {
                            view.loadUrl(ConnectionServiceImpl.getServerName());
                        }

                        return true;
                    }
                }
                else {
                    // Mail, phone and market schemes are handed to whichever activity can view the
                    // URI.
                    if ("mailto:".startsWith(uri.getScheme())
                            || "tel:".startsWith(uri.getScheme())
                            || ANDROID_MARKET_SCHEME.startsWith(uri.getScheme())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        parent.startActivity(intent);
                        return true;
                    }

                    if (uri.getPath() != null) {
                        String path = uri.getPath();
                        // Mp3 links play in the native player instead of loading in the page.
                        // prepareAsync returns at once, and the listener starts playback when
                        // buffering ends, which is why the buffering toast appears first.
                        if (path.endsWith(".mp3")) {
                            try {
                                if (currentSong != null) {
                                    currentSong.stop();
                                }
                            } catch (Exception e) {
                                ;//do nothing
                            }
                            // the old player is done with, stopped or not
                            if (currentSong != null) {
                                currentSong.release();
                            }
                            try {
                                currentSong = new MediaPlayer();
                                currentSong.setDataSource(urlSpec);
                                currentSong.prepareAsync();
                                Toast.makeText(parent, R.string.song_buffering_message, Toast.LENGTH_SHORT).show();
                                currentSong.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mediaPlayer) {
                                        try {
                                            mediaPlayer.start();
                                        } catch (Exception e) {
                                            ; //do nothing
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Unable to play song: " + urlSpec, e);
                            }
                            return true;
                        }
                    }
                }

                // The flag is cleared before showing so that one timer firing yields exactly one
                // interstitial.
                if (showInterstitial) {
                    showInterstitial = false;
                    showInterstitial();
                }
            }
            catch (Exception ex) {
                Log.e(LOG_TAG, "Unexpected error while handling URL: " + urlSpec, ex);
            }

            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The parent replaces the page with its error display for the failing URL.
            parent.displayErrorPage(failingUrl);

            Log.w(LOG_TAG, String.format("Unexpected webview error - code: %d description: %s failingUrl: %s", errorCode, description, failingUrl));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Uri uri = Uri.parse(url);
            String path = uri.getPath();

            // ads are disabled for the first 90 seconds

            if (startTime < 0) {
                disableAds = true;
                startTime = SystemClock.elapsedRealtime();
            }
            else if (SystemClock.elapsedRealtime() < startTime + 90000) {
                disableAds = true;
            }
            else if (path != null && (path.endsWith("/games") || path.endsWith(GAME_CONTAINER_PATH) || path.contains("signup") || path.contains("invite") || path.contains("/gold/") || path.contains("online-setting") || path.contains("login") || path.contains("profile-welcome"))) {
                disableAds = true;
            }
            else if (ConnectionServiceImpl.isValidRememberMeCookies()) {
                disableAds = false;
            }

            // Game container pages load without the progress bar.
            showProgress = (url != null && !url.contains(GAME_CONTAINER_PATH));

            ConnectionServiceImpl.refreshLastTimeSinceNonNotificationRequest();

            // Entering another host switches the parent to external-URL mode, and returning to the
            // server host switches it back; file URLs and hostless URLs never change the mode.
            if (!allowExternalUrl && !uri.getScheme().equals("file") && (uri.getHost() != null) &&
                    !uri.getHost().equals(ConnectionServiceImpl.getServerUri().getHost())) {
                parent.setExternalUrlMode(true);
                allowExternalUrl = true;
            }
            else if (allowExternalUrl && uri.getHost() != null && uri.getHost().equals(ConnectionServiceImpl.getServerUri().getHost())) {
                parent.setExternalUrlMode(false);
                allowExternalUrl = false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Syncing first ensures the cookies just set by the page are in the store that
            // getCookie reads.
            CookieSyncManager.getInstance().sync();

            CookieManager cm = CookieManager.getInstance();
            String cookieString = cm.getCookie(ConnectionServiceImpl.getServerName());

            // There are three cases. Without valid remember-me cookies, the page's cookies are
            // parsed, and if they now validate, login work runs. With valid cookies that the page
            // no longer carries, logout cleanup runs. Otherwise the session continues and handles
            // ads and message checks.
            if (!ConnectionServiceImpl.isValidRememberMeCookies()) {
                ConnectionServiceImpl.RememberMe me = ConnectionServiceImpl.initializeWithCookies(cookieString);
                if (me != null && ConnectionServiceImpl.isValidRememberMeCookies()) {
                    // Stops leftovers from any earlier session before the login refresh thread and
                    // the interstitial timer start again.
                    stopAllThreads();

                    MocoApplication.updateUserSharedPreferences(me.getUid(), me.getUsername(), me.getPassword());
                    ((MocoApplication)parent.getApplication()).scheduleMessageCheck();
                    checkMessages = false;

                    // Update online widget here
                    OnlineFriendsWidgetUpdateService.resetLastUpdateTime();
                    OnlineFriendsWidgetProvider.sendUpdateIntent(parent);

                    parent.displayAd();

                    initThread = new Thread(new LoginInitializer());
                    initThread.start();
                }
            }
            else if (!ConnectionServiceImpl.hasRememberMeCookies(cookieString)) {
                stopAllThreads();

                ConnectionServiceImpl.clearRequestJobs();
                ConnectionServiceImpl.clearCookies();

                // clear status item
                ((NotificationManager)parent.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

                MocoApplication application = (MocoApplication)parent.getApplication();
                application.cancelMessageCheck();
                MocoApplication.updateLoggedInUser(null);
                MocoApplication.getUserSharedPreferences().edit().clear().commit();

                OnlineFriendsWidgetProvider.sendUpdateIntent(parent);
                parent.clearPremiumAdsState();
                disableAds = true;
                parent.displayAd();
            }
            else {
                if (checkMessages) {
                    ((MocoApplication)parent.getApplication()).scheduleMessageCheck();
                    checkMessages = false;
                }
                // The ad-free page clears the premium ads state instead of showing an ad.
                if (url != null && url.contains("ad_free.jsp")) {
                    parent.clearPremiumAdsState();
                }
                else {
                    parent.displayAd();

                    // Schedules at most one timer, and only while ads are allowed and none is
                    // already pending or armed. The delay is baseDelay plus 0 to 29 seconds, for
                    // example the default 180 gives 180000 to 209000 ms.
                    if (interstitialTimer == null && !showInterstitial
                            && !shouldDisableAds()
                            && parent.isAllAdsEnabled()
                            && parent.isUserAdsEnabled()) {
                        interstitialTimer = new Runnable() {
                            @Override
                            public void run() {
                                showInterstitial = true;
                            }
                        };
                        Random rand = new Random();
                        int baseDelay = CommonPropsServiceImpl.getInstance().getIntNoWait("base.interstitial.delay", 180);
                        handler.postDelayed(interstitialTimer, (rand.nextInt(30) + baseDelay) * 1000);
                    }
                }

                // update shared prefs from the remember-me cookies
                ConnectionServiceImpl.RememberMe me = ConnectionServiceImpl.initializeWithCookies(cookieString);
                if (me != null) {
                    MocoApplication.updateUserSharedPreferences(me.getUid(), me.getUsername(), me.getPassword());
                }
            }

            // Pending uploads run after any page that leaves a valid session, including right
            // after login.
            if (ConnectionServiceImpl.isValidRememberMeCookies()) {
                parent.uploadPendingFiles();
            }
        }

        @Override
        public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {
            // The dialog cannot be cancelled, so the user must pick a button and exactly one of
            // the two messages is sent back to the WebView.
            AlertDialog.Builder builder = new AlertDialog.Builder(parent);

            builder.setMessage(R.string.form_resend_dialog_message)
                    .setTitle(R.string.form_resend_dialog_title)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            resend.sendToTarget();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dontResend.sendToTarget();
                        }
                    });

            builder.create();
            builder.show();
        }

    }
}
