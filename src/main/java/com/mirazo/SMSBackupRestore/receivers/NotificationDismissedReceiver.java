/*
 * Clears the stored last failed operation result when the dismissed notification's id extra is 7
 * and ignores any other id.
 */
package com.mirazo.SMSBackupRestore.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int originalNotificationId = intent.getExtras().getInt("original_notification_id");
        // 7 is the id of the failed operation notification
        if (originalNotificationId == 7) {
            PreferenceHelper.removePreference(context, "last_failed_operation_result");
        }
    }
}
