/*
 * Wires conversation picking into the inherited backup preferences: the select_conversations item
 * opens ProConversationView, and ticking the selected-only checkbox opens that screen too.
 */
package com.mirazo.SMSBackupRestorePro;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.mirazo.SMSBackupRestoreBase.BackupPreferencesFragment;

public class ProBackupPreferencesFragment extends BackupPreferencesFragment
{
    // Pro version specific preferences
    @Override
    protected void addAdditionalPreferences()
    {
        final Preference selectConversations = findPreference("select_conversations");
        // The checkbox listener below reuses this stored intent, so both routes reach the same
        // screen.
        selectConversations.setIntent(new Intent(getActivity(), ProConversationView.class));

        final CheckBoxPreference selectedConversationsOnlyCheckBox = (CheckBoxPreference)findPreference("Selected Conversations Only");

        selectedConversationsOnlyCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue)
            {
                // Only ticking the box opens the picker, while unticking does nothing extra;
                // returning true keeps either new value.
                if (((Boolean)newValue) && (selectConversations != null))
                {
                    startActivity(selectConversations.getIntent());
                }
                return true;
            }
        });
    }
}
