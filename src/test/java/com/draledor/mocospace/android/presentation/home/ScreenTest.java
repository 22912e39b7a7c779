/*
 * Checks the main screen's options menu, back key and load-error page. The menu holds home and
 * settings plus a hidden third item, and gains a Show Source item when the app is debuggable. Back
 * walks the web view's history and, when none is left, asks before finishing. A page that fails to
 * load is replaced by an error page linking to it and to the landing page.
 */
package com.draledor.mocospace.android.presentation.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.view.KeyEvent;
import android.view.Menu;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.host.WebHost;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public class ScreenTest extends WebTestBase {

    /**
     * Builds a new menu on each call so later changes, such as the debuggable flag, are picked up.
     */
    Menu menu() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void menuGoesHomeAndShowsSourceOnlyInDebugBuilds() {
        launch();
        WebHost.click(web, base + MainWebView.LOGIN_PATH);
        Menu menu = menu();
        assertEquals(3, menu.size());
        assertEquals(activity.getString(R.string.home), menu.getItem(0).getTitle());
        assertEquals(activity.getString(R.string.settings), menu.getItem(1).getTitle());
        assertFalse(menu.getItem(2).isVisible());

        assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
        assertEquals(base + MainWebView.LANDING_PAGE, shadowOf(web).getLastLoadedUrl());

        // Setting the debuggable flag on the running app's info adds item 100 to a freshly built
        // menu.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("Show Source", menu().findItem(100).getTitle());
    }

    @Test
    public void backGoesBackThroughTheHistoryThenAsksToQuit() {
        launch();
        WebHost.click(web, base + MainWebView.LOGIN_PATH);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(web.getOriginalUrl().contains(MainWebView.LANDING_PAGE));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The count stays at 1, so the second back did not go back; with no history left it shows
        // the quit dialog instead.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.QuitMessage), shadowOf(quit).getMessage());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the quit dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageThatFailsToLoadShowsTheErrorPageWithMainAndRefreshLinks() {
        launch();
        String page = base + MainWebView.INBOX_PATH;
        // Stopping the server makes the next load fail.
        server.stop();
        assertNull(WebHost.click(web, page));
        // The error page is loaded as data with a base URL rather than fetched, so it is read back
        // from the last such call.
        ShadowWebView.LoadDataWithBaseURL error = shadowOf(web).getLastLoadDataWithBaseURL();
        assertTrue(error.data.contains("<a href=\"" + page + "\">"));
        assertTrue(error.data.contains("<a href=\"" + base + MainWebView.LANDING_PAGE + "\">"));
        assertFalse(error.data.contains("[[:"));
    }
}
