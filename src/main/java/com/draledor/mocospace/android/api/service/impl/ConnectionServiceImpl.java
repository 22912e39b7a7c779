package com.draledor.mocospace.android.api.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.exceptions.ApiRuntimeException;
import com.draledor.mocospace.android.exceptions.ApiServiceException;
import com.draledor.mocospace.android.exceptions.LoginRequiredException;
import com.draledor.mocospace.android.exceptions.NotAuthorizedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class ConnectionServiceImpl {
    public static class RememberMe {
        private final String username;
        private final String password;
        private final int uid;

        /**
         * Private; only initializeWithCookies creates instances.
         */
        private RememberMe(String username, String password, int uid) {
            this.username = username;
            this.password = password;
            this.uid = uid;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public int getUid() {
            return uid;
        }
    }

    public static final int TIME_OUT = 60;
    public static final TimeUnit timeUnit = TimeUnit.SECONDS;

    public static int TEST_SLOWDOWN = 0;

    /**
     * At most two asynchronous jobs run at once; further submissions queue.
     */
    private static final ExecutorService threadPool = Executors.newFixedThreadPool(2);
    private static Cookie sessionId;
    private static final Object sessionIdLock = new Object();
    /**
     * Starts at class load, so a sid set soon after startup counts as fresh.
     */
    private static long timeSinceNonNotificationRequest = System.currentTimeMillis();

    private static final ConnectionServiceImpl instance = new ConnectionServiceImpl();
    /**
     * Each client has its own connection manager and cookie store. Clearing one never touches the
     * other.
     */
    private static DefaultHttpClient sessionBasedClient = createHttpClient();
    private static DefaultHttpClient sessionlessClient = createHttpClient();
    private static Context applicationContext;

    private static final String LOG_TAG = instance.getClass().getSimpleName();
    private static final HashMap<RequestJob, Future<?>> pendingRequestJobs =
            new HashMap<RequestJob, Future<?>>();
    private static final Object pendingRequestJobsLock = new Object();
    private static boolean validRememberMeCookies = false;
    private static final PrioritySemaphore hasWifiConnectionSemaphore =
            new PrioritySemaphore("hasWifiConnectionSemaphore");
    private static final PrioritySemaphore serverTimeSemaphore = new PrioritySemaphore("serverTimeSemaphore");
    private static final PrioritySemaphore sidSemaphore = new PrioritySemaphore("sidSemaphore");
    private static final PrioritySemaphore autoLoginSemaphore = new PrioritySemaphore("autoLoginSemaphore");

    protected final static boolean DEBUG = false;

    /** Session timeout is 13 minutes in milliseconds **/
    private static final int SESSION_TIMEOUT = 780000;

    private static final String STAGE_URL = "http://stage.server.example";

    protected static final String UID_COOKIE_NAME = "uid";
    protected static final String PASSWORD_COOKIE_NAME = "password";
    protected static final String USERNAME_COOKIE_NAME = "name";
    private static final String SID_COOKIE_NAME = "sid";

    /** Stage cookie names -- these will use a stage version for testing purposes **/
    protected static final String STAGE_UID_COOKIE_NAME = "s.uid";
    protected static final String STAGE_PASSWORD_COOKIE_NAME = "s.password";
    protected static final String STAGE_USERNAME_COOKIE_NAME = "s.name";

    /**
     * About 30 seconds based on how many times we're going to poll...
     */
    private static final int MAX_POLLING_ATTEMPTS = 300;
    private static final int WIFI_CONNECTING_POLLING_INTERVAL = 100;

    /** Number of attempts to make a call before we give up **/
    private static final int NUM_TRIES = 3;

    /**
     * Connect timeout in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 20000;

    /**
     * Read timeout in milliseconds
     */
    private static final int READ_TIMEOUT = 30000;

    public static ConnectionServiceImpl getInstance() {
        return instance;
    }

    private ConnectionServiceImpl() {
    }

    /**
     * Use cookies from the cookie preferences (see MocoApplication.getCookiePreferences). If the
     * username or password cookie is missing, an empty list is returned - thus ensuring that we
     * don't try to set up a cookie relationship when there is no remember me cookie set up.
     *
     * @return A list containing the cookies set up in the preferences (will be empty if username
     *         and password cookie not set up or an unexpected error occurs).
     */
    public static List<Cookie> initializeWithOldCookies() {
        try {
            // get the cookie prefs
            SharedPreferences cookiePrefs = MocoApplication.getCookiePreferences();
            // Both the name and password preferences must exist, otherwise nothing is added. The
            // uid preference is never read here.
            if (cookiePrefs != null && cookiePrefs.contains(USERNAME_COOKIE_NAME)
                    && cookiePrefs.contains(PASSWORD_COOKIE_NAME)) {
                // build up response, adding cookies to the cookie-store simultaneously
                List<Cookie> result = new ArrayList<Cookie>(2);
                CookieStore cookieStore = sessionBasedClient.getCookieStore();
                // add username
                Cookie cookie = getBasicCookie(USERNAME_COOKIE_NAME, cookiePrefs);
                cookieStore.addCookie(cookie);
                result.add(cookie);

                // add password
                cookie = getBasicCookie(PASSWORD_COOKIE_NAME, cookiePrefs);
                result.add(cookie);
                cookieStore.addCookie(cookie);
                return result;
            }
        } catch (Exception ex) {
            Log.w(LOG_TAG, "Unexpected error creating remember-me cookies from preferences.  "
                    + "Continuing without setting up cookies.", ex);
        }
        // Returns an immutable empty list on a missing preference, missing keys, or any exception.
        return Collections.emptyList();

    }

    /**
     * Creates a basic cookie (as defined by the given cookieSpec string).
     * Cookie will be a valid cookie ONLY for the host of the configured server,
     * with the exception of username, password, and uid cookies (and their
     * stage variants) which get a broader domain.
     *
     * **Cookie is not added to the cookie store - handled by caller**
     *
     * WARNING: IF THE COOKIE NAME or VALUE contain spaces, they will be
     * trimmed.
     *
     * @param cookieSpec
     *            A cookie string (e.g. name=value)
     * @return Cookie if specified cookieSpec result in a valid cookie. If the
     *         cookie name or cookie value are null or missing (or in the wrong
     *         format), we'll return null.
     */
    private static Cookie createBasicCookie(String cookieSpec) {
        BasicClientCookie result = null;

        // The value is everything after the first "=", so it may itself hold "=", as encoded
        // padding does. For example, "password=YWI=" gives the value "YWI=".
        String[] parts = cookieSpec.split("=", 2);
        if (parts.length == 2 && parts[0] != null && parts[1] != null) {
            // build up the cookie with basic properties
            String cookieName = parts[0].trim();
            String cookieValue = parts[1].trim();
            result = new BasicClientCookie(cookieName, cookieValue);
            result.setPath("/");
            // The expiry is one year from the moment of creation.
            Calendar cal = GregorianCalendar.getInstance();
            cal.add(Calendar.YEAR, 1);
            result.setExpiryDate(cal.getTime());

            // various checks for cookie names and setting the domain
            if (USERNAME_COOKIE_NAME.equals(cookieName)
                    || PASSWORD_COOKIE_NAME.equals(cookieName)
                    || UID_COOKIE_NAME.equals(cookieName)) {
                // domain is the server name without the leading "http://www"
                result.setDomain(getServerName().replaceFirst("http://www", ""));
            } else if (STAGE_USERNAME_COOKIE_NAME.equals(cookieName)
                    || STAGE_PASSWORD_COOKIE_NAME.equals(cookieName)
                    || STAGE_UID_COOKIE_NAME.equals(cookieName)) {
                // domain is the server host prefixed with a dot
                result.setDomain(getServerName().replaceFirst("http://", "."));
            } else {
                // set the domain to be whatever server we pointed to for the request
                try {
                    URL url = new URL(getServerName());
                    result.setDomain(url.getHost());
                } catch (MalformedURLException e) {
                    Log.w(LOG_TAG, "Unexpected error parsing server-name", e);
                }
            }
        }

        return result;

    }

    public static void initialize(MocoApplication newMocoApplication) {
        applicationContext = newMocoApplication.getApplicationContext();
    }

    public static boolean isValidRememberMeCookies() {
        return validRememberMeCookies;
    }

    /**
     * Returns true if the configured server-name is the stage server.
     */
    public static boolean isStage() {
        // This is an exact string match; a server name with a trailing slash is not treated as
        // stage.
        return STAGE_URL.equals(getServerName());
    }

    /**
     * Simple method to verify whether or not the given cookies string has "remember me" (name,
     * password, with values other than "empty"), *and* a uid cookie present
     *
     * @param cookies
     * @return true if name, password and uid are present and name and password are not "empty"
     */
    public static boolean hasRememberMeCookies(String cookies) {
        boolean result = false;

        if (cookies == null) {
            result = false;
        } else {
            // set up state variables
            String[] cookieArray = cookies.split(";");
            boolean hasUsername = false;
            boolean hasPassword = false;
            boolean hasUid = false;

            for (String string : cookieArray) {
                if (string != null) {
                    string = string.trim();
                }

                // look for non-secure and secure names
                if (string.startsWith(USERNAME_COOKIE_NAME)
                        || string.startsWith(STAGE_USERNAME_COOKIE_NAME)) {
                    String userval = getCookieValue(string);

                    // make sure value with be a valid string
                    if (!"empty".equals(userval)) {
                        hasUsername = true;
                    }

                }

                // look for non-secure and secure passwords
                if (string.startsWith(PASSWORD_COOKIE_NAME)
                        || string.startsWith(STAGE_PASSWORD_COOKIE_NAME)) {
                    String passval = getCookieValue(string);

                    // make sure password will be valid
                    if (!"empty".equals(passval)) {
                        hasPassword = true;
                    }
                }

                // look for non-secure and secure uid (only its presence is checked)
                if (string.startsWith(UID_COOKIE_NAME)
                        || string.startsWith(STAGE_UID_COOKIE_NAME)) {
                    // The uid is matched by prefix only, and its value is never read.
                    hasUid = true;
                }
            }

            // if we ended up with valid values for all three of the above, we'll set result to true
            // note: uid cookie isn't important, just present.
            if (hasUsername && hasPassword && hasUid) {
                result = true;
            }

            // A failed check resets the flag set by initializeWithCookies. A successful check
            // leaves it unchanged.
            if (!result) {
                validRememberMeCookies = false;
            }

        }
        return result;
    }

    public static RememberMe initializeWithCookies(String cookies) {
        RememberMe response = null;

        if (cookies != null) {
            String[] cookieArray = cookies.split(";");

            // set up the individual cookies
            String nameCookie = null;
            String passwordCookie = null;
            String uidCookie = null;
            String sidCookie = null;

            for (String string : cookieArray) {
                if (string != null) {
                    string = string.trim();
                }

                // find username cookie (name=somename)
                if (string.startsWith(USERNAME_COOKIE_NAME) || string.startsWith(STAGE_USERNAME_COOKIE_NAME)) {
                    // Matching is by prefix, and a later match overwrites an earlier one, so the
                    // last matching cookie in the string wins.
                    nameCookie = string;
                }

                // find password cookie (password=encryptedpassword)
                if (string.startsWith(PASSWORD_COOKIE_NAME) || string.startsWith(STAGE_PASSWORD_COOKIE_NAME)) {
                    passwordCookie = string;
                }

                // find uid cookie (uid=uid)
                if (string.startsWith(UID_COOKIE_NAME) || string.startsWith(STAGE_UID_COOKIE_NAME)) {
                    uidCookie = string;
                }

                if (string.startsWith(SID_COOKIE_NAME)) {
                    sidCookie = string;
                }
            }

            // get our cookie-store (where we manhandle the cookies)
            CookieStore cookieStore = sessionBasedClient.getCookieStore();

            // verify we were able to set up all the cookies
            if (nameCookie != null && passwordCookie != null && uidCookie != null
                    && sidCookie != null) {
                // generate specific authentication token cookies
                Cookie nameBasicCookie = createBasicCookie(nameCookie);
                Cookie passwordBasicCookie = createBasicCookie(passwordCookie);
                synchronized (sessionIdLock) {
                    // sessionId is replaced before the uid is checked, so it changes even when the
                    // uid does not parse and no cookies are stored.
                    sessionId = createBasicCookie(sidCookie);
                }
                // create uid cookie
                Cookie uidBasicCookie = createBasicCookie(uidCookie);
                String uid = getCookieValue(uidCookie); // need uid number value
                // to return in the
                // response

                try {
                    // try to set up the response uid
                    if (uid != null) {
                        // A RememberMe is returned, and cookies are stored, only when all four of
                        // name, password, uid and sid are present and the uid parses as an int.
                        // For example, "name=bob; password=xyz; uid=42; sid=abc" gives
                        // RememberMe("bob", "xyz", 42).
                        response = new RememberMe(nameBasicCookie.getValue(), passwordBasicCookie
                                .getValue(), Integer.parseInt(uid));

                        // if we got here, its a valid uid string -- add all the cookies
                        cookieStore.addCookie(nameBasicCookie);
                        cookieStore.addCookie(passwordBasicCookie);
                        cookieStore.addCookie(uidBasicCookie);
                        cookieStore.addCookie(sessionId);
                        // This is the only place that sets validRememberMeCookies to true.
                        // hasRememberMeCookies can only reset it to false.
                        validRememberMeCookies = true;

                    } else {
                        // error condition
                        Log.e(LOG_TAG,
                                "UID value of cookie was null - not setting remember-me cookies");
                    }
                } catch (NumberFormatException e) {
                    // log that cookies are not set because the uid is not a number
                    Log.e(LOG_TAG,
                            "Unexpected UID value found in cookie - not setting remember-me cookies: "
                                    + uid);
                }
            }
        }
        return response;

    }

    public static void clearCookies() {
        DefaultHttpClient httpClient = sessionBasedClient;
        CookieStore cookieStore = httpClient.getCookieStore();
        cookieStore.clear();
    }

    private static String getCookieValue(String singleCookieString) {
        String[] parts = singleCookieString.split("=", 2);
        if (parts.length == 2) {
            return parts[1];
        }
        return null;
    }

    /**
     * Retrieves a basic cookie containing the property values from the properties stored under the
     * given key in the provided SharedPreferences instance.
     *
     * @param key
     * @param cookiePrefs
     * @return The given cookie object containing the information from cookiePrefs; its value and
     *         domain are null if no preference information is stored for them.
     */
    private static Cookie getBasicCookie(String key, SharedPreferences cookiePrefs) {
        // Reads three preferences for one key. For "name" these are "name", "name_EXPIRE" (epoch
        // milliseconds) and "name_DOMAIN". Without "_EXPIRE" the cookie has no expiry date.
        BasicClientCookie result = new BasicClientCookie(key, cookiePrefs.getString(key, null));

        // check to see if there is an expiry date and if there is, apply it to the cookie
        if (cookiePrefs.contains(key + "_EXPIRE")) {
            result.setExpiryDate(new Date(cookiePrefs.getLong(key + "_EXPIRE", 0)));
        }

        // set the path to default
        result.setPath("/");

        // look for whether we have a cookie domain stored
        result.setDomain(cookiePrefs.getString(key + "_DOMAIN", null));

        return result;
    }

    static Context getApplicationContext() {
        return applicationContext;
    }

    @Deprecated
    public static Cookie getSID() {
        synchronized (sessionIdLock) {
            return sessionId;
        }
    }

    /**
     *  Returns true if there is no session or there is a session but its expired.
     */
    public static boolean isSessionExpired() {
        synchronized (sessionIdLock) {
            // The session counts as expired if there is no sid, or if more than SESSION_TIMEOUT
            // (780000 ms = 13 × 60 × 1000) has passed since the last request not from a
            // notification.
            return sessionId == null ||
                    System.currentTimeMillis() - timeSinceNonNotificationRequest > SESSION_TIMEOUT;
        }
    }

    public static String getServerName() {
        return MocoApplication.getMetaDataString("com.draledor.mocospace.android.Server");
    }

    public static Uri getServerUri() {
        return Uri.parse(getServerName());
    }

    public static String getQualifiedURL(String partialURL) {
        // Concatenates with no separator. "/servlet/x" gives the server name directly followed by
        // "/servlet/x".
        return String.format("%s%s", getServerName(), partialURL);
    }

    @Deprecated
    protected static void setChatRoomId(int roomId, boolean nearMe) {
    }

    @Deprecated
    protected static void unsetChatRoomId() {
    }

    /*
     * Create a thread safe connection manager for use with the HttpClient
     */
    private static DefaultHttpClient createHttpClient() {

        // Set HTTP parameters
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
        // With stale checking off, a pooled connection that has gone dead surfaces as an error on
        // execute instead of being checked first.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);// should decrease latency
        // Read timeout 30 s and connect timeout 20 s apply to each of the NUM_TRIES attempts.
        HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT); // read timeout
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT); // connect timeout
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // Register the HTTP and HTTPS Protocols. For HTTPS, use the default SSL factory with the
        // browser compatible hostname verifier (allows wildcard matches).
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        registry.register(new Scheme("https", sslSocketFactory, 443));

        // Create a new connection manager using the HTTP parameters and the registry
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);

        return new DefaultHttpClient(manager, params);
    }

    protected static <T> T makeServiceSyncRequest(final RequestJob requestJob) throws Exception {
        return ConnectionServiceImpl.<T>getCallable(requestJob).call();
    }

    /**
     * Execute a request job in the services thread pool.
     *
     * @param requestJob
     *            the job to execute
     * @return the future of the job, or of the already running equal job
     */
    protected static <T> Future<T> makeServiceRequest(final RequestJob requestJob) {
        synchronized (pendingRequestJobsLock) {

            // An equal RequestJob already in the map reuses that job's future instead of starting
            // a second request. This depends on RequestJob's equals and hashCode.
            @SuppressWarnings("unchecked")
            Future<T> runningTask = (Future<T>) pendingRequestJobs.get(requestJob);

            // if there is not already a job running execute one
            if (runningTask == null) {

                // The job removes itself from pendingRequestJobs in its finally block, under this
                // same lock. The removal therefore waits until the put below has finished, so a
                // fast job cannot leave a stale entry.
                runningTask = threadPool.submit(getCallable(requestJob));
                // add the running job to the list of running jobs
                pendingRequestJobs.put(requestJob, runningTask);
            } else {
                Log.w(LOG_TAG, "Attempted to execute already running requestJob: " + requestJob);
            }

            return runningTask;
        }
    }

    private static <T> Callable<T> getCallable(final RequestJob requestJob) {
        return new Callable<T>() {
            @SuppressWarnings("unchecked")
            @Override
            public T call() throws Exception {
                // set the thread name for debugging the traces
                Thread.currentThread().setName(requestJob.toString());
                try {
                    // Thread.interrupted() reads and clears the flag. These checks between stages
                    // let cancel(true) from clearRequestJobs or the cancel loops stop a job before
                    // its next step.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    hasWifiConnection(requestJob);
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    // store the server time in sharePref if does not exist
                    if(!"/servlet/api/commonProps/getServerTime.do".equals(
                    		requestJob.getPath()))
                    {
	                    SharedPreferences sp = MocoApplication.getApplicationSharedPreferences();
	                    if(!sp.contains("serverTimeDelta"))
	                    {
		                    Log.d(LOG_TAG, "fetching server time " + requestJob);
		                    try {
		                            // Delta is server time minus local time. For example, a server
		                            // clock of 1,000,500 ms against a local 1,000,000 ms stores
		                            // 500. If this fails, the request goes on without a delta, and
		                            // the next job tries again because the key is still absent.
		                            long delta = CommonPropsServiceImpl.getInstance()
		                                    .getServerTime().get(TIME_OUT, timeUnit) - System.currentTimeMillis();
		                            SharedPreferences.Editor prefEditor = sp.edit();
		                            prefEditor.putLong("serverTimeDelta", delta);
		                            prefEditor.commit();
		                    } catch(Exception e)
		                    {
			                    Log.w(LOG_TAG, "Unexpected error retrieving server time", e);
		                    }
	                    }
                    }
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    // if isSessionExpired() && isFromNotification() interrupt and clear jobs
                    if (requestJob.requiresSession()) {
                        // With an expired session and a request that is not from a notification,
                        // this permit is kept for the whole request and only released in the
                        // finally block. Other session-bound jobs wait here until this one has
                        // run. When the session is still valid it is released at once.
                        sidSemaphore.acquire(requestJob.isFromNotification());
                        // make sure no one updated the sessionId since we waited
                        if(isSessionExpired()) {
                            // a notification request can't establish a session: cancel all the
                            // other pending notification requestJobs that need one
                            if(requestJob.isFromNotification()) {
		                        // A notification request cannot start a session. Every other
		                        // pending notification job that needs one is cancelled, but this
		                        // job is skipped; its own map entry is removed in the finally
		                        // block.
		                        synchronized (pendingRequestJobsLock) {
		                            // track the list of jobs that have been cancelled
		                            HashSet<RequestJob> itemsToRemove = new HashSet<RequestJob>();
		                            // first cancel all the currently outstanding requestJobs
		                            for(Map.Entry<RequestJob, Future<?>> requestJobEntry : pendingRequestJobs.entrySet()) {
		                                if(requestJobEntry.getKey().isFromNotification() && requestJobEntry.getKey().requiresSession() &&
		                                        !requestJob.equals(requestJobEntry.getKey())) {
		                                    requestJobEntry.getValue().cancel(true);
		                                    itemsToRemove.add(requestJobEntry.getKey());
		                                }
		                            }
		                            // we do this to avoid a concurrent modification of requestJobs iterator (iterating around canceling jobs)
		                            for (RequestJob currRequestJob : itemsToRemove) {
		                                pendingRequestJobs.remove(currRequestJob);
		                            }
		                        }
		                        throw new InterruptedException("Session does not exist");
                            }
                        } else {
                            sidSemaphore.release();
                        }
                    }
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    // attempt to use the cookies in the store; if the server reports that login
                    // is required the request is retried in makeConnection
                    if (requestJob.requiresLogin()) {
                        try {
                            verifyLoggedIn(requestJob);
                        } catch (final LoginRequiredException e) {
                            Log.w(LOG_TAG, "verify Logged in triggered login required", e);
                            // an interrupted thread doesn't clear the other jobs
                            if (!Thread.interrupted()) {
                                // clear requestJobs
                                clearRequestJobs();
                            }
                            // The caller sees an IOException, not the LoginRequiredException.
                            throw new IOException();
                        }
                    }
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    String response = makeConnection(requestJob, true);
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    // Only requests not from a notification push the session-expiry clock forward.
                    // Notification traffic alone lets the session lapse after SESSION_TIMEOUT.
                    if (!requestJob.isFromNotification()) {
                        refreshLastTimeSinceNonNotificationRequest();
                    }
                    return (T) JsonSerializableFactory.deserializeJSONResponse(
                            requestJob.getReturnType(), requestJob.isResultIsCollection(), response);
                } finally {
                    // remove the job from the list of running jobs
                    synchronized (pendingRequestJobsLock) {
                        pendingRequestJobs.remove(requestJob);
                    }
                    // release the semaphores in case they are still held
                    serverTimeSemaphore.release();
                    sidSemaphore.release();
                    autoLoginSemaphore.release();
                    Thread.currentThread().setName("FINISHED " + requestJob.toString());
                }
            }
        };
    }

    public static void clearRequestJobs() {
        // get lock and clear jobs
        synchronized (pendingRequestJobsLock) {
            // cancel all requestJobs
            for (Iterator<Map.Entry<RequestJob, Future<?>>> it = pendingRequestJobs.entrySet()
                    .iterator(); it.hasNext();) {
                Map.Entry<RequestJob, Future<?>> requestJobEntry = it.next();
                if (requestJobEntry != null && requestJobEntry.getValue() != null) {
                    requestJobEntry.getValue().cancel(true);
                }
                // The iterator's remove is used, so entries can be removed during the loop. Any
                // entry for the calling job's own future is cancelled too.
                it.remove();
            }
        }
    }

    public static void verifyLoggedIn(RequestJob requestJob) throws LoginRequiredException,
            InterruptedException, IOException, TimeoutException {

        autoLoginSemaphore.acquire(requestJob.isFromNotification());
        try {
            // If forceLogin is set or no user is logged in, requests from a notification give up
            // at once. Other requests go on only when both stored credentials exist.
            if (requestJob.isForceLogin() || !MocoApplication.isLoggedIn()) {
                if (requestJob.isFromNotification()) {
                    throw new InterruptedException();
                }
                SharedPreferences sp = MocoApplication.getApplicationSharedPreferences();
                String un = sp.getString("username", null);
                String pw = sp.getString("password", null);
                if (un == null || pw == null) {
                    synchronized (pendingRequestJobsLock) {
                        // track the list of jobs that have been cancelled
                        HashSet<RequestJob> itemsToRemove = new HashSet<RequestJob>();
                        for (Map.Entry<RequestJob, Future<?>> entry : pendingRequestJobs.entrySet()) {
                            // Every other login-requiring job is cancelled, but this one is not.
                            // The caller handles the exception thrown below.
                            if (entry.getKey().requiresLogin() && !entry.getKey().equals(requestJob)) {
                                Log.i(LOG_TAG, "Cancelling requestJob " + entry.getKey()
                                        + " due to LoginRequiredException");
                                entry.getValue().cancel(true);
                                itemsToRemove.add(entry.getKey());
                            }
                        }
                        // we do this to avoid a concurrent modification of requestJobs iterator
                        // (iterating around canceling jobs)
                        for (RequestJob currRequestJob : itemsToRemove) {
                            pendingRequestJobs.remove(currRequestJob);
                        }
                    }
                    throw new LoginRequiredException("Username or password not set");
                }
            }
        } finally {
            autoLoginSemaphore.release();
        }
    }

    protected static boolean hasWifiConnection(RequestJob requestJob) throws IOException,
            InterruptedException, TimeoutException {

        boolean hasConnection = true;
        // applicationContext is null until initialize() has run, so that call must come before any
        // request job.
        ConnectivityManager cm =
                (ConnectivityManager) applicationContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a ConnectivityManager no check is made and true is returned.
        if (cm != null) {
            hasWifiConnectionSemaphore.acquire(requestJob.isFromNotification());
            try {
                int numWifiCheckAttempts = 0;
                while (true) {
                    // This never becomes false, so the method returns true whenever it returns. A
                    // missing network is reported by an IOException instead.
                    hasConnection = true;
                    try {
                        // Checks the active network of any type, not only Wi-Fi.
                        NetworkInfo ni = cm.getActiveNetworkInfo();
                        if (ni == null) {
                            throw new IOException("No internet connection found!");
                        }

                        switch (ni.getState()) {
                        case CONNECTED:
                            hasConnection = true;
                            // break out if connected
                            break;
                        case CONNECTING:
                            // continue if connecting
                            if (numWifiCheckAttempts < MAX_POLLING_ATTEMPTS) {
                                try {
                                    numWifiCheckAttempts++;
                                    Thread.sleep(WIFI_CONNECTING_POLLING_INTERVAL);
                                } catch (final InterruptedException e) {
                                    e.printStackTrace();
                                    // a cancelled job stops here instead of going on to its request
                                    throw e;
                                }
                                continue;
                            }
                        default:
                            throw new IOException("No internet connection found!");
                        }
                    } catch (final SecurityException e) {
                        // we don't have the access level to get status info so we stay optimistic
                    }
                    break;
                }
            } finally {
                hasWifiConnectionSemaphore.release();
            }
        }
        return hasConnection;
    }

    private static String makeConnection(RequestJob requestJob, boolean allowRetry)
            throws ApiRuntimeException, IOException, InterruptedException, TimeoutException {

        if (TEST_SLOWDOWN > 0) {
            // Sleeps TEST_SLOWDOWN milliseconds before every attempt, including the nested
            // re-execution.
            Thread.sleep(TEST_SLOWDOWN);
        }

        boolean reExecuteRequest = false;
        HttpUriRequest httpUriRequest = requestJob.generateHttpUriRequest();
        HttpEntity entity = null;

        // variable to store the response content
        String response = null;

        // the response of the last attempt
        HttpResponse httpResponse = null;

        // Requests that need a session use sessionBasedClient, whose cookie store holds the
        // remember-me and sid cookies.
        HttpClient client = requestJob.requiresSession() ? sessionBasedClient : sessionlessClient;
        // Only SocketTimeoutException is retried, up to NUM_TRIES (3) times with the same request
        // object. Any other IOException leaves on the first try.
        for (int i = 0; i < NUM_TRIES; i++) {
            // execute the call
            try {
                httpResponse = client.execute(httpUriRequest);
                // break out of the loop if the response was successful otherwise loop again
                break;
            } catch (SocketTimeoutException e) {
                Log.w(LOG_TAG, "Request timed out unexpectedly on try #" + i);
                if (i == NUM_TRIES - 1) {
                    // give up after the last try
                    throw e;
                }
                // otherwise continue
            }
        }

        entity = httpResponse.getEntity();
        try {
            if (entity == null) {
                response = null;
            } else {
                response = convertStreamToString(entity.getContent());
            }
            switch (httpResponse.getStatusLine().getStatusCode()) {
            // Success
            case 200:
                break;

            // File not found
            case 404:
                if (response.startsWith("No service matches path:")) {
                    Log.e(LOG_TAG, "not found response, url: " + requestJob.toString()
                            + " response: " + response);
                    throw new ApiRuntimeException("Address not found!");
                }
            default:
                Log.e(LOG_TAG, "Error response status code: "
                        + httpResponse.getStatusLine().getStatusCode() + ", response: " + response
                        + ", requestJob: " + requestJob);
                ApiRuntimeException apiServiceException =
                        (ApiRuntimeException) parseForException(response);
                // on an initial request that failed because login is required or the user is
                // unauthorized, reset the login state and re-execute once
                if (allowRetry && !requestJob.isFromNotification()
                        && !"/servlet/api/profile/logout.do".equals(requestJob.getPath())
                        && (apiServiceException instanceof LoginRequiredException
                        || isUnauthorizedUser(apiServiceException))) {
                    Log.i(LOG_TAG,
                            "Unexpected login required exception from server, clearing state and re-executing: "
                                    + requestJob, apiServiceException);

                    // get the login lock to make sure that we only change the logout state once
                    try {
                        autoLoginSemaphore.acquire(requestJob.isFromNotification());
                        if (isUnauthorizedUser(apiServiceException)) {
                            MocoApplication.updateLoggedInUser(null);
                            MocoApplication.clearUserState();
                        }
                        // we can't trust that the sessionLogin state is true, we must force a
                        // reauthentication on reexecution
                        requestJob.setForceLogin(true);
                        // we want to invalidate the session so that it will be acquired below
                        synchronized (sessionIdLock) {
                            timeSinceNonNotificationRequest -= SESSION_TIMEOUT;
                        }
                    } finally {
                        autoLoginSemaphore.release();
                    }

                    // attempt to re-authenticate before re-executing the request
                    reExecuteRequest = true;
                } else if (allowRetry && !requestJob.isFromNotification()
                        && apiServiceException instanceof NotAuthorizedException
                        && apiServiceException.getMessage() != null
                        && apiServiceException.getMessage().startsWith("Timestamp not within range of")) {
                    Log.e(LOG_TAG, "timestamp error encountered, reset timestamp share pref and re-execute "
                            + requestJob, apiServiceException);
                    // reset the timestamp and re-execute
                    SharedPreferences sp = MocoApplication.getApplicationSharedPreferences();
                    SharedPreferences.Editor editor = sp.edit();
                    // Removing the stored delta makes the next job that runs through getCallable
                    // fetch the server time again.
                    editor.remove("serverTimeDelta");
                    editor.commit();
                    reExecuteRequest = true;
                } else {
                    throw apiServiceException;
                }
                break;
            }

            // The set-cookie check runs only when no re-execution is pending. A retried request
            // does it in its nested call.
            if (!allowRetry || !reExecuteRequest) {
                Header[] cookies = httpResponse.getHeaders("set-cookie");
                // only for requests without a session
                if (!requestJob.requiresSession() && (cookies != null && cookies.length > 0)) {
                    // debugging info
                    String headerString = "";
                    for (Header header : cookies) {
                        headerString += header.getName() + ": " + header.getValue() + ", ";
                    }

                    // for any anonymous request that returns a cookie we want clear the cookie
                    // store so that the session is not maintained for the anonymous user
                    // TODO fix this so that on the login page the cookie state is immediately
                    // TODO updated to be associated with the logged in user
                    // TODO even if the initial requests where anonymous
                    sessionlessClient.getCookieStore().clear();
                }
            }
        } finally {
            if (entity != null) {
                // Consuming the entity returns the pooled connection to the
                // ThreadSafeClientConnManager. This runs even when the status handling throws.
                entity.consumeContent();
            }
        }

        /*
         * if we terminated early and are allowed to re-execute this request, then do so now
         */
        if (allowRetry && reExecuteRequest) {
            if (requestJob.requiresLogin()) {
                verifyLoggedIn(requestJob);
            }
            // allowRetry is false here, so one request is re-executed at most once.
            response = makeConnection(requestJob, false);
        }
        return response;
    }

    private static boolean isUnauthorizedUser(ApiRuntimeException apiServiceException) {
        // Only a NotAuthorizedException whose message starts with this prefix counts. It leads to
        // the logged-in user and user state being cleared before the retry.
        return apiServiceException instanceof NotAuthorizedException
                && (apiServiceException.getMessage() != null && apiServiceException.getMessage()
                        .startsWith("Invalid userId (value given:"));
    }

    /**
     * Attempts to create an exception by turning the json string into a JSONObject and get an
     * exception object out of it; the misspelled name "ConverationNotFoundException" is replaced
     * by "ConversationNotFoundException" first
     */
    private static Object parseForException(String response) throws ApiRuntimeException {
        Object exception;
        try {
            String fixedResponse = response.replaceAll("ConverationNotFoundException",
                    "ConversationNotFoundException");
            Class<?> typeClass;
            JSONObject jsonResponse = new JSONObject(fixedResponse);
            Iterator<?> typeKeys = jsonResponse.keys();
            // The first key returned by keys() is taken as the simple class name in the exceptions
            // package. For example, {"LoginRequiredException": {...}} builds a
            // LoginRequiredException. The whole object is passed to the constructor, not the inner
            // value.
            String resultClassName = (String) typeKeys.next();

            // fetch the class for the given result type
            typeClass = Class.forName("com.draledor.mocospace.android.exceptions." + resultClassName);

            // get the JSONObject constructor and create the exception from the response
            Constructor<?> jsonConstructor = typeClass.getConstructor(JSONObject.class);
            Object classInstance = jsonConstructor.newInstance(jsonResponse);
            exception = typeClass.cast(classInstance);

        } catch (Exception e) {
            // Any failure lands here: a null response, text that is not JSON, an empty object, an
            // unknown class name, or a class without a JSONObject constructor.
            exception = new ApiServiceException("Unidentified exception: " + e.getMessage()
                    + ", response: " + response);
        }

        return exception;

    }

    protected static String convertStreamToString(InputStream inputStream) throws IOException {
        if (inputStream != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 4];
            int n = 0;

            // Reads in 4 KB chunks until end of stream and decodes the bytes once at the end, so a
            // character split between chunks stays whole. A null stream gives an empty string, not
            // null.
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString();
        } else {
            return "";
        }

    }

    public static void refreshLastTimeSinceNonNotificationRequest() {
        synchronized (sessionIdLock) {
            timeSinceNonNotificationRequest = System.currentTimeMillis();
        }
    }
}
