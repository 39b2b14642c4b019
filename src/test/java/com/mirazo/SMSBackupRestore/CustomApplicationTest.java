/*
 * Starts the Robolectric HostApplication and, once AppStart.settle() returns, checks that the
 * default and reminder notification channels exist and that the version preference holds the
 * build's version name.
 */
package com.mirazo.SMSBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.host.AppStart;
import com.mirazo.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The application start prepares notification channels and records the version. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class CustomApplicationTest {

    @Test
    public void startUpCreatesChannelsAndRecordsVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppStart.settle();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("default_channel"));
        assertNotNull(manager.getNotificationChannel("reminder_channel"));
        // Compared with BuildConfig.VERSION_NAME, so the test needs no change when the version is
        // raised.
        assertEquals(BuildConfig.VERSION_NAME, PreferenceHelper.getStringPreference(context, PreferenceKeys.VERSION));
    }
}
