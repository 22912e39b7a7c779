/*
 * Opens the notification settings from the main screen's menu and checks that the master box and
 * the two per-kind boxes stay in step. A signed-in user is stored first. Menu item 1 must start
 * UserSettings, which is then built from that same intent. The test clicks list rows and expects
 * both the checkboxes and the user's stored preferences to follow.
 */
package com.draledor.mocospace.android.presentation.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.service.MocoService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserSettingsTest extends WebTestBase {
    @Test
    public void menuOpensSettingsWhoseBoxesFlipTogether() throws Exception {
        // Stores alice's sign-in before launch, so the main screen starts signed in.
        MocoApplication.updateUserSharedPreferences(server.addUser("alice", "secret1"), "alice", server.getPasswordToken("alice"));
        launch();
        assertTrue(shadowOf(activity).clickMenuItem(1));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserSettings.class.getName(), open.getComponent().getClassName());
        UserSettings settings = Robolectric.buildActivity(UserSettings.class, open).setup().get();
        CheckBoxPreference all = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.allNotificationsPrefKey));
        CheckBoxPreference im = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.notificationsIMEnabledPrefKey));
        CheckBoxPreference inbox = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.notificationsMsgEnabledPrefKey));
        // rows: the category, then all, IM, inbox
        shadowOf(settings.getListView()).performItemClick(2);
        assertTrue(all.isChecked());
        shadowOf(settings.getListView()).performItemClick(3);
        assertFalse(all.isChecked());
        // The preferences are read through MocoService, so the assertions need the settings screen
        // to write to that same user file.
        SharedPreferences prefs = MocoService.getUserSharedPreferences(settings);
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the check instead of passing by chance.
        assertFalse(prefs.getBoolean(all.getKey(), true));
        // Ticking the master box must turn on both kinds, both in the boxes and in the stored
        // preferences.
        shadowOf(settings.getListView()).performItemClick(1);
        assertTrue(im.isChecked() && inbox.isChecked());
        assertTrue(prefs.getBoolean(im.getKey(), false) && prefs.getBoolean(inbox.getKey(), false));
    }
}
