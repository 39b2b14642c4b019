/*
 * Serves only the calls table and checks neither READ_CALL_LOG nor WRITE_CALL_LOG, which the
 * phone's call log provider demands of any caller.
 */
package com.mirazo.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for the phone's call log provider (content://call_log/calls,
 * android.provider.CallLog.Calls), which Robolectric does not have. Serves content://call_log/calls
 * and content://call_log/calls/ID from the calls table of DeviceDatabase.
 */
public class CallLogProviderStandIn extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    private static DeviceDatabase database() {
        return DeviceProviders.getDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] where = narrow(uri, selection, selectionArgs);
        Cursor cursor = database().getReadableDatabase().query("calls", projection, where[0], argsOf(where),
                null, null, TextUtils.isEmpty(sortOrder) ? "date DESC" : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/calls";
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        checkCallsPath(uri);
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        long id = database().getWritableDatabase().insertOrThrow("calls", null, values);
        Uri result = ContentUris.withAppendedId(Uri.parse("content://call_log/calls"), id);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] where = narrow(uri, selection, selectionArgs);
        int count = database().getWritableDatabase().delete("calls", where[0], argsOf(where));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] where = narrow(uri, selection, selectionArgs);
        int count = database().getWritableDatabase().update("calls", values, where[0], argsOf(where));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private static void checkCallsPath(Uri uri) {
        if (uri.getPathSegments().isEmpty() || !"calls".equals(uri.getPathSegments().get(0))) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    /**
     * The selection (index 0) and its arguments (the rest), narrowed to the row id of the address.
     */
    private static String[] narrow(Uri uri, String selection, String[] selectionArgs) {
        checkCallsPath(uri);
        String where = selection;
        String[] args = selectionArgs;
        if (uri.getPathSegments().size() > 1) {
            where = DatabaseUtils.concatenateWhere(where, "_id = ?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[]{uri.getPathSegments().get(1)});
        }
        String[] result = new String[1 + (args == null ? 0 : args.length)];
        result[0] = where;
        if (args != null) {
            System.arraycopy(args, 0, result, 1, args.length);
        }
        return result;
    }

    private static String[] argsOf(String[] narrowed) {
        if (narrowed.length == 1) {
            return null;
        }
        String[] args = new String[narrowed.length - 1];
        System.arraycopy(narrowed, 1, args, 0, args.length);
        return args;
    }
}
