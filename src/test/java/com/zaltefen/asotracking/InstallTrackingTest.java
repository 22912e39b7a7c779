/*
 * Checks the app's install-referrer handling end to end. A referrer broadcast must yield exactly
 * one HTTP GET reporting a Conversion event, which a local server posing as the HTTP proxy
 * catches. The referrer must then be handed to the analytics receiver, which both log lines
 * confirm. The ids the request carries come from the Settings and TelephonyManager values set
 * first.
 */
package com.zaltefen.asotracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackingTest {
    /**
     * The install referrer is decoded and sent as a Conversion event, then forwarded to the
     * analytics receiver (the stand-in, which logs the decoded referrer). The event's request is caught by a proxy on
     * 127.0.0.1 for every address off this machine: nothing goes to the tracking service's own
     * address, and requests to this machine (another test's leftovers) pass by.
     */
    @Test
    public void referrerSendsConversionEventAndIsForwarded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These give the udid a1 and the deviceid d1 that the request pattern below demands.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("d1");
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dads%26t%3Da%20b");
        ProxySelector direct = ProxySelector.getDefault();
        // Port 0 takes any free port, and the 10-second timeout makes accept throw rather than
        // hang when no request arrives.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxy.setSoTimeout(10000);
            final List<Proxy> viaProxy = Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
            ProxySelector.setDefault(new ProxySelector() {
                public List<Proxy> select(URI uri) {
                    // Only plain-http requests to other hosts go through the proxy, so the proxy
                    // sees the absolute URL on the request line, as the pattern expects.
                    boolean offMachine = "http".equals(uri.getScheme()) && !uri.getHost().matches("127\\.0\\.0\\.1|localhost");
                    return offMachine ? viaProxy : Collections.singletonList(Proxy.NO_PROXY);
                }

                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
            app.sendBroadcast(referrer);
            ShadowLooper.idleMainLooper();
            try (Socket event = proxy.accept()) {
                String request = new BufferedReader(new InputStreamReader(event.getInputStream())).readLine();
                // Worked example: the extra decodes to utm_source=ads&t=a b, which tvalue must
                // carry re-encoded as utm_source%3Dads%26t%3Da+b, with the space written as +.
                assertTrue(request, request.matches("GET http://\\S+\\?appid=com.draledor.mocospace.android&deviceid=d1&udid=a1&model=\\S*"
                        + "&device=android&event=Conversion&tvalue=utm_source%3Dads%26t%3Da\\+b HTTP/1.1"));
                event.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
            }
        } finally {
            // Restoring the saved selector keeps later tests from being routed to the closed
            // proxy.
            ProxySelector.setDefault(direct);
        }
        boolean forwarded = false;
        // The forwarding message may be any of this tag's log lines, so all of them are scanned.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Fluent Tracking")) {
            forwarded |= item.msg.equals("Forwarded install notification to Google Analytics.");
        }
        assertTrue(forwarded);
        assertEquals("referrer: utm_source=ads&t=a b", ShadowLog.getLogsForTag("AnalyticsReceiver(stand-in)").get(0).msg);
    }
}
