package com.mirazo.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * Stand-in for the phone's combined SMS/MMS provider (content://mms-sms,
 * android.provider.Telephony.MmsSms and Threads), which Robolectric does not have. Serves from
 * DeviceDatabase: content://mms-sms/conversations[?simple=true] (the threads table),
 * content://mms-sms/conversations/ID (delete: that thread's messages),
 * content://mms-sms/conversations/obsolete (delete: threads without messages),
 * content://mms-sms/canonical-addresses and content://mms-sms/threadID?recipient=... (the thread
 * of those recipients, created when missing, as Threads.getOrCreateThreadId asks for it).
 */
public class MmsSmsProviderStandIn extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    private static DeviceDatabase database() {
        return DeviceProviders.getDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String path = segments.isEmpty() ? "" : segments.get(0);
        SQLiteDatabase db = database().getReadableDatabase();
        Cursor cursor;
        switch (path) {
            case "threadID": {
                long threadId = database().getOrCreateThreadId(uri.getQueryParameters("recipient"));
                MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id"});
                matrixCursor.addRow(new Object[]{threadId});
                return matrixCursor;
            }
            case "canonical-addresses":
                cursor = db.query("canonical_addresses", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case "canonical-address": {
                String where = DatabaseUtils.concatenateWhere(selection, "_id = ?");
                String[] args = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                cursor = db.query("canonical_addresses", projection, where, args, null, null, sortOrder);
                break;
            }
            case "conversations": {
                String where = selection;
                String[] args = selectionArgs;
                if (segments.size() > 1 && TextUtils.isDigitsOnly(segments.get(1))) {
                    where = DatabaseUtils.concatenateWhere(where, "_id = ?");
                    args = DatabaseUtils.appendSelectionArgs(args, new String[]{segments.get(1)});
                }
                // Every conversations address reads the threads table here, with or without
                // simple=true, and conversations/ID yields that thread's own row; on the phone
                // only simple=true lists thread rows, the plain list gives each thread's latest
                // message, and conversations/ID gives that thread's messages.
                cursor = db.query("threads", projection, where, args, null, null,
                        TextUtils.isEmpty(sortOrder) ? "date DESC" : sortOrder);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android-dir/mms-sms";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Cannot insert into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !"conversations".equals(segments.get(0))) {
            throw new UnsupportedOperationException("Cannot delete " + uri);
        }
        SQLiteDatabase db = database().getWritableDatabase();
        int count;
        if ("obsolete".equals(segments.get(1))) {
            count = db.delete("threads", "_id NOT IN (SELECT thread_id FROM sms WHERE thread_id IS NOT NULL)"
                    + " AND _id NOT IN (SELECT thread_id FROM pdu WHERE thread_id IS NOT NULL)", null);
        } else {
            String where = DatabaseUtils.concatenateWhere(selection, "thread_id = ?");
            String[] args = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{segments.get(1)});
            count = db.delete("sms", where, args);
            database().deleteMmsChildren(where, args);
            count += db.delete("pdu", where, args);
            database().updateThreads();
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !"conversations".equals(segments.get(0)) || !TextUtils.isDigitsOnly(segments.get(1))) {
            throw new UnsupportedOperationException("Cannot update " + uri);
        }
        // This stub writes the values to the thread row and sends no change notice, where the
        // phone's provider applies an update of conversations/ID to the SMS and MMS messages of
        // that thread.
        return database().getWritableDatabase().update("threads", values, "_id = ?", new String[]{segments.get(1)});
    }
}
