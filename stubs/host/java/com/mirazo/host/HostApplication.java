/*
 * Sets up the device before CustomApplication.onCreate runs, so the app's own start sees a cleared
 * FileProvider cache, no WorkManager instance and a validated network.
 */
package com.mirazo.host;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.mirazo.SMSBackupRestore.CustomApplication;

import org.robolectric.Shadows;

/**
 * The host's part of creating the app: the device stand-ins are registered first, as the
 * phone's own providers exist before any app starts, and then the app's CustomApplication runs
 * as Android runs it.
 */
public class HostApplication extends CustomApplication {
    @Override
    public void onCreate() {
        DeviceProviders.register();
        AndroidKeyStoreStandIn.install();
        forgetProcessState();
        goOnline();
        super.onCreate();
    }

    /**
     * The phone is online: Robolectric's default network lacks the validated internet capability
     * that WorkManager's network constraint waits for.
     */
    private void goOnline() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * Each Robolectric test is a new device with a new data folder, but some libraries keep
     * process-wide state in static fields that outlive one test in the same JVM: FileProvider's
     * cache of resolved roots, and WorkManager's instance (the new app starts its own on demand).
     */
    private static void forgetProcessState() {
        try {
            ((java.util.Map<?, ?>) staticField(androidx.core.content.FileProvider.class, "sCache").get(null)).clear();
            staticField(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance").set(null, null);
            staticField(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static java.lang.reflect.Field staticField(Class<?> owner, String name) throws NoSuchFieldException {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
