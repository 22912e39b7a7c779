/*
 * Covers the crash report path. An uncaught exception on a worker thread is saved to an error
 * file, the next pause and resume offer it in a dialog, and either answer removes the file. The
 * positive answer starts a chooser wrapping a send intent to the report address with the stack
 * trace in its text. The negative answer starts nothing.
 */
package com.draledor.mocospace.android.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.presentation.home.WebTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J12: a crash is saved, offered by mail on the next resume, and deleted either way. */
public class CrashReportTest extends WebTestBase {

    /** A thread dies of an uncaught exception; the app comes back and answers the crash dialog. */
    private void crashResumeAndAnswer(int button) throws InterruptedException {
        launch();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("boom in worker");
            }
        });
        worker.start();
        // Joining makes sure the uncaught-exception handling has finished before the resume looks
        // for a saved report.
        worker.join();
        // Kept so the check below proves the resume opened a new dialog, not one already shown at
        // launch.
        Dialog shown = ShadowDialog.getLatestDialog();
        screen.pause().resume();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != shown && dialog.isShowing());
        assertEquals(activity.getString(R.string.CrashDialog_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Runs the work the button click posted to the main thread before the caller inspects its
        // effects.
        ShadowLooper.idleMainLooper();
    }

    private void assertReportsGone() {
        // No error file is left, and a further resume leaves the last dialog closed and opens no
        // other one.
        assertFalse(((MocoApplication) activity.getApplication()).getExceptionHandler().bIsThereAnyErrorFile());
        Dialog last = ShadowDialog.getLatestDialog();
        screen.pause().resume();
        assertTrue(!last.isShowing() && ShadowDialog.getLatestDialog() == last);
    }

    @Test
    public void okMailsTheSavedReport() throws Exception {
        crashResumeAndAnswer(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {activity.getString(R.string.CrashReport_EmailAddress)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom in worker"));
        assertReportsGone();
    }

    @Test
    public void cancelSendsNothing() throws Exception {
        crashResumeAndAnswer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertReportsGone();
    }
}
