/*
 * Checks that dismissing notification id 7 removes the stored failed-operation result while any
 * other id leaves it: the test stores the preference, dismisses id 3 and expects it kept, then
 * dismisses id 7 and expects it gone.
 */
package com.mirazo.SMSBackupRestore.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Dismissing the failed-operation notification (id 7) forgets the failed result. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class NotificationDismissedReceiverTest {

    /**
     * Builds the intent a dismissal delivers and calls onReceive directly on the test thread, so
     * the preference change is done before the next assertion runs.
     */
    private static void dismiss(Application context, int notificationId) {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.putExtra("original_notification_id", notificationId);
        new NotificationDismissedReceiver().onReceive(context, intent);
    }

    @Test
    public void dismissingFailedNotificationClearsResultOtherIdsKeepIt() {
        Application context = RuntimeEnvironment.getApplication();
        PreferenceHelper.setStringPreference(context, "last_failed_operation_result", "failed");

        // Id 3 shows that the receiver checks the id instead of clearing the result on any
        // dismissal.
        dismiss(context, 3);
        assertTrue(PreferenceHelper.preferenceExists(context, "last_failed_operation_result"));

        dismiss(context, 7);
        assertFalse(PreferenceHelper.preferenceExists(context, "last_failed_operation_result"));
    }
}
