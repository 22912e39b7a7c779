/*
 * Serves typed lookups of server-supplied settings that are cached in MocoApplication's
 * common-props SharedPreferences. Each getter runs on MocoApplication.execute. It first calls
 * refreshCommonProps, then reads the string stored under the key and parses it, returning the
 * default when the key is missing or cannot be parsed. refreshCommonProps fetches the whole
 * property set, writes every entry as a string and stamps the refresh time. The NoWait variants
 * cap the wait at 500 ms. getServerTime is a separate request that needs no session.
 */
package com.draledor.mocospace.android.api.service.impl;

import android.content.SharedPreferences;
import android.util.Log;

import com.draledor.mocospace.android.api.service.CommonPropsService;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.Properties;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CommonPropsServiceImpl implements CommonPropsService {
	protected static final String SERVER_TIME_URL = "/servlet/api/commonProps/getServerTime.do";

	private static final String LOG_TAG = CommonPropsServiceImpl.class.getSimpleName();
	public static final String SYSTEM_MSG_PREF_KEY = "system.msg.text";
	public static final String APP_VERSION_PROP_KEY = "app.current.version";
	public static final String SYSTEM_MSG_COMMON_PROP_KEY = "system.message";
	public static final String API_MINIMUM_COMMON_PROP_KEY = "api.min.version";

	/**
	 * 4 × 60 × 60 × 1000 = 14,400,000 ms, that is four hours between background refreshes.
	 */
	private static final int COMMON_PROPS_REFRESH_MS = 4 * 60 * 60 * 1000;

	private static final CommonPropsServiceImpl instance = new CommonPropsServiceImpl();

	public static CommonPropsServiceImpl getInstance() {
		return instance;
	}

	private CommonPropsServiceImpl() {
	}

	@Override
	public Future<Long> getServerTime() throws IOException, InterruptedException {
		RequestJob requestJob = new RequestJob(SERVER_TIME_URL, Long.class);
		requestJob.setRequiresSession(false);
		return ConnectionServiceImpl.makeServiceRequest(requestJob);
	}

	@Override
	public Future<Boolean> getBoolean(final String key, final boolean defaultValue)
			throws IOException, InterruptedException {

		return MocoApplication.execute(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				CommonPropsServiceImpl.refreshCommonProps();

				// The default is stored as its string form, so a missing key round-trips back to
				// it: false becomes "false", which parses to false.
				String boolString = MocoApplication.getCommonPropsSharedPreferences().getString(key,
						Boolean.toString(defaultValue));
				try {
					// parseBoolean maps any text other than "true", ignoring case, to false, so a
					// stored "yes" yields false rather than the default.
					return Boolean.parseBoolean(boolString);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error parsing boolean: " + boolString, e);
					return defaultValue;
				}
			}
		});

	}

	@Override
	public Future<Integer> getInt(final String key, final int defaultValue) throws IOException,
	InterruptedException {

		return MocoApplication.execute(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				CommonPropsServiceImpl.refreshCommonProps();

				String doubleString = MocoApplication.getCommonPropsSharedPreferences().getString(key,
						Integer.toString(defaultValue));
				try {
					// A stored value such as "12.5" fails parseInt; it is logged and the default
					// is returned.
					return Integer.parseInt(doubleString);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error parsing integer: " + doubleString, e);
					return defaultValue;
				}
			}
		});
	}

	public int getIntNoWait(String key, int defaultValue) {

		try {
			// Waits at most 500 ms. On a timeout or any other failure the parameter is never
			// reassigned, so the caller's default comes back. A timed-out get does not cancel the
			// task, which still runs on.
			defaultValue = getInstance().getInt(key, defaultValue).get(500, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			// ignore
		}
		return defaultValue;
	}

	public boolean getBoolNoWait(String key, boolean defaultValue) {

		try {
			defaultValue = getInstance().getBoolean(key, defaultValue).get(500, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			// ignore
		}
		return defaultValue;
	}

	@Override
	public Future<String> getString(final String key, final String defaultValue) throws IOException,
	InterruptedException {

		return MocoApplication.execute(new Callable<String>() {

			@Override
			public String call() throws Exception {
				CommonPropsServiceImpl.refreshCommonProps();
				// Returned as stored, with no parsing; the default is used only when the key is
				// absent.
				return MocoApplication.getCommonPropsSharedPreferences().getString(key, defaultValue);
			}
		});
	}

	@Override
	public Future<Double> getDouble(final String key, final double defaultValue)
			throws IOException, InterruptedException {

		return MocoApplication.execute(new Callable<Double>() {

			@Override
			public Double call() throws Exception {
				CommonPropsServiceImpl.refreshCommonProps();

				String doubleString = MocoApplication.getCommonPropsSharedPreferences().getString(key,
						Double.toString(defaultValue));
				try {
					return Double.parseDouble(doubleString);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error parsing double: " + doubleString, e);
					return defaultValue;
				}
			}
		});
	}

	@SuppressWarnings("rawtypes")
	private static void refreshCommonProps() throws InterruptedException, IOException {
		// Holds the wall-clock milliseconds of the last successful refresh, or 0 when none has
		// succeeded yet.
		long timeSinceRefresh = MocoApplication.getCommonPropsSharedPreferences().getLong(
				"timeSinceCommonPropRefresh", 0L);
		Future refreshFuture = null;

		Runnable refreshRunnable = new Runnable() {
			@Override
			public void run() {
				RequestJob requestJob = new RequestJob(
						"/servlet/api/commonProps/getCommonProps.do", Properties.class);
				requestJob.setRequiresSession(false);
				requestJob.setRequiresLogin(false);
				requestJob.setFromNotification(true);
				try {
					Properties commonProps = (Properties) ConnectionServiceImpl.makeServiceRequest(
							requestJob).get(ConnectionServiceImpl.TIME_OUT, ConnectionServiceImpl.timeUnit);

					SharedPreferences.Editor editor = MocoApplication.getCommonPropsSharedPreferences().edit();
					// Every key and value is cast to String. A non-String entry throws
					// ClassCastException before commit, so nothing from that fetch is saved and
					// the generic catch reports it.
					for (Map.Entry<Object, Object> entry : commonProps.entrySet()) {
						editor.putString((String) entry.getKey(), (String) entry.getValue());
					}
					// The timestamp is written only on this success path. If the first fetch
					// fails, the value stays 0 and the next getter blocks on a refresh again.
					editor.putLong("timeSinceCommonPropRefresh", System.currentTimeMillis());
					editor.commit();

				} catch (ExecutionException e) {
					// IOException causes are not reported, and timeouts and interrupts are dropped
					// without logging.
					if (!(e.getCause() instanceof IOException)) {
						ExceptionReportingServiceImpl.getInstance().reportError(
								"Error fetching commonprops", e.getCause());
					}
				} catch (TimeoutException e) {
				} catch (InterruptedException e) {
				} catch (Exception e) {
					ExceptionReportingServiceImpl.getInstance().reportError(
							"Error fetching commonprops", e);
				}
			}
		};
		// First fetch blocks until done; later stale fetches run in the background
		if (timeSinceRefresh == 0) {
			refreshFuture = MocoApplication.execute(refreshRunnable);
		} else if (System.currentTimeMillis() - timeSinceRefresh > COMMON_PROPS_REFRESH_MS) {
			MocoApplication.execute(refreshRunnable);
		}
		if (refreshFuture != null) {
			try {
				// This wait has no timeout of its own, but the fetch inside is capped at TIME_OUT units
				// of ConnectionServiceImpl.timeUnit.
				refreshFuture.get();
			} catch (ExecutionException e) {
				// Reports a failure of the blocking first fetch; the getter then goes on to read
				// whatever is stored, usually its default.
				ExceptionReportingServiceImpl.getInstance().reportError(
						"Error fetching commonprops", e);
			}
		}
	}

}
