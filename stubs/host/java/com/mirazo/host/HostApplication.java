package com.mirazo.host;

import com.mirazo.SMSBackupRestore.CustomApplication;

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
        forgetFileProviderRoots();
        super.onCreate();
    }

    /**
     * Each Robolectric test is a new device with a new data folder, but FileProvider keeps the
     * roots it resolved in a static cache that outlives one test in the same JVM.
     */
    private static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
