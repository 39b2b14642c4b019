/*
 * Tests ConversationListActivity in two modes using BackupJobFixture, which seeds messages, holds
 * the backup folder and runs the backup service a screen starts. In the first test the list is
 * reached from CreateBackupActivity, where one conversation is ticked and excluded. The choice is
 * then read from preferences and from the create screen's label, and the written backup is parsed
 * to show the excluded thread is absent. In the second test the pick_single extra turns the list
 * into a picker that returns one thread and leaves the saved selection alone.
 */
package com.mirazo.SMSBackupRestore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.Conversation;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.SMSBackupRestore.utilities.BackupContentHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

/** Conversations picked on ConversationListActivity limit the backup; the single-pick mode returns one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ConversationListActivityTest {
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh fixture and calls seed()
     * itself before opening screens.
     */
    private final BackupJobFixture f = new BackupJobFixture();

    /** Taps the row of the conversation with that number. */
    private static Conversation tap(ConversationListActivity activity, String number) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Conversation conversation = (Conversation) list.getAdapter().getItem(i);
            // Rows are matched by their header text rather than by position, so the test does not
            // depend on row order.
            if (conversation.getNameOrNumberForHeader().contains(number)) {
                list.performItemClick(null, i, i);
                return conversation;
            }
        }
        // Failing here reports a missing conversation directly, instead of as an unclear assert
        // later.
        throw new AssertionError("no conversation with " + number);
    }

    private static ActivityController<ConversationListActivity> open(Intent intent) throws Exception {
        // setup() and then settle, so the rows are loaded before the caller taps one.
        ActivityController<ConversationListActivity> controller = Robolectric.buildActivity(ConversationListActivity.class, intent).setup();
        AppStart.settle();
        return controller;
    }

    @Test
    public void excludingATickedConversationLeavesItOutOfTheBackup() throws Exception {
        f.seed();
        ActivityController<CreateBackupActivity> createController = Robolectric.buildActivity(CreateBackupActivity.class).setup();
        CreateBackupActivity create = createController.get();
        AppStart.settle();
        // Turning on the switch enables selected conversations, and the label below then opens the
        // list screen. The create screen is paused, as it would be when another activity covers
        // it.
        create.findViewById(R.id.create_backup_selected_conversations_switch).performClick();
        create.findViewById(R.id.create_backup_conversations_selected_textView).performClick();
        createController.pause();

        // The intent the create screen started is used to open the list.
        ActivityController<ConversationListActivity> controller = open(Shadows.shadowOf(create).getNextStartedActivity());
        ConversationListActivity list = controller.get();
        Conversation first = tap(list, "+15551110001");
        list.findViewById(R.id.conversation_list_exclude_radioButton).performClick();
        list.findViewById(R.id.conversation_list_done_button).performClick();
        assertTrue(list.isFinishing());
        // The list is paused as a closing screen would be before the stored choices are read.
        controller.pause();

        // With one conversation ticked, the selection is stored as just that thread id in text
        // form.
        assertEquals(String.valueOf(first.getThreadId()), PreferenceHelper.getStringPreference(f.app, "selected_conversations"));
        assertTrue(PreferenceHelper.getBooleanPreference(f.app, "exclude_selected_conversations"));

        // On resume the create screen redraws its label from those preferences, here the plural
        // text for one conversation.
        createController.resume();
        AppStart.settle();
        assertEquals(create.getResources().getQuantityString(R.plurals.number_of_conversations_selected, 1, 1),
                ((TextView) create.findViewById(R.id.create_backup_conversations_selected_textView)).getText().toString());
        create.findViewById(R.id.create_backup_now_textView).performClick();
        AppStart.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        // Runs the backup service that confirming the dialog started, so the sms- file exists in
        // f.folder afterwards.
        f.runStartedService();

        String messages = null;
        // Keeps the last name in the listing that starts with sms-.
        for (String name : f.folder.list()) {
            messages = name.startsWith("sms-") ? name : messages;
        }
        Set<String> numbers = new HashSet<>();
        for (Message m : BackupContentHelper.instance().getMessageListForExport(f.app, f.file(messages), null, 0, 0, false)) {
            numbers.add(m.getNumber());
        }
        // Only the other seeded conversation's number is left, which shows the exclusion was
        // applied to the written file.
        assertEquals(Set.of("+15551110002"), numbers);
    }

    @Test
    public void singlePickReturnsTheThreadAndKeepsTheSavedSelection() throws Exception {
        f.seed();
        // A saved selection of 7 is put in place first, so the test can show that a single pick
        // does not overwrite it.
        PreferenceHelper.setStringPreference(f.app, "selected_conversations", "7");
        Intent intent = new Intent(f.app, ConversationListActivity.class).putExtra("pick_single", true);
        ActivityController<ConversationListActivity> controller = open(intent);
        Conversation picked = tap(controller.get(), "+15551110002");
        controller.pause();

        ShadowActivity shadow = Shadows.shadowOf(controller.get());
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // -1 is the default, so a missing thread_id extra fails this assert instead of matching by
        // chance.
        assertEquals(picked.getThreadId(), shadow.getResultIntent().getLongExtra("thread_id", -1));
        assertEquals(picked.getNameOrNumberForHeader(), shadow.getResultIntent().getStringExtra("display_name"));
        assertEquals("7", PreferenceHelper.getStringPreference(f.app, "selected_conversations"));
    }
}
