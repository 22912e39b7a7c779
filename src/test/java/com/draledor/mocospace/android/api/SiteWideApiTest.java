/*
 * Checks that the site-wide property service answers typed lookups from one fetch of the server's
 * common properties, falling back to the caller's default for absent keys. The same fetch stores
 * the server's clock offset in shared preferences, and the server-time query uses it.
 */
package com.draledor.mocospace.android.api;

import static org.junit.Assert.*;

import com.draledor.mocospace.android.api.service.impl.CommonPropsServiceImpl;
import com.draledor.mocospace.android.application.MocoApplication;

import org.junit.Test;

public class SiteWideApiTest extends ApiTestBase {
    private final CommonPropsServiceImpl p = CommonPropsServiceImpl.getInstance();

    @Test
    public void commonPropertiesWithServerTime() throws Exception {
        server.setClockOffset(3600000);
        server.setCommonProperty("chatapp.widget.refresh.seconds", "120");
        assertEquals(120, (int) resultOf(p.getInt("chatapp.widget.refresh.seconds", 300)));
        assertEquals(3600000, MocoApplication.getApplicationSharedPreferences().getLong("serverTimeDelta", 0), 60000);
        assertFalse(resultOf(p.getBoolean("ads.android.disabled", true)));
        assertEquals("1.0", resultOf(p.getString("app.current.version", null)));
        assertEquals(2.5, resultOf(p.getDouble("absent", 2.5)), 0);
        server.setCommonProperty("app.current.version", "2.0");
        // Still 1.0 although the server now says 2.0, because values come from the first fetch;
        // that is why exactly one getCommonProps call is counted.
        assertEquals("1.0", resultOf(p.getString("app.current.version", null)));
        assertEquals(1, calls("commonProps/getCommonProps"));
        assertEquals(System.currentTimeMillis() + 3600000, resultOf(p.getServerTime()), 60000);
    }
}
