/*
 * Hosts the app's single WebView screen: it picks the server path to load for each incoming
 * intent, shows a splash image until dismissSplash fades it out, and routes menu, back-key and
 * dialog actions. onCreate builds the views and the bridge, then passes the launching intent to
 * handleIntent. onNewIntent and onResume call handleIntent again, and loadedUrlInNewIntent stops
 * onResume from reloading a page that a new intent has just started. Shared images wait in
 * pendingFileUploads until uploadPendingFiles drains them, and handleIntent first sends a
 * logged-out user to the login page. onPause destroys the WebView only when the activity is
 * finishing; otherwise it pauses WebView timers, which onResume restarts.
 */
package com.draledor.mocospace.android.presentation.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.api.service.impl.ConnectionServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.presentation.MocoActivity;
import com.tapjoy.TapjoyConnect;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.LinkedList;

public class MainWebView extends MocoActivity implements AdWhirlLayout.AdWhirlInterface {
	private final static String LOG_TAG = MainWebView.class.getSimpleName();

	/**
	 * Static flag, true between onResume and onPause, so it can be read without an instance of
	 * this activity.
	 */
	public static boolean SHOWING = false; 

	/**
	 * Server-relative paths; every load passes them through ConnectionServiceImpl.getQualifiedURL.
	 * IM_PATH takes a numeric uid, and NEW_IM_PATH takes a URL-encoded name followed by a uid.
	 */
	public final static String LOGIN_PATH = "/wap2/login.jsp";
	public final static String LANDING_PAGE = "/wap2/native/index.jsp";
	public final static String INBOX_PATH = "/wap2/offline/offline-inbox.jsp";
	public final static String FIND_FRIENDS_PATH = "/wap2/profile-browse.jsp";
	public final static String IM_PATH = "/wap2/online/online-view.jsp?uid=%d";
	public final static String NEW_IM_PATH = "/wap2/online/online-view.jsp?imdestname=%s&imdestid=%d";

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog; they must stay distinct
     * from each other.
     */
    public final static int CRASH_DIALOG = 8;
	private final static int QUIT_DIALOG = 500;
	private final static int ERROR_DIALOG = 501;
	private final static int APP_UPDATE_DIALOG = 502;
	private final static int SOURCE_DIALOG = 503;

	/**
	 * Request code checked in onActivityResult; any non-cancelled result with this code starts an
	 * upload of the returned Uri.
	 */
	final static int FROM_CAMERA_RESULT = 0;
	
	/**
	 * Marks a cleared WebView. destroyWebView loads it, and onResume, onNewIntent, handleIntent
	 * and onKeyDown test for it.
	 */
	final static String BLANK_PLACEHOLDER = "about:blank";
	
	private NativeToWebBridge bridge;

	private Handler handler;
	
	/**
	 * Shared-image intents waiting for upload; every access that changes it synchronizes on the
	 * list itself.
	 */
	private LinkedList<Intent> pendingFileUploads = new LinkedList<Intent>();

	/**
	 * Set by showUpgradeDialog just before APP_UPDATE_DIALOG opens; read by that dialog's update
	 * button.
	 */
	private String upgradeUri = null;
	
	private DestroyWebview destroyer = null;
	
	/**
	 * Set by onNewIntent while the first page is still blank; onResume reads it, skips its own
	 * handleIntent call, then clears it.
	 */
	private boolean loadedUrlInNewIntent = false;

	private Animation splashDisappear = null;
	private ImageView splashImage = null;
	
	@Override
	/** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    handler = new Handler();
	    TapjoyConnect.getTapjoyConnectInstance(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Requires an explicit call before setContentView
		setContentView(R.layout.main_web_view);

		View.OnClickListener returnListener = new View.OnClickListener() {
			public void onClick(View v) {
                returnToHome();
			}
		}; 
		TextView returnMessage = (TextView) findViewById(R.id.return_text);
		returnMessage.setOnClickListener(returnListener);   
		ImageButton returnButton = (ImageButton) findViewById(R.id.webview_close_button);
		returnButton.setOnClickListener(returnListener);
        WebView webView = getWebView();
		// pauseTimers in onPause applies to every WebView in the process, so timers may still be
		// paused from an earlier instance.
		webView.resumeTimers();
        webView.setVerticalScrollbarOverlay(true);
        // Looked up by reflection since the method is not available on every platform version
        try {
            Method setScrollbarFadingEnabled = WebView.class.getMethod("setScrollbarFadingEnabled", boolean.class);
            setScrollbarFadingEnabled.invoke(webView, true);
        } catch (Exception e) {}
		// The bridge must exist before handleIntent runs at the end of onCreate, which calls
		// bridge.setCheckMessages.
		bridge = new NativeToWebBridge(this, webView);

        displaySplash();

        splashImage = (ImageView) findViewById(R.id.splashImage);
        splashDisappear = AnimationUtils.loadAnimation(this, R.anim.smooth_disappear);
        // Hiding the image when the fade ends keeps it from covering the WebView once the
        // animation stops drawing it.
        splashDisappear.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if (splashImage != null) {
                    splashImage.setVisibility(View.GONE);
                }
            }

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationStart(Animation animation) {}
        });

		handleIntent(getIntent());
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reloads the splash drawable so the resource matching the new configuration is shown.
        if (splashImage != null) {
            splashImage.setImageDrawable(getResources().getDrawable(R.drawable.splash));
            splashImage.invalidate();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each queued ACTION_SEND intent carries its image Uri in EXTRA_STREAM; one FileUploadRunner
     * per intent is handed to MocoApplication.execute. The list is cleared inside the same lock,
     * so an intent added by handleIntent waits until the clear is done and is neither dropped nor
     * uploaded twice.
     */
    void uploadPendingFiles() {
		synchronized(pendingFileUploads) {
			for (Intent intent : pendingFileUploads) {
				Uri fileUri = (Uri)intent.getExtras().get(Intent.EXTRA_STREAM);
				MocoApplication.execute(new MocoApplication.FileUploadRunner(MainWebView.this, fileUri, true));
			}
			pendingFileUploads.clear();
		}
	}	

	void displayAd() {
		ViewGroup adWhirlAnchorLayout = (ViewGroup) findViewById(R.id.adWhirlAd);
		if (adWhirlAnchorLayout != null) {
			boolean adsVisibility = false;
			if (isAllAdsEnabled() && bridge != null && !bridge.shouldDisableAds()) {
				// The ad layout is added only when the container is empty or holds just its
				// ViewStub, so repeated calls reuse one ad view.
				if (adWhirlAnchorLayout.getChildCount() == 0 || adWhirlAnchorLayout.getChildAt(0) instanceof ViewStub) {
					AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, MocoApplication.getAdWhirlKey());
					LinearLayout.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					adWhirlLayout.setLayoutParams(adLayoutParams);
					adWhirlLayout.setGravity(Gravity.BOTTOM); 
					adWhirlAnchorLayout.addView(adWhirlLayout, 0, adLayoutParams);
					adWhirlLayout.setAdWhirlInterface(this);
				}
				
				int adHeight = adWhirlAnchorLayout.getHeight();
				int webViewHeight = getWebView().getHeight();
				// Ads are shown, subject to the user setting, when the container has no height yet
				// or the WebView is taller than 75% of the window. Example: with a window of 800
				// px the limit is 600, so a 640 px WebView shows ads and a 500 px one hides them.
				if (adHeight == 0 || webViewHeight > (CustomWebView.getWindowHeight(this)*.75)) {
					adsVisibility = isUserAdsEnabled();
				}
			}
	
			// Called even when the result is false, so an ad that is already on screen gets
			// hidden.
			onAdsVisibility(adsVisibility);
		}
	}
	
	/**
	 * A finishing activity destroys the WebView outright. Otherwise the page is reset to
	 * about:blank and history is cleared, so onResume sees the placeholder and reloads through
	 * handleIntent, and onKeyDown cannot go back past it.
	 */
	private void destroyWebView() {
		WebView webView = getWebView();
		if (isFinishing()) {
			webView.destroy();
		} else {
			displaySplash();
			webView.loadUrl(BLANK_PLACEHOLDER);
			webView.clearHistory();
		}
		if (bridge != null) bridge.stopAllThreads();
	}

	protected void displaySplash() {
		if (splashImage != null) {
            splashImage.setVisibility(View.VISIBLE);
            // Clearing the animation removes any fade still applied, so the image is fully visible
            // again.
            splashImage.setAnimation(null);
        }
	}

	protected void dismissSplash() {
		if (splashImage != null && splashImage.getVisibility() == View.VISIBLE) 
		{
        
	        // Starts the fade only when it has not started or has already ended; reset rewinds it
	        // so it can replay. Calls made while a fade is running are ignored.
	        if (!splashDisappear.hasStarted() || splashDisappear.hasEnded()) {
	            splashDisappear.reset();
	            splashImage.startAnimation(splashDisappear);
	        }
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();	
		SHOWING = false;
	    // A finishing activity stops the bridge threads and releases the WebView; a backgrounded
	    // one only pauses timers, which onResume resumes.
	    if (isFinishing()) { // e.g. this activity really is being closed (not just pushed to the background)
	    	if (bridge != null) bridge.stopAllThreads();
	    	destroyWebView();
	    } else {
	        getWebView().pauseTimers();
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();	
		SHOWING = true;
	    if (destroyer != null) { // Probably an unexpected scenario -- still try and handle it correctly
	    	handler.removeCallbacks(destroyer);
	    	destroyer = null;
	    }
		WebView webView = (WebView) findViewById(R.id.MainWebView);
		// Reprocesses the current intent when the WebView still shows the placeholder (first load
		// or after destroyWebView), unless onNewIntent has just loaded a page.
		if (webView != null && !loadedUrlInNewIntent && BLANK_PLACEHOLDER.equals(webView.getOriginalUrl())) {
			// This should happen on first load or when the activity has been destroyed 
			handleIntent(getIntent());
		}
		if (loadedUrlInNewIntent) {
			// Flag was just used -- reset
			loadedUrlInNewIntent = false;
		}
		// Offers the crash report dialog whenever the exception handler finds a saved error file.
		if (((MocoApplication) getApplication()).getExceptionHandler().bIsThereAnyErrorFile()) {
			showDialog(CRASH_DIALOG);
		}

		getWebView().resumeTimers();
	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1, 2 and 100 must match the cases in onOptionsItemSelected. The stop-song
		// item starts hidden, and onPrepareOptionsMenu toggles it.
		menu.add(0, 0, 0, R.string.home).setIcon(R.drawable.ic_menu_home);
		menu.add(0, 1, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_edit);
		MenuItem menuItem = menu.add(0, 2, 0, R.string.stop_song_menu_item);
		menuItem.setIcon(android.R.drawable.ic_media_pause);
		menuItem.setVisible(false);
		if (MocoApplication.isDebuggable()) {
			menu.add(0, 100, 0, "Show Source").setIcon(android.R.drawable.ic_menu_view);
		}
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Index 2 relies on the stop-song item being the third item added in onCreateOptionsMenu.
		MenuItem songItem = menu.getItem(2); 
		songItem.setVisible(bridge != null && bridge.isSongPlaying());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
	    switch (item.getItemId()) { 
	    case 0: // Return to home screen
	    	returnToHome();
	        return true;
	    case 1: // Settings
			startActivity(new Intent(this, UserSettings.class));
	        return true;
	    case 2: // Stop current playing song
	    	if (bridge != null) bridge.stopCurrentSong();
	        return true;
	    case 100: // Show page source 
	    	// Checked again here, because the item exists only in debuggable builds.
	    	if (MocoApplication.isDebuggable()) {
	    		showDialog(SOURCE_DIALOG);
	    	}
	        return true;
	    } 
	    return false;
	}

	protected void returnToHome() {
		// Hides the external-URL control bar before loading the landing page.
		dismissSplash();
		WebView webView = getWebView();
		setExternalUrlMode(false);
    	webView.loadUrl(ConnectionServiceImpl.getQualifiedURL(LANDING_PAGE));
	}
	
	protected WebView getWebView() {
		return (WebView) findViewById(R.id.MainWebView);
	}
	
	@Override 
	protected void onNewIntent(Intent intent) {
		// setIntent is never called, so getIntent in onResume still returns the launching intent,
		// not this one.
		WebView webView = (WebView) findViewById(R.id.MainWebView);
		if (webView != null && BLANK_PLACEHOLDER.equals(webView.getOriginalUrl())) {
			// We're still loading the first page
			loadedUrlInNewIntent = true;
		}
		handleIntent(intent);
	} 
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Shows a toast first, then uploads the Uri from the result's data.
		if (requestCode == FROM_CAMERA_RESULT && resultCode != RESULT_CANCELED) {
			Toast.makeText(MainWebView.this, R.string.notify_photo_upload_progress, Toast.LENGTH_SHORT).show();
			MocoApplication.execute(new MocoApplication.FileUploadRunner(MainWebView.this, data.getData(), true));
		}
	} 
	
	/**
	 * True shows the bar holding the return text and close button; false removes it from the
	 * layout.
	 */
	void setExternalUrlMode(boolean mode) {
		View navView = findViewById(R.id.webview_activity_controls);
		if (mode) {
			navView.setVisibility(View.VISIBLE);
		} else {
			navView.setVisibility(View.GONE);
		}
	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back steps back in history unless the previous entry is the placeholder, since a reset
		// page ends the real history. Example: history [about:blank, landing] at index 1 opens the
		// quit dialog instead of going back. Back is always consumed, and other keys go to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			WebView webView = getWebView();
			if (webView != null) {
				WebBackForwardList history = bridge.getHistory();  
				boolean prevIsBlank = false;
				if (history != null) {
					int currentIndex = history.getCurrentIndex(); 
					if (currentIndex > 0) {
						prevIsBlank = BLANK_PLACEHOLDER.equals(history.getItemAtIndex(currentIndex - 1).getUrl());
					}
				}
				if (webView.canGoBack() && !prevIsBlank) {
					webView.goBack();
				} else {
					showDialog(QUIT_DIALOG);
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result = null;
		switch (id) {
		case CRASH_DIALOG:
			result = new AlertDialog.Builder(this)
			.setTitle(R.string.CrashDialog_title)
			.setMessage(R.string.CrashDialog_message)
			.setIcon(R.drawable.cust_icon)
            .setPositiveButton(android.R.string.ok, new ReportCrashOnClickListener(false))
            .setNegativeButton(android.R.string.cancel, new ReportCrashOnClickListener(true))
            .create();
			break;
		case QUIT_DIALOG:
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Confirming quit finishes the activity, so onPause takes its finishing branch
					// and destroys the WebView.
					finish();
				}
			};

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(QUIT_DIALOG);
				}
			};

			result = new AlertDialog.Builder(this)
			.setMessage(R.string.QuitMessage)
			.setPositiveButton(android.R.string.yes, okListener)
			.setNegativeButton(android.R.string.no, cancelListener)
			.create();
			break;
		case ERROR_DIALOG:
			okListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(ERROR_DIALOG);
				}
			};
			result = new AlertDialog.Builder(this)
			.setTitle(R.string.error_dialog_title)
			.setMessage(R.string.error_dialog_message)
			.setPositiveButton(android.R.string.yes, okListener)
			.create();
			break;
		case APP_UPDATE_DIALOG:			
			result = new AlertDialog.Builder(this)
			.setTitle(R.string.update_available_dialog_title)
			.setMessage(R.string.update_available_dialog_default_message)
			.setIcon(R.drawable.cust_icon)
			.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(MocoApplication.getStoreDeepLink(upgradeUri));
					dismissDialog(APP_UPDATE_DIALOG);
					MocoApplication.trackEvent("UserAction", "Update", "GoToMarket", 0);
				}
			})
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(APP_UPDATE_DIALOG);
					MocoApplication.trackEvent("UserAction", "Update", "dismiss", 0);
				}
            })
			.create();
			break;
		case SOURCE_DIALOG:
			// An initial message is set so the dialog has a message view, which onPrepareDialog
			// fills with the current page source.
			result = new AlertDialog.Builder(this)
			.setTitle("Source").setMessage("")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(SOURCE_DIALOG);
				}
			})
			.setNeutralButton("E-mail", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					// Sends the bridge's current page source as the message body, through a
					// chooser restricted to the message/rfc822 type.
					sendIntent.putExtra(Intent.EXTRA_TEXT, bridge.getSource());
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Page Source");
					sendIntent.setType("message/rfc822");
					startActivity(Intent.createChooser(sendIntent, "Send Source"));
					dismissDialog(SOURCE_DIALOG);
				}
			}).create();
			break;
		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case SOURCE_DIALOG:
			// Refreshes the source text every time the dialog opens, because the dialog object
			// itself is reused.
			if (MocoApplication.isDebuggable() && bridge != null) {
				AlertDialog ad = (AlertDialog) dialog;
				ad.setMessage(bridge.getSource());
			}
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	void showErrorDialog() {
		showDialog(MainWebView.ERROR_DIALOG);
	}

	void showUpgradeDialog(String uri) {
		Intent intent = MocoApplication.getStoreDeepLink(uri);
		// URIs are ignored when getStoreDeepLink returns null or no installed activity can handle
		// the intent, so the update button always has a target.
		if (intent == null || getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
			Log.w(LOG_TAG, "Trying to show unsupported upgrade URI: " + uri);
			return;
		}
		this.upgradeUri = uri;
		showDialog(APP_UPDATE_DIALOG);
	}

	/**
	 * Reads the raw error page as UTF-8 in 256-character chunks, puts the landing URL in place of
	 * [[:main:]] and refreshUrl in place of [[:refresh:]], then loads the result. refreshUrl must
	 * not be null, because String.replace rejects null. On IOException the WebView is left
	 * unchanged.
	 */
	void displayErrorPage(String refreshUrl) {
		dismissSplash(); // just in case
		WebView webView = getWebView();
		InputStreamReader errorIn = null;
		try {
			errorIn = new InputStreamReader(getResources().openRawResource(R.raw.error), "utf-8");
			StringBuffer sb = new StringBuffer();
			char[] buff = new char[256];
			int numRead = 0;
			while ((numRead = errorIn.read(buff, 0, buff.length)) != -1) {
				sb.append(buff, 0, numRead);
			}
			String data = sb.toString();
			data = data.replace("[[:main:]]", ConnectionServiceImpl.getQualifiedURL(LANDING_PAGE));
			data = data.replace("[[:refresh:]]", refreshUrl);
			// The asset base URL lets relative image references in the error page resolve under
			// html/images.
			webView.loadDataWithBaseURL("file:///android_asset/html/images/", data, null, "utf-8", null);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Unexpected error loading error HTML - ignoring", e);
		} finally {
			if (errorIn != null) {
				try {
					errorIn.close();
				} catch (IOException eIgnore) {
					Log.w(LOG_TAG, "Unexpected error trying to close stream after reading error.html", eIgnore);
				}
			}
		}
	}

	/**
	 * Paths are chosen in priority order: the login page when uploads are pending and the user is
	 * logged out, then the "url" extra, then an IM page for the "user" extra. An intent relaunched
	 * from history picks no path of its own.
	 */
	private void handleIntent(Intent intent) {
		WebView webView = getWebView();
		String path = null;
		// Intents relaunched from history carry no new request and are ignored
	    if ((intent.getFlags() &Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
	    	// No state change happened -- activity was resumed from history
	    } else {

			// Queue shared images for upload
			if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType().startsWith("image/")) {
				Toast.makeText(MainWebView.this, R.string.notify_photo_upload_progress, Toast.LENGTH_SHORT).show();
				synchronized(pendingFileUploads) {
					pendingFileUploads.add(intent);
				}
			}
			
			// Look for expected string constants passed in intent
			if (!pendingFileUploads.isEmpty() && !MocoApplication.isLoggedIn()) {
				// Go to login page first so user is logged in by time file upload is run
				path = LOGIN_PATH;
			} else if (intent.hasExtra("url")) {
				// Next load based on 'url' property
				path = intent.getStringExtra("url");
			} else if (intent.hasExtra("user") ) {
				// The "new" flag picks NEW_IM_PATH with an encoded name. Example: name "a b" and
				// uid 7 give imdestname=a+b&imdestid=7.
				User targetUser = (User)intent.getSerializableExtra("user");
				if (intent.getBooleanExtra("new", false)) {
					try {
						path = String.format(NEW_IM_PATH, URLEncoder.encode(targetUser.getName(), "UTF-8"), targetUser.getUid());
					} catch (UnsupportedEncodingException e) {
						Log.e(LOG_TAG, "Unexpected encoding problem", e);							
					}
				} else {
					path = String.format(IM_PATH, targetUser.getUid());
				}
			}
	    }

		// True when the WebView has never loaded a page (null original URL) or was reset to the
		// placeholder.
		boolean webViewReset = webView.getOriginalUrl() == null || BLANK_PLACEHOLDER.equals(webView.getOriginalUrl());
		
		// Here we need to load a URL into the WebView if we have no pending links and the WebView is cleared
		if (path == null && webViewReset) {
			// Builds landing-page query parameters, using "?" before the first one and "&" after.
			// Example: origin x, version 2.1 and locale 2 give
			// /wap2/native/index.jsp?so=x&v=2.1&locale=es_US. Without any parameter, path stays
			// null.
			String sourceOrigin = MocoApplication.getSourceOrigin();
			String versionString = MocoApplication.getAppVersion();
			StringBuffer buff = null;
			if (sourceOrigin != null) {
				buff = new StringBuffer(LANDING_PAGE).append("?");
				try {
					buff.append("so=").append(URLEncoder.encode(sourceOrigin, "UTF-8"));
				} catch (UnsupportedEncodingException e) {}
			}
			if (versionString != null) {
				if (buff == null) buff = new StringBuffer(LANDING_PAGE).append("?"); else buff.append("&");
				try {
					buff.append("v=").append(URLEncoder.encode(versionString, "UTF-8"));
				} catch (UnsupportedEncodingException e) {}
			}
			int localeId = MocoApplication.getAppLocale();
			if (localeId > 1) {
				if (buff == null) buff = new StringBuffer(LANDING_PAGE).append("?"); else buff.append("&");
				// Locale 2 maps to es_US and 3 to en_IN; values of 1 or less add no locale
				// parameter.
				switch (localeId) {
					case 2: buff.append("locale=").append("es_US"); break;
					case 3: buff.append("locale=").append("en_IN"); break;
				}
			}
			if (buff != null) path = buff.toString();
			if (webViewReset) {
				bridge.setCheckMessages(true);
			}
		}
		
		// Relative paths and the "url" extra are both qualified against the server before loading.
		if (path != null) {
			webView.loadUrl(ConnectionServiceImpl.getQualifiedURL(path));
		}
	}
	
	/**
	 * Clears the destroyer reference first, so onResume no longer cancels it, then resets the
	 * WebView unless the activity is finishing.
	 */
	private class DestroyWebview implements Runnable {
		public void run() {
			destroyer = null;
			if (!isFinishing()) destroyWebView();
		}
	}

	/**
	 * OK passes cancelled=false and Cancel passes true; both dismiss the crash dialog, then hand
	 * the flag and this activity to the exception handler's CheckErrorAndSendMail.
	 */
	private class ReportCrashOnClickListener implements DialogInterface.OnClickListener {
		boolean cancelled;

		ReportCrashOnClickListener (boolean cancelled) {
			this.cancelled = cancelled;
		}
		
		public void onClick(DialogInterface dialog, int which) {
			MainWebView.this.dismissDialog(MainWebView.CRASH_DIALOG);
			((MocoApplication)getApplication()).getExceptionHandler().CheckErrorAndSendMail(MainWebView.this, cancelled);
		}

	}
}
