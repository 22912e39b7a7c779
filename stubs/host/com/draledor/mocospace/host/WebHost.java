/*
 * The host's part of the phone's WebView, for running the app in Robolectric on this machine:
 * Robolectric's WebView loads nothing, so this fetches what the app asked the WebView to load from
 * the site's server replacement (stubs/server), hands Set-Cookie to CookieManager and calls the
 * app's WebViewClient and WebChromeClient as a phone's browser would. Not part of the app.
 */
package com.draledor.mocospace.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class WebHost {

    /** The meta-data the app reads its server's address from. */
    private static final String SERVER_META_DATA = "com.draledor.mocospace.android.Server";

    private WebHost() {
    }

    /** The setting that points the app at a server: the Server meta-data of the installed package. */
    public static void pointServerAt(String address) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData.putString(SERVER_META_DATA, address);
    }

    /**
     * Loads the URL the app last asked the WebView to load, as the phone's browser would, and
     * returns the page's HTML (null when the load failed and the error callback ran).
     */
    public static String loadPending(WebView view) {
        return load(view, shadowOf(view).getLastLoadedUrl(), null);
    }

    /**
     * A tap on a link: the app's shouldOverrideUrlLoading decides first, then the page loads.
     * Returns the page's HTML, or null when the app handled the link itself or the load failed.
     */
    public static String click(WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client.shouldOverrideUrlLoading(view, url)) {
            ShadowLooper.idleMainLooper();
            return null;
        }
        view.loadUrl(url);
        return loadPending(view);
    }

    /** A form sent with POST, such as the site's login form. */
    public static String post(WebView view, String url, String formBody) {
        view.postUrl(url, formBody.getBytes(StandardCharsets.UTF_8));
        return load(view, url, formBody);
    }

    private static String load(WebView view, String url, String formBody) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        client.onPageStarted(view, url, null);
        String html = null;
        try {
            html = fetch(url, formBody);
            shadowOf(view).pushEntryToHistory(url); // a loaded page joins the back history
        } catch (IOException e) {
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        if (chrome != null) {
            chrome.onProgressChanged(view, 100);
        }
        client.onPageFinished(view, url);
        ShadowLooper.idleMainLooper();
        return html;
    }

    private static String fetch(String url, String formBody) throws IOException {
        if (!url.startsWith("http")) {
            return "";
        }
        CookieManager cookies = CookieManager.getInstance();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        String cookie = cookies.getCookie(url);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (formBody != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(formBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) { // header names are case-insensitive
                for (String setCookie : header.getValue()) {
                    cookies.setCookie(url, setCookie);
                }
            }
        }
        if (status >= 400) {
            throw new IOException("HTTP " + status + " for " + url);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
