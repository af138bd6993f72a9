/*
 * Preference screen built from an XML resource; after loading, it ticks the notification checkbox
 * when notification settings report enabled.
 */
package com.mivorio.dev130378.app146358;

import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.airbop_preferences);

        // This relies on the static application context, so MivorioApplication.onCreate must
        // already have run.
        if (NotificationSettings.isEnabled(MivorioApplication.getAppContext())) {
            // Only ever sets the box to checked; when disabled it stays as loaded from XML and
            // stored preferences.
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("enable_notifications");
            if (checkBoxPreference != null)
                checkBoxPreference.setChecked(true);
        }
    }
}
