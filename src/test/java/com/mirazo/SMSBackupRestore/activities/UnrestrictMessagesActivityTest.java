/*
 * Tests the tool that clears the restricted flag on MMS rows. startAndPress seeds three MMS rows
 * (restricted, not, restricted), builds the screen, presses the button and settles. When the app
 * holds the SMS role, every row ends unrestricted and a result dialog is shown. Without the role,
 * nothing changes until the change_sms_app prompt is accepted, the role is granted and the role
 * request's result is delivered back.
 */
package com.mirazo.SMSBackupRestore.activities;

import static com.mirazo.SMSBackupRestore.activities.DeleteDuplicatesActivityTest.column;
import static com.mirazo.SMSBackupRestore.activities.DeleteDuplicatesActivityTest.holdSmsRole;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.services.BackupJobFixture;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** TL2: clearing the restricted flag of MMS messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class UnrestrictMessagesActivityTest {
    private static final Uri MMS = Uri.parse("content://mms");

    private static void insertMms(int restricted) {
        ContentValues values = new ContentValues();
        values.put("thread_id", 1);
        values.put("msg_box", 1);
        values.put("restricted", restricted);
        // Rows are inserted as the default SMS app through the fixture, so seeding works even in
        // the test where the app itself lacks the role.
        BackupJobFixture.asDefaultSmsApp(() -> RuntimeEnvironment.getApplication().getContentResolver().insert(MMS, values));
    }

    private static UnrestrictMessagesActivity startAndPress() throws Exception {
        // The pattern 1, 0, 1 shows both that restricted rows are cleared and that the already
        // clear row stays 0.
        insertMms(1);
        insertMms(0);
        insertMms(1);
        UnrestrictMessagesActivity activity = Robolectric.buildActivity(UnrestrictMessagesActivity.class).setup().get();
        activity.findViewById(R.id.unrestrict_messages_button).performClick();
        AppStart.settle();
        return activity;
    }

    @Test
    public void unrestrictsEveryRestrictedMms() throws Exception {
        holdSmsRole(true);
        UnrestrictMessagesActivity activity = startAndPress();

        assertEquals(Arrays.asList("0", "0", "0"), column(MMS, "restricted"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(UnrestrictMessagesActivity.RESULT_DIALOG_TAG));
    }

    @Test
    public void withoutTheSmsRoleItRunsOnlyAfterTheRoleIsGranted() throws Exception {
        holdSmsRole(false);
        UnrestrictMessagesActivity activity = startAndPress();
        // Without the role nothing is written; the rows keep their seeded 1, 0, 1.
        assertEquals(Arrays.asList("1", "0", "1"), column(MMS, "restricted"));

        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("change_sms_app");
        String prompt = ScreenSupport.message(activity.getSupportFragmentManager(), "change_sms_app");
        // The prompt ends with the action's lowercase name and a question mark, which ties the
        // role request to this tool.
        assertTrue(prompt, prompt.endsWith(activity.getString(R.string.unrestrict_lowercase) + "?"));
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The role request is started for result with code 5000; receiveResult below reuses its
        // intent so the activity gets that result.
        assertEquals(5000, request.requestCode);

        // The role is granted before the result arrives, so the work that runs on RESULT_OK can
        // write to the provider.
        holdSmsRole(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        AppStart.settle();
        assertEquals(Arrays.asList("0", "0", "0"), column(MMS, "restricted"));
    }
}
