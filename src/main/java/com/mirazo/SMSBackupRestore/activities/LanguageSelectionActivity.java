/*
 * Lets the user pick the app language from a single-choice list, then stores the choice and
 * restarts the app once the user confirms. onCreate loads the parallel code and name arrays and
 * checks the row of the stored code. Each tap then goes through a yes/no dialog: yes calls
 * applyLanguage, and no calls showSelection to check the previous row again.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.Arrays;

/**
 * Lists the app languages (R.array.language_names, with the codes in R.array.language_codes at the
 * same positions). The chosen code is stored as "selected_language" and its name as
 * "selected_language_name"; an empty code means the device language and removes both.
 * LanguageHelper applies the stored language to each screen it wraps, so the app is restarted
 * from the home screen after a change.
 */
public class LanguageSelectionActivity extends CustomActionBarActivity {
    /**
     * Parallel to mLanguageNames: index i of each array describes the same language, so both
     * arrays must keep the same length and order.
     */
    private String[] mLanguageCodes;
    private String[] mLanguageNames;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_selection_activity);
        setTitle(R.string.change_app_language);

        mLanguageCodes = getResources().getStringArray(R.array.language_codes);
        mLanguageNames = getResources().getStringArray(R.array.language_names);

        mListView = findViewById(android.R.id.list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, mLanguageNames));

        String selectedCode = PreferenceHelper.getStringPreference(this, "selected_language");
        // A missing preference is looked up as the empty code, so with nothing stored the row
        // whose code is empty is checked. An unknown stored code gives -1.
        int selectedPosition = Arrays.asList(mLanguageCodes).indexOf(selectedCode == null ? "" : selectedCode);
        showSelection(selectedPosition);

        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // selectedPosition is fixed when the screen is created. Tapping the already stored
            // language therefore just closes the screen, with no dialog.
            if (position == selectedPosition) {
                finish();
                return;
            }

            // The list has already moved its check to the tapped row, which is why the No button
            // calls showSelection to put the check back.
            AlertDialogHelper.DisplayMessage(this, getString(R.string.confirm_change_language),
                    R.string.button_yes, (dialog, which) -> applyLanguage(position),
                    R.string.button_no, (dialog, which) -> showSelection(selectedPosition));
        });

        setGoBackOnUp(true);
    }

    /**
     * A stored code that is not in the list leaves nothing checked.
     */
    private void showSelection(int position) {
        if (position >= 0) {
            mListView.setItemChecked(position, true);
        } else {
            mListView.clearChoices();
        }
    }

    private void applyLanguage(int position) {
        // Example: choosing the row whose code is empty removes both keys. The lookup in onCreate
        // then reads null, which maps back to that same row.
        if (TextUtils.isEmpty(mLanguageCodes[position])) {
            PreferenceHelper.removePreference(this, "selected_language");
            PreferenceHelper.removePreference(this, "selected_language_name");
        } else {
            PreferenceHelper.setStringPreference(this, "selected_language", mLanguageCodes[position]);
            PreferenceHelper.setStringPreference(this, "selected_language_name", mLanguageNames[position]);
        }

        // Every open screen was built in the old language, so the task is started again.
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK drops every activity in the current task before
        // MainActivity starts, so no screen built in the old language stays on the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
