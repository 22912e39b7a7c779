/*
 * Shows the notification settings of the logged-in user from a private preferences file named
 * after that user's id, so each account keeps its own choices. A shared listener keeps the master
 * "all notifications" box consistent with the instant-message and inbox boxes.
 */
package com.draledor.mocospace.android.presentation.home;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.application.MocoApplication;

public class UserSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getPreferenceManager().setSharedPreferencesMode(Activity.MODE_PRIVATE);
        // The user id is read when the screen is created, so settings belong to whoever is logged
        // in at that moment.
        getPreferenceManager().setSharedPreferencesName(getString(R.string.preferences_name) + "_" + MocoApplication.getLoggedInUserId());

		addPreferencesFromResource(R.xml.user_preferences);

        final CheckBoxPreference allPreference = (CheckBoxPreference)findPreference(getString(R.string.allNotificationsPrefKey));
        final CheckBoxPreference imPreference = (CheckBoxPreference)findPreference(getString(R.string.notificationsIMEnabledPrefKey));
        final CheckBoxPreference inboxMsgPreference = (CheckBoxPreference)findPreference(getString(R.string.notificationsMsgEnabledPrefKey));

        // Turning "all" on while both specific boxes are off turns both on. Turning one specific
        // box off while the other is already off turns "all" off. Returning true always accepts
        // the change itself.
        Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (allPreference.getKey().equals(preference.getKey())) {
                    if (Boolean.TRUE.equals(newValue)) {
                        if (!imPreference.isChecked() && !inboxMsgPreference.isChecked()) {
                            imPreference.setChecked(true);
                            inboxMsgPreference.setChecked(true);
                        }
                    }
                }
                else if (imPreference.getKey().equals(preference.getKey())) {
                    if (Boolean.FALSE.equals(newValue)) {
                        if (!inboxMsgPreference.isChecked()) {
                            allPreference.setChecked(false);
                        }
                    }
                }
                else {
                    if (Boolean.FALSE.equals(newValue)) {
                        if (!imPreference.isChecked()) {
                            allPreference.setChecked(false);
                        }
                    }
                }
                return true;
            }
        };

        allPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
        imPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
        inboxMsgPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
	}
}
