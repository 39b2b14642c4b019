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
        super.onCreate();
    }
}
