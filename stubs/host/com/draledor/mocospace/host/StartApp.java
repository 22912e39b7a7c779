/*
 * The start: runs the site's server replacement (stubs/server) and then the app in its host here,
 * Robolectric, as a phone would start it from the launcher. Not part of the app.
 * Run with: mvn -q test -Dtest=StartApp [-Dstart.port=8080] [-Dstart.user=demo -Dstart.password=demo1234]
 */
package com.draledor.mocospace.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.presentation.home.MainWebView;
import com.draledor.mocospace.server.SiteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SiteServer server = SiteServer.start(Integer.getInteger("start.port", 0));
        server.seedDemo();
        try {
            WebHost.pointServerAt(server.getBaseUrl());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainWebView activity = Robolectric.buildActivity(MainWebView.class, launch).setup().get();
            WebView webView = (WebView) activity.findViewById(R.id.MainWebView);
            show(shadowOf(webView).getLastLoadedUrl(), WebHost.loadPending(webView));
            String user = System.getProperty("start.user");
            if (user != null) {
                String login = server.getBaseUrl() + MainWebView.LOGIN_PATH;
                show(login, WebHost.post(webView, login, "name=" + user + "&password=" + System.getProperty("start.password", "")));
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
            NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                System.out.println("Notification: " + n.tickerText);
            }
            View root = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (OutputStream out = new FileOutputStream(System.getProperty("start.png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window saved to " + System.getProperty("start.png"));
        } finally {
            server.stop();
        }
    }

    private static void show(String url, String html) {
        System.out.println("Loaded: " + url);
        if (html != null) {
            System.out.println(html.replaceAll("(?s)<(script|style).*?</\\1>", "").replaceAll("<[^>]+>", " ")
                    .replaceAll("[ \\t]+", " ").replaceAll("(\\s*\\n)+", "\n").trim());
        }
    }
}
