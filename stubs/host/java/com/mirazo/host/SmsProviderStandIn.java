/*
 * Every query, update and delete goes through Selection, which ANDs the caller's selection with an
 * _id condition when the last path segment is all digits and a type condition when the first
 * segment names a box other than all; any other path leaves the selection unchanged.
 */
package com.mirazo.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the phone's SMS provider (content://sms, android.provider.Telephony.Sms), which
 * Robolectric does not have. Serves content://sms, content://sms/ID and the box paths
 * (content://sms/inbox, sent, draft, outbox, failed, queued) from the sms table of
 * DeviceDatabase. An SMS inserted without a thread_id gets the thread of its address, and the
 * threads are updated after every change. Like the phone's provider it writes only while the app
 * is the default SMS app (DeviceProviders.writesMessages).
 */
public class SmsProviderStandIn extends ContentProvider {
    private static final List<String> BOXES = java.util.Arrays.asList("all", "inbox", "sent", "draft", "outbox",
            "failed", "queued");

    @Override
    public boolean onCreate() {
        return true;
    }

    private static DeviceDatabase database() {
        return DeviceProviders.getDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Selection where = new Selection(uri, selection, selectionArgs);
        SQLiteDatabase db = database().getReadableDatabase();
        Cursor cursor = db.query("sms", projection, where.selection, where.selectionArgs, null, null,
                TextUtils.isEmpty(sortOrder) ? "date DESC" : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().size() > 0 && TextUtils.isDigitsOnly(uri.getLastPathSegment())
                ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (!DeviceProviders.writesMessages(getContext())) {
            return uri.buildUpon().appendPath("0").build();
        }
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        String box = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (!values.containsKey("type") && box != null && BOXES.indexOf(box) > 0) {
            values.put("type", BOXES.indexOf(box));
        }
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        if (!values.containsKey("thread_id") || values.get("thread_id") == null) {
            String address = values.getAsString("address");
            if (!TextUtils.isEmpty(address)) {
                values.put("thread_id", database().getOrCreateThreadId(Collections.singletonList(address)));
            }
        }

        long id = database().getWritableDatabase().insertOrThrow("sms", null, values);
        database().updateThreads();
        Uri result = ContentUris.withAppendedId(Uri.parse("content://sms"), id);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!DeviceProviders.writesMessages(getContext())) {
            return 0;
        }
        Selection where = new Selection(uri, selection, selectionArgs);
        int count = database().getWritableDatabase().delete("sms", where.selection, where.selectionArgs);
        database().updateThreads();
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!DeviceProviders.writesMessages(getContext())) {
            return 0;
        }
        Selection where = new Selection(uri, selection, selectionArgs);
        int count = database().getWritableDatabase().update("sms", values, where.selection, where.selectionArgs);
        database().updateThreads();
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * The caller's selection narrowed by the row id or box of the address.
     */
    private static final class Selection {
        final String selection;
        final String[] selectionArgs;

        Selection(Uri uri, String selection, String[] selectionArgs) {
            String where = selection;
            String[] args = selectionArgs;
            List<String> segments = uri.getPathSegments();
            if (!segments.isEmpty()) {
                String last = uri.getLastPathSegment();
                if (TextUtils.isDigitsOnly(last)) {
                    where = DatabaseUtils.concatenateWhere(where, "_id = ?");
                    args = DatabaseUtils.appendSelectionArgs(args, new String[]{last});
                }
                int box = BOXES.indexOf(segments.get(0));
                if (box > 0) {
                    where = DatabaseUtils.concatenateWhere(where, "type = ?");
                    args = DatabaseUtils.appendSelectionArgs(args, new String[]{String.valueOf(box)});
                }
            }
            this.selection = where;
            this.selectionArgs = args;
        }
    }
}
