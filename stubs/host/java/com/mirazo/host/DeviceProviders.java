package com.mirazo.host;

import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Context;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Registers the device stand-ins that Robolectric lacks: the telephony providers (content://sms,
 * content://mms, content://mms-sms), the call log (content://call_log) and the contacts phone
 * lookup (content://com.android.contacts), all over one new, empty DeviceDatabase. The start and
 * the tests call register() before the app touches a provider.
 */
public final class DeviceProviders {
    private static DeviceDatabase sDatabase;

    private DeviceProviders() {
    }

    public static void register() {
        Context context = RuntimeEnvironment.getApplication();
        if (sDatabase != null) {
            sDatabase.close();
        }
        sDatabase = new DeviceDatabase(context);

        Robolectric.setupContentProvider(SmsProviderStandIn.class, "sms");
        Robolectric.setupContentProvider(MmsProviderStandIn.class, "mms");
        Robolectric.setupContentProvider(MmsSmsProviderStandIn.class, "mms-sms");
        Robolectric.setupContentProvider(CallLogProviderStandIn.class, "call_log");
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
    }

    /**
     * Adds a contact with one phone number, as the phone's contacts app would.
     */
    public static void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("number", number);
        // Writes the row directly and notifies no one, so a ContentObserver on the contacts URIs
        // is not told of the new contact, unlike an addition made through the phone's contacts
        // provider.
        getDatabase().getWritableDatabase().insert("contacts", null, values);
    }

    /**
     * Whether the telephony providers take the app's writes: a phone writes messages only for
     * the default SMS app, checked here as the app checks it (RoleManager's ROLE_SMS), and answers
     * any other app's insert with row id 0 and its update or delete with no rows.
     */
    static boolean writesMessages(Context context) {
        RoleManager roles = context.getSystemService(RoleManager.class);
        return roles.isRoleAvailable(RoleManager.ROLE_SMS) && roles.isRoleHeld(RoleManager.ROLE_SMS);
    }

    static DeviceDatabase getDatabase() {
        if (sDatabase == null) {
            throw new IllegalStateException("DeviceProviders.register() was not called");
        }
        return sDatabase;
    }
}
