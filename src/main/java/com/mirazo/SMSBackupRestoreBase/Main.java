/*
 * Holds the abstract main screen for SMS backup. setupView builds the screen: its buttons either
 * call base-class operations or pass numeric codes to askForFileNameToLoad and performAction. The
 * new-backup dialog has a fixed sequence. createViewForNewBackupDialog seeds its controls from
 * stored preferences and keeps them in a holder set as the view's tag. Later,
 * getFileNameFromBackupDialogView reads that holder back, writes the choices to preferences and
 * returns the typed name. Subclasses supply the conversation-selection intent and the search
 * screen.
 */
package com.mirazo.SMSBackupRestoreBase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mirazo.BackupRestoreCommon.BackupFileDialogViewHolder;
import com.mirazo.BackupRestoreCommon.BackupProcessor;
import com.mirazo.BackupRestoreCommon.MainActivityBase;
import com.mirazo.BackupRestoreCommon.TaskRunner;
import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.LanguageHelper;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.SdkHelper;

/**
 * Both abstract methods at the end must be supplied before this screen can be used: the
 * conversation-selection intent is started from the backup dialog, and openSearch is called from
 * the search button.
 */
public abstract class Main extends MainActivityBase
{
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The base class handles the change first; then the app language is applied again to the
        // new configuration.
        super.onConfigurationChanged(newConfig);

        LanguageHelper.updateAppLanguage(this, getResources(), newConfig, false);
        // Rebuilding inflates the layout again, so its strings load in the current language; all
        // button listeners and the status view are bound anew.
        setupView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Preference defaults are written from backup_preferences before setupView, so the status
        // and dialog reads find stored values; readAgain true makes the defaults pass run even if
        // it has run before.
        PreferenceManager.setDefaultValues(this, R.layout.backup_preferences, /*readAgain*/true);
        setupView();
        checkForMessagesToDisplay();
    }

    // ==========================================
    // Methods for Menu
    // ==========================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Starts as handled, and only an unmatched item resets it to false, so the system can pass
        // that event on.
        boolean handled = true;
        if (item.getItemId() == R.id.main_menu_help)
        {
            openHelp();
        }
        else if (item.getItemId() == R.id.main_menu_preferences)
        {
            openPreferences();
        }
        else if (item.getItemId() == R.id.main_menu_email)
        {
            // This item opens the same file chooser as the restore and view buttons, with code 1
            // instead of 2 or 3.
            askForFileNameToLoad(1);
        }
        else if (item.getItemId() == R.id.main_menu_contact)
        {
            LogHelper.contactMe(this);
        }
        else if (item.getItemId() == R.id.main_menu_send_log)
        {
            LogHelper.sendLogs(this);
        }
        else
        {
            handled = false;
        }
        return handled;
    }

    // ==========================================
    // MainActivityBase abstract method implementation
    // ==========================================

    @Override
    protected Intent createHelpActivityIntent()
    {
        return new Intent(this, Help.class);
    }

    @Override
    protected View createViewForNewBackupDialog(final Context context, String backupFileName)
    {
        LayoutInflater inflator = LayoutInflater.from(context);
        // Inflated with no parent, because the view is handed to a dialog; the root's layout
        // parameters are therefore not applied here.
        View view = inflator.inflate(R.layout.new_sms_backup_dialog, null);

        // Create a holder
        final BackupFileDialogViewHolder viewHolder = new BackupFileDialogViewHolder();

        // Initialize controls and add listeners as needed
        viewHolder.FileNameEditText = (EditText)view.findViewById(R.id.new_sms_backup_dialog_edittext);
        viewHolder.FileNameEditText.setText(backupFileName);

        viewHolder.MmsCheckBox = (CheckBox)view.findViewById(R.id.new_sms_backup_dialog_mms_checkbox);
        // The initial state is set before any listener is attached, so loading the stored value
        // raises no prompt.
        viewHolder.MmsCheckBox.setChecked(PreferenceHelper.getBooleanPreference(context, "enable_mms_backup"));

        viewHolder.EmojiCheckBox = (CheckBox)view.findViewById(R.id.new_sms_backup_dialog_emoji_checkbox);
        viewHolder.EmojiCheckBox.setChecked(PreferenceHelper.getBooleanPreference(context, "store_invalid_characters"));
        // Checking the box shows a warning whose No button unchecks it again, while Yes leaves it
        // checked; unchecking shows nothing, because only isChecked true prompts.
        viewHolder.EmojiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    AlertDialogHelper.DisplayMessage(context, context.getString(R.string.include_emoji_warning),
                        R.string.button_yes, null,
                        R.string.button_no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                buttonView.setChecked(false);
                            }
                        });
                }
            }
        });

        viewHolder.AllConversationsRadioButton = (RadioButton)view.findViewById(R.id.new_sms_backup_dialog_conversations_all_radio);
        viewHolder.SelectedConversationsRadioButton = (RadioButton)view.findViewById(R.id.new_sms_backup_dialog_conversations_selected_radio);

        // One of the two radio buttons is checked from the stored preference before the click
        // listener is attached.
        if (PreferenceHelper.getBooleanPreference(context, "Selected Conversations Only"))
        {
            viewHolder.SelectedConversationsRadioButton.setChecked(true);
        }
        else
        {
            viewHolder.AllConversationsRadioButton.setChecked(true);
        }

        // A click listener is used here rather than a checked-change listener, so the notice
        // appears on every tap, even when the button is already selected; the button stays
        // selected either way.
        viewHolder.SelectedConversationsRadioButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                AlertDialogHelper.DisplayMessage(context,
                    context.getString(R.string.conversation_selection_screen_will_open),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // A failure to start the selection screen is logged and the dialog
                            // stays open with its current choices.
                            try
                            {
                                context.startActivity(createSelectConversationsActivityIntent());
                            }
                            catch (Exception ex)
                            {
                                LogHelper.logError("Could not start Conversation View", ex);
                            }
                        }
                    });
            }
        });

        viewHolder.DriveImageButton = (ImageButton)view.findViewById(R.id.new_sms_backup_dialog_drive_imagebutton);
        // The icon runs the same check as the Drive checkbox, with code 2 and true. It ignores the
        // result, so the checkbox is not changed by the icon.
        viewHolder.DriveImageButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                BackupPreferencesFragment.allowCheckChange(context, true, 2);
            }
        });

        viewHolder.DriveCheckBox = (CheckBox)view.findViewById(R.id.new_sms_backup_dialog_drive_checkbox);
        viewHolder.DriveCheckBox.setChecked(PreferenceHelper.getBooleanPreference(context, "send_backup_drive"));
        // A refused check turns the box back off. That change fires this listener again with
        // false; if that call also returns false, setChecked(false) changes nothing and no further
        // callback follows.
        viewHolder.DriveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!BackupPreferencesFragment.allowCheckChange(context, isChecked, 2))
                {
                    ((CheckBox)buttonView).setChecked(false);
                }
            }
        });

        viewHolder.DropBoxImageButton = (ImageButton)view.findViewById(R.id.new_sms_backup_dialog_dropbox_imagebutton);
        viewHolder.DropBoxImageButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                BackupPreferencesFragment.allowCheckChange(context, true, 3);
            }
        });

        viewHolder.DropBoxCheckBox = (CheckBox)view.findViewById(R.id.new_sms_backup_dialog_dropbox_checkbox);
        viewHolder.DropBoxCheckBox.setChecked(PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox"));
        viewHolder.DropBoxCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!BackupPreferencesFragment.allowCheckChange(context, isChecked, 3))
                {
                    ((CheckBox)buttonView).setChecked(false);
                }
            }
        });

        viewHolder.EmailImageButton = (ImageButton)view.findViewById(R.id.new_sms_backup_dialog_email_imagebutton);
        viewHolder.EmailImageButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                BackupPreferencesFragment.allowCheckChange(context, true, 1);
            }
        });

        viewHolder.EmailCheckBox = (CheckBox)view.findViewById(R.id.new_sms_backup_dialog_email_checkbox);
        viewHolder.EmailCheckBox.setChecked(PreferenceHelper.getBooleanPreference(context, "send_backup_email"));
        // The email box follows the same pattern, with code 1.
        viewHolder.EmailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!BackupPreferencesFragment.allowCheckChange(context, isChecked, 1))
                {
                    ((CheckBox)buttonView).setChecked(false);
                }
            }
        });

        viewHolder.LocalOnlyRadioButton = (RadioButton)view.findViewById(R.id.new_sms_backup_dialog_destinations_local_radio);
        viewHolder.LocalPlusUploadRadioButton = (RadioButton)view.findViewById(R.id.new_sms_backup_dialog_destinations_local_plus_radio);

        // Local-only is preselected exactly when none of the three upload preferences is set; this
        // is the same test isLocalOnlyBackup applies. The upload controls are hidden in that case.
        if (!viewHolder.DriveCheckBox.isChecked() && !viewHolder.DropBoxCheckBox.isChecked() && !viewHolder.EmailCheckBox.isChecked())
        {
            viewHolder.LocalOnlyRadioButton.setChecked(true);
            ToggleUploadCheckBoxes(viewHolder, false);
        }
        else
        {
            viewHolder.LocalPlusUploadRadioButton.setChecked(true);
            ToggleUploadCheckBoxes(viewHolder, true);
        }

        // Both radio listeners give the same visibility when the selection moves: local-only
        // turning off shows the upload controls, and local-plus turning on shows them too.
        viewHolder.LocalOnlyRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                ToggleUploadCheckBoxes(viewHolder, !isChecked);
            }
        });

        viewHolder.LocalPlusUploadRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                ToggleUploadCheckBoxes(viewHolder, isChecked);
            }
        });

        // Save the holder
        view.setTag(viewHolder);

        // The holder stored on the tag is how getFileNameFromBackupDialogView finds these
        // controls, so that method must receive this same view.
        return view;
    }

    @Override
    protected BackupProcessor getBackupProcessor()
    {
        // Every call returns the processor's shared instance, not a new object.
        return SmsBackupProcessor.Instance();
    }

    @Override
    protected String getFileNameFromBackupDialogView(Context context, View view)
    {
        // Get the holder
        BackupFileDialogViewHolder viewHolder = (BackupFileDialogViewHolder)view.getTag();

        // Update preferences as needed
        if (viewHolder.LocalOnlyRadioButton.isChecked())
        {
            // Local-only clears all three upload preferences even if their hidden checkboxes are
            // still checked. For example, Drive checked plus the local-only radio stores Drive as
            // false.
            PreferenceHelper.setBooleanPreference(context, "send_backup_drive", false);
            PreferenceHelper.setBooleanPreference(context, "send_backup_dropbox", false);
            PreferenceHelper.setBooleanPreference(context, "send_backup_email", false);
        }
        else
        {
            PreferenceHelper.setBooleanPreference(context, "send_backup_drive", viewHolder.DriveCheckBox.isChecked());
            PreferenceHelper.setBooleanPreference(context, "send_backup_dropbox", viewHolder.DropBoxCheckBox.isChecked());
            PreferenceHelper.setBooleanPreference(context, "send_backup_email", viewHolder.EmailCheckBox.isChecked());
        }

        // The MMS, emoji and selection choices are stored whichever destination is chosen.
        PreferenceHelper.setBooleanPreference(context, "enable_mms_backup", viewHolder.MmsCheckBox.isChecked());
        PreferenceHelper.setBooleanPreference(context, "store_invalid_characters", viewHolder.EmojiCheckBox.isChecked());
        PreferenceHelper.setBooleanPreference(context, "Selected Conversations Only", viewHolder.SelectedConversationsRadioButton.isChecked());

        // The text is returned exactly as typed; no trimming or validation happens here.
        return viewHolder.FileNameEditText.getText().toString();
    }

    @Override
    protected TaskRunner getTaskRunner()
    {
        // A new runner is created for each request, bound to this activity.
        return new SmsTaskRunner(this);
    }

    @Override
    protected boolean isLocalOnlyBackup()
    {
        // True only when all three upload preferences are false; one set preference makes the
        // backup not local-only.
        return !PreferenceHelper.getBooleanPreference(this, "send_backup_drive") &&
            !PreferenceHelper.getBooleanPreference(this, "send_backup_dropbox") &&
            !PreferenceHelper.getBooleanPreference(this, "send_backup_email");
    }

    @Override
    protected boolean processBackButtonPress(Context context)
    {
        // On KitKat and later, a successful base result is replaced by the outcome of restoring
        // the default SMS app; when the base refuses, or on older systems, the base result is
        // returned.
        boolean ok = super.processBackButtonPress(context);

        if (ok)
        {
            if (SdkHelper.hasKitKat())
            {
                return SmsCompat.checkAndRestoreDefaultApp(context, this);
            }
        }

        return ok;
    }

    // ==========================================
    // Private methods
    // ==========================================

    private void setupView()
    {
        // setContentView replaces the whole view tree, so every listener and the status view below
        // must be bound again on each call.
        setContentView(R.layout.main);
        // Backup
        Button backupButton = (Button)findViewById(R.id.mBackupButton);
        backupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                performBackup();
            }
        });

        // Restore
        final Button restoreButton = (Button)findViewById(R.id.mRestoreButton);
        restoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                askForFileNameToLoad(2);
            }
        });

        // Delete existing messages
        final Button deleteButton = (Button)findViewById(R.id.mDeleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Yes asks for confirmation only; No passes null, so it just closes the dialog.
                AlertDialogHelper.DisplayMessage(Main.this, getString(R.string.delete_confirm_text),
                        R.string.button_yes,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // From KitKat on, only the default SMS app may write to the SMS
                                // provider, so action 5 runs only when the switch call reports
                                // true. Older systems run it directly.
                                if (SdkHelper.hasKitKat())
                                {
                                    if (SmsCompat.checkAndChangeToDefaultApp(Main.this, getString(R.string.delete)))
                                    {
                                        performAction(5);
                                    }
                                }
                                else
                                {
                                    performAction(5);
                                }
                            }
                        },
                        R.string.button_no, null);
            }
        });

        // Delete Backups
        final Button deleteBackupsButton = (Button)findViewById(R.id.mDeleteBackupsButton);
        deleteBackupsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                deleteBackupFiles();
            }
        });

        // Search
        final Button searchButton = (Button)findViewById(R.id.mSearchButton);
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openSearch();
            }
        });

        // View backups
        final Button viewButton = (Button)findViewById(R.id.mViewButton);
        viewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                askForFileNameToLoad(3);
            }
        });

        // The inherited status field is reassigned on every rebuild, because the previous TextView
        // left with the old layout.
        mBackupStatusTextView = (TextView)findViewById(R.id.main_status_textview);
        updateBackupStatus();

        addAdditionalControls();
        // The font-size hook is registered on the newly inflated root layout, after the additional
        // controls are added to it.
        registerToUpdateButtonFontSize((ViewGroup)findViewById(R.id.mMainLayout));
    }

    /**
     * GONE rather than INVISIBLE, so hidden upload controls take no space in the dialog.
     */
    private void ToggleUploadCheckBoxes(BackupFileDialogViewHolder viewHolder, boolean show)
    {
        if (show)
        {
            viewHolder.DriveCheckBox.setVisibility(View.VISIBLE);
            viewHolder.DropBoxCheckBox.setVisibility(View.VISIBLE);
            viewHolder.EmailCheckBox.setVisibility(View.VISIBLE);

            viewHolder.DriveImageButton.setVisibility(View.VISIBLE);
            viewHolder.DropBoxImageButton.setVisibility(View.VISIBLE);
            viewHolder.EmailImageButton.setVisibility(View.VISIBLE);
        }
        else
        {
            viewHolder.DriveCheckBox.setVisibility(View.GONE);
            viewHolder.DropBoxCheckBox.setVisibility(View.GONE);
            viewHolder.EmailCheckBox.setVisibility(View.GONE);

            viewHolder.DriveImageButton.setVisibility(View.GONE);
            viewHolder.DropBoxImageButton.setVisibility(View.GONE);
            viewHolder.EmailImageButton.setVisibility(View.GONE);
        }
    }

    // =============================================
    // Abstract Methods
    // =============================================

    abstract protected Intent createSelectConversationsActivityIntent();
    /**
     * Opened by the search button bound in setupView.
     */
    abstract protected void openSearch();
}
