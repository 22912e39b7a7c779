/*
 * Checks how the main web screen handles links clicked on its pages. Upgrade links open an update
 * dialog whose button goes to the store, and mail, phone and store links go to other apps as view
 * intents. Song links play audio that a menu item stops. Pages on another host bring up a
 * navigation bar whose close button returns to the landing page. installStore registers a store
 * app so that store intents have an activity to resolve to.
 */
package com.draledor.mocospace.android.presentation.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.host.WebHost;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

public class LinksTest extends WebTestBase {
    static final String STORE_LINK = "market://details?id=com.draledor.mocospace.android";

    void installStore() {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // The store receives market view intents only through a filter with the DEFAULT category,
        // which implicit activity starts require.
        pm.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        pm.addIntentFilterForActivity(store, filter);
    }

    @Test
    public void upgradeLinkOnThePageOpensTheUpdateDialogWhoseButtonOpensTheStore() {
        // A server version above the app's 1.0 makes the landing page carry an upgrade link, found
        // in the HTML returned by launch.
        server.setCommonProperty("app.current.version", "2.0");
        Matcher upgrade = Pattern.compile("href=\"(mocospace://upgrade[^\"]*)\"").matcher(launch());
        assertTrue(upgrade.find());

        installStore();
        WebHost.click(web, upgrade.group(1));
        // After the click the last URL loaded is still the base URL, so the upgrade link is not
        // loaded as a page.
        assertEquals(base, shadowOf(web).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(STORE_LINK, market.getDataString());
    }

    @Test
    public void upgradeLinkWithoutAStoreAppOrStoreLinkShowsNoDialog() {
        launch();
        WebHost.click(web, "mocospace://upgrade?url=" + STORE_LINK);
        // With no store app installed, the dialog is skipped even for a store link.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        installStore();
        // With a store installed but a link that is not a store link, no dialog appears; instead
        // the part after # is loaded as a path on the server.
        WebHost.click(web, "mocospace://upgrade?url=http://www.server.example/app.apk#wap2/native/index.jsp");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(base + "/wap2/native/index.jsp", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void mailPhoneAndStoreLinksGoToOtherApps() {
        launch();
        for (String link : new String[] {"mailto:alice@mail.example", "tel:5551234", STORE_LINK}) {
            assertNull(WebHost.click(web, link));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }
    }

    @Test
    public void songLinkPlaysAndTheMenuStopsIt() {
        launch();
        String song = base + "/songs/7.mp3";
        // Registers the song as 60 s long with a 10 ms preparation delay, so 50 ms of looper time
        // is enough for playback to start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 10));
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Menu item 2, the stop item, is hidden while nothing plays.
        assertFalse(menu.findItem(2).isVisible());

        assertNull(WebHost.click(web, song));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(2).isVisible());
        assertEquals(activity.getString(R.string.stop_song_menu_item), menu.findItem(2).getTitle());

        activity.onOptionsItemSelected(menu.findItem(2));
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(2).isVisible());
    }

    @Test
    public void pageOnAnotherHostShowsTheNavBarWhoseCloseButtonReturnsHome() {
        launch();
        View nav = activity.findViewById(R.id.webview_activity_controls);
        assertEquals(View.GONE, nav.getVisibility());
        String other = base.replace("127.0.0.1", "localhost") + "/wap2/native/index.jsp";
        assertTrue(WebHost.click(web, other).contains("Welcome"));
        assertEquals(View.VISIBLE, nav.getVisibility());

        activity.findViewById(R.id.webview_close_button).performClick();
        assertEquals(View.GONE, nav.getVisibility());
        // Closing the bar also loads the landing page.
        assertEquals(base + MainWebView.LANDING_PAGE, shadowOf(web).getLastLoadedUrl());
    }
}
