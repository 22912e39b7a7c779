package com.draledor.mocospace.android.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.presentation.home.MainWebView;
import com.draledor.mocospace.host.WebHost;
import com.draledor.mocospace.server.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J12: a crash is saved, offered by mail on the next resume, and deleted either way. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private SiteServer server;
    private ActivityController<MainWebView> controller;

    @Before
    public void setUp() throws Exception {
        server = SiteServer.start(0);
        WebHost.pointServerAt(server.getBaseUrl());
        controller = Robolectric.buildActivity(MainWebView.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A thread dies of an uncaught exception; the app comes back and answers the crash dialog. */
    private MainWebView crashResumeAndAnswer(int button) throws InterruptedException {
        Thread worker = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("boom in worker");
            }
        });
        worker.start();
        worker.join();
        Dialog shown = ShadowDialog.getLatestDialog();
        controller.pause().resume();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != shown && dialog.isShowing());
        assertEquals(controller.get().getString(R.string.CrashDialog_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private void assertReportsGone(MainWebView activity) {
        assertTrue(!((MocoApplication) activity.getApplication()).getExceptionHandler().bIsThereAnyErrorFile());
        Dialog last = ShadowDialog.getLatestDialog();
        controller.pause().resume();
        assertTrue(!last.isShowing() && ShadowDialog.getLatestDialog() == last);
    }

    @Test
    public void okMailsTheSavedReport() throws Exception {
        MainWebView activity = crashResumeAndAnswer(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {activity.getString(R.string.CrashReport_EmailAddress)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom in worker"));
        assertReportsGone(activity);
    }

    @Test
    public void cancelSendsNothing() throws Exception {
        MainWebView activity = crashResumeAndAnswer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertReportsGone(activity);
    }
}
