/*
 * Answers only phone lookups and makes no READ_CONTACTS check; every other contacts path throws
 * IllegalArgumentException here, while the phone's provider serves them.
 */
package com.mirazo.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

/**
 * Stand-in for the phone's contacts provider (content://com.android.contacts), which Robolectric
 * does not have, as far as the app reads it: the phone lookup
 * content://com.android.contacts/phone_lookup/NUMBER (ContactsContract.PhoneLookup) answers the
 * contacts of DeviceDatabase whose number matches, with the columns _id, display_name and number.
 * Contacts are added with DeviceProviders.addContact.
 */
public class ContactsProviderStandIn extends ContentProvider {
    private static final String[] DEFAULT_PROJECTION = {ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !"phone_lookup".equals(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String number = segments.get(1);
        String[] columns = projection == null ? DEFAULT_PROJECTION : projection;
        MatrixCursor result = new MatrixCursor(columns);
        try (Cursor cursor = DeviceProviders.getDatabase().getReadableDatabase().query("contacts",
                new String[]{"_id", "display_name", "number"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                if (!DeviceDatabase.isSameAddress(number, cursor.getString(2))) {
                    continue;
                }
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (columns[i]) {
                        case ContactsContract.PhoneLookup._ID:
                        case ContactsContract.PhoneLookup.CONTACT_ID:
                            row[i] = cursor.getLong(0);
                            break;
                        case ContactsContract.PhoneLookup.DISPLAY_NAME:
                            row[i] = cursor.getString(1);
                            break;
                        case ContactsContract.PhoneLookup.NUMBER:
                            row[i] = cursor.getString(2);
                            break;
                        default:
                            row[i] = null;
                            break;
                    }
                }
                result.addRow(row);
            }
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return ContactsContract.Contacts.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert always throws here, and so do update and delete below, whereas the phone's
        // contacts provider accepts all three from apps holding WRITE_CONTACTS.
        throw new UnsupportedOperationException("Contacts are added with DeviceProviders.addContact");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Cannot delete " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Cannot update " + uri);
    }
}
