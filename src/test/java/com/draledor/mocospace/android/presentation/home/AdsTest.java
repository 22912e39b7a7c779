/*
 * Tests when banner and interstitial ads appear for a signed-in user and what turns them off. Each
 * check follows a landing-page load, and the main looper's clock is moved forward between loads to
 * pass the timers. AdMarvel targeting is read back from the user's profile. Ads are switched off
 * by a paid feature, by the manifest metadata flag, or by the server's common property.
 */
package com.draledor.mocospace.android.presentation.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelView;
import com.adwhirl.AdWhirlLayout;
import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.host.WebHost;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsTest extends WebTestBase {
    ViewGroup banner;

    void signedIn() {
        // Born 30 years and one day ago, so the age sent in targeting is 30; the area code 212 is
        // checked there too.
        server.addUser("erin", "secret1", false, 212, LocalDate.now().minusYears(30).minusDays(1));
        launch();
        activity.clearPremiumAdsState(); // the ads flag cache is shared by all activities
        banner = (ViewGroup) activity.findViewById(R.id.adWhirlAd);
        signIn("erin");
    }

    void page() {
        WebHost.click(web, base + MainWebView.LANDING_PAGE);
    }

    void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    int interstitials() {
        // Interstitials shown are counted by the log entries written under this tag.
        return ShadowLog.getLogsForTag("MMAdView(stand-in)").size();
    }

    @Test
    public void signedInUserSeesTheBannerAfter90SecondsThenTheInterstitialAfterItsTimer() throws Exception {
        signedIn();
        page();
        assertEquals(View.GONE, banner.getVisibility());
        // 91 seconds passes the 90-second banner delay with a second to spare.
        later(91);
        page();
        await(() -> banner.getVisibility() == View.VISIBLE);
        page();
        assertEquals(2, banner.getChildCount()); // one banner, and the AdMarvel stub
        AdWhirlLayout adWhirl = (AdWhirlLayout) banner.getChildAt(0);

        page();
        assertEquals(0, interstitials());
        // Another 210 seconds passes the interstitial timer; the load just before it showed none
        // yet.
        later(210);
        page();
        assertEquals(1, interstitials());

        activity.displayAdMarvel();
        // Showing AdMarvel removes the AdWhirl layout from the banner.
        assertEquals(-1, banner.indexOfChild(adWhirl));
        AdMarvelView adMarvel = (AdMarvelView) banner.findViewById(R.id.admarvel_ad);
        assertEquals(1, adMarvel.getRequestCount());
        // The user added with false is targeted as gender f.
        assertEquals("f", adMarvel.getTargetParams().get("GENDER"));
        assertEquals("212", adMarvel.getTargetParams().get("AREA_CODE"));
        assertEquals("30", adMarvel.getTargetParams().get("AGE"));
    }

    @Test
    public void adsAreOffByTheManifestFlagTheServerPropertyOrAPaidNoAdsFeature() throws Exception {
        assertTrue(MocoApplication.isGlobalAdsEnabled()); // nobody signed in
        signedIn();
        assertTrue(MocoApplication.isGlobalAdsEnabled()); // unpaid
        server.grantFeature(server.getUserId("erin"), "NO_ADS");
        // The granted feature turns ads off on the next check, with no new sign-in.
        assertFalse(MocoApplication.isGlobalAdsEnabled());

        Bundle meta = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        assertTrue(activity.isAllAdsEnabled());
        meta.putBoolean("com.draledor.mocospace.android.ShowAds", false);
        assertFalse(activity.isAllAdsEnabled());
        meta.putBoolean("com.draledor.mocospace.android.ShowAds", true);
        server.setCommonProperty("ads.android.disabled", "true");
        MocoApplication.getCommonPropsSharedPreferences().edit().clear().commit(); // fetched again
        assertFalse(activity.isAllAdsEnabled());
    }
}
