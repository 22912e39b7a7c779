package com.draledor.mocospace.android.presentation.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.draledor.mocospace.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherLoadsLandingPage() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainWebView activity = Robolectric.buildActivity(MainWebView.class, launch).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.MainWebView);
        assertEquals("http://www.server.example/wap2/native/index.jsp?so=android&v=1.0",
                shadowOf(webView).getLastLoadedUrl());
    }
}
