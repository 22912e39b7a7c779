package com.draledor.mocospace.android.presentation.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.service.MocoService;
import com.draledor.mocospace.host.WebHost;
import com.draledor.mocospace.server.SiteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
    @Test
    public void menuOpensSettingsWhoseBoxesFlipTogether() throws Exception {
        SiteServer s = SiteServer.start(0);
        try {
            WebHost.pointServerAt(s.getBaseUrl());
            int uid = s.addUser("alice", "secret1");
            MocoApplication.updateUserSharedPreferences(uid, "alice", s.getPasswordToken("alice"));
            MainWebView main = Robolectric.buildActivity(MainWebView.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            assertTrue(shadowOf(main).clickMenuItem(1));
            UserSettings settings = Robolectric.buildActivity(UserSettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
            CheckBoxPreference all = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.allNotificationsPrefKey));
            CheckBoxPreference im = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.notificationsIMEnabledPrefKey));
            CheckBoxPreference inbox = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.notificationsMsgEnabledPrefKey));
            // rows: the category, then all, IM, inbox
            shadowOf(settings.getListView()).performItemClick(2);
            assertTrue(all.isChecked());
            shadowOf(settings.getListView()).performItemClick(3);
            assertFalse(all.isChecked());
            SharedPreferences prefs = MocoService.getUserSharedPreferences(settings);
            assertFalse(prefs.getBoolean(all.getKey(), true));
            shadowOf(settings.getListView()).performItemClick(1);
            assertTrue(im.isChecked() && inbox.isChecked());
            assertTrue(prefs.getBoolean(im.getKey(), false) && prefs.getBoolean(inbox.getKey(), false));
        } finally {
            s.stop();
        }
    }
}
