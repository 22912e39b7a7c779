package com.draledor.mocospace.android.api;

import static org.junit.Assert.*;

import com.draledor.mocospace.android.api.service.PremiumFeatureService;
import com.draledor.mocospace.android.api.service.impl.CommonPropsServiceImpl;
import com.draledor.mocospace.android.api.service.impl.ExceptionReportingServiceImpl;
import com.draledor.mocospace.android.api.service.impl.PremiumFeatureServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;

import java.util.Map;

import org.junit.Test;

public class SiteWideApiTest extends ApiTestBase {
    private final CommonPropsServiceImpl p = CommonPropsServiceImpl.getInstance();

    @Test
    public void commonPropertiesWithServerTime() throws Exception {
        s.setClockOffset(3600000);
        s.setCommonProperty("chatapp.widget.refresh.seconds", "120");
        assertEquals(120, (int) g(p.getInt("chatapp.widget.refresh.seconds", 300)));
        assertEquals(3600000, MocoApplication.getApplicationSharedPreferences().getLong("serverTimeDelta", 0), 60000);
        assertFalse(g(p.getBoolean("ads.android.disabled", true)));
        assertEquals("1.0", g(p.getString("app.current.version", null)));
        assertEquals(2.5, g(p.getDouble("absent", 2.5)), 0);
        s.setCommonProperty("app.current.version", "2.0");
        assertEquals("1.0", g(p.getString("app.current.version", null)));
        assertEquals(1, calls("commonProps/getCommonProps"));
        assertEquals(s.currentTimeMillis(), g(p.getServerTime()), 60000);
    }

    @Test
    public void premiumFeaturesUnpaidUntilGranted() throws Exception {
        int me = in("payer");
        PremiumFeatureService f = PremiumFeatureServiceImpl.getInstance();
        Map<String, Object> noAds = g(f.getPremiumFeatureConfiguration(PremiumFeatureService.PREMIUM_FEATURE.NO_ADS));
        assertEquals(Boolean.FALSE, noAds.get("enabled"));
        s.grantFeature(me, "NO_ADS");
        assertEquals(Boolean.TRUE, g(f.getPremiumFeatureConfiguration(PremiumFeatureService.PREMIUM_FEATURE.NO_ADS)).get("enabled"));
        assertEquals(Boolean.FALSE, g(f.getPremiumFeatureConfiguration(PremiumFeatureService.PREMIUM_FEATURE.SHARE_LOVE)).get("enabled"));
    }

    @Test
    public void errorReportReachesServer() throws Exception {
        ExceptionReportingServiceImpl.getInstance().reportError("boom", new IllegalStateException("bad state"));
        until(() -> s.getExceptionReports().size() == 1);
        assertEquals("boom", s.getExceptionReports().get(0).get("errorStr"));
        assertTrue(s.getExceptionReports().get(0).get("t").startsWith("java.lang.IllegalStateException: bad state"));
    }
}
