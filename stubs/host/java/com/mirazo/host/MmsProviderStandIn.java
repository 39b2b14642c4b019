package com.mirazo.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Stand-in for the phone's MMS provider (content://mms, android.provider.Telephony.Mms), which
 * Robolectric does not have. Serves from DeviceDatabase:
 * content://mms and content://mms/ID (table pdu, dates in seconds; the box paths inbox, sent,
 * drafts, outbox filter msg_box), content://mms/ID/part and content://mms/part[/ID] (table part;
 * a part that is not text gets a data file, read and written through openFile of
 * content://mms/part/ID), and content://mms/ID/addr (table addr). Like the phone's provider it
 * writes only while the app is the default SMS app (DeviceProviders.writesMessages).
 */
public class MmsProviderStandIn extends ContentProvider {
    private static final List<String> BOXES = java.util.Arrays.asList("all", "inbox", "sent", "drafts", "outbox");

    @Override
    public boolean onCreate() {
        return true;
    }

    private static DeviceDatabase database() {
        return DeviceProviders.getDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target target = new Target(uri, selection, selectionArgs);
        SQLiteDatabase db = database().getReadableDatabase();
        String order = sortOrder;
        if (TextUtils.isEmpty(order)) {
            order = "pdu".equals(target.table) ? "date DESC" : "_id";
        }
        Cursor cursor = db.query(target.table, projection, target.selection, target.selectionArgs, null, null, order);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Target target = new Target(uri, null, null);
        return "part".equals(target.table)
                ? queryPartContentType(target) : "vnd.android.cursor.dir/mms";
    }

    private String queryPartContentType(Target target) {
        try (Cursor cursor = database().getReadableDatabase().query("part", new String[]{"ct"}, target.selection,
                target.selectionArgs, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (!DeviceProviders.writesMessages(getContext())) {
            return uri.buildUpon().appendPath("0").build();
        }
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        List<String> segments = uri.getPathSegments();
        SQLiteDatabase db = database().getWritableDatabase();

        if (segments.size() == 2 && "part".equals(segments.get(1))) {
            long messageId = Long.parseLong(segments.get(0));
            values.put("mid", messageId);
            values.remove("_data");
            long partId = db.insertOrThrow("part", null, values);
            String contentType = values.getAsString("ct");
            // Text and SMIL parts keep their content in the text column; other parts get a file.
            Uri partUri = ContentUris.withAppendedId(Uri.parse("content://mms/part"), partId);
            if (!"text/plain".equals(contentType) && !"application/smil".equals(contentType)) {
                File dataFile = new File(database().getPartsFolder(), "PART_" + partId);
                ContentValues data = new ContentValues();
                data.put("_data", dataFile.getAbsolutePath());
                db.update("part", data, "_id = ?", new String[]{String.valueOf(partId)});
                registerDataStreams(partUri, dataFile);
            }
            return partUri;
        }

        if (segments.size() == 2 && "addr".equals(segments.get(1))) {
            values.put("msg_id", Long.parseLong(segments.get(0)));
            long addrId = db.insertOrThrow("addr", null, values);
            return ContentUris.withAppendedId(Uri.parse("content://mms/" + segments.get(0) + "/addr"), addrId);
        }

        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis() / 1000);
        }
        int box = segments.isEmpty() ? -1 : BOXES.indexOf(segments.get(0));
        if (!values.containsKey("msg_box") && box > 0) {
            values.put("msg_box", box);
        }
        long id = db.insertOrThrow("pdu", null, values);
        database().updateThreads();
        Uri result = ContentUris.withAppendedId(Uri.parse("content://mms"), id);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!DeviceProviders.writesMessages(getContext())) {
            return 0;
        }
        Target target = new Target(uri, selection, selectionArgs);
        SQLiteDatabase db = database().getWritableDatabase();
        int count;
        if ("pdu".equals(target.table)) {
            database().deleteMmsChildren(target.selection, target.selectionArgs);
            count = db.delete("pdu", target.selection, target.selectionArgs);
            database().updateThreads();
        } else {
            count = db.delete(target.table, target.selection, target.selectionArgs);
        }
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
        Target target = new Target(uri, selection, selectionArgs);
        int count = database().getWritableDatabase().update(target.table, values, target.selection, target.selectionArgs);
        if ("pdu".equals(target.table)) {
            database().updateThreads();
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * The data file of content://mms/part/ID. Like the telephony provider, a part without a data
     * column (a text part) has no file to open.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target target = new Target(uri, null, null);
        if (!"part".equals(target.table)) {
            throw new FileNotFoundException("No file for " + uri);
        }
        String path;
        try (Cursor cursor = database().getReadableDatabase().query("part", new String[]{"_data"}, target.selection,
                target.selectionArgs, null, null, null)) {
            path = cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        if (TextUtils.isEmpty(path)) {
            throw new FileNotFoundException("Column _data not found.");
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode)
                | (mode.contains("w") ? ParcelFileDescriptor.MODE_CREATE : 0));
    }

    /**
     * Streams of the part's data file for ContentResolver.openInputStream and openOutputStream.
     * Robolectric hands them out before it asks openFile, whose ParcelFileDescriptor would need
     * java.io opened to reflection on Java 17. A file that does not exist yet is not read.
     */
    private void registerDataStreams(Uri partUri, final File dataFile) {
        ShadowContentResolver contentResolver = Shadows.shadowOf(getContext().getContentResolver());
        contentResolver.registerInputStreamSupplier(partUri, () -> {
            try {
                return dataFile.exists() ? new FileInputStream(dataFile) : null;
            } catch (FileNotFoundException ex) {
                return null;
            }
        });
        contentResolver.registerOutputStreamSupplier(partUri, () -> {
            try {
                return new FileOutputStream(dataFile);
            } catch (FileNotFoundException ex) {
                return null;
            }
        });
    }

    /**
     * The table, and the caller's selection narrowed by the ids and box that the address names.
     */
    private static final class Target {
        final String table;
        final String selection;
        final String[] selectionArgs;

        Target(Uri uri, String selection, String[] selectionArgs) {
            List<String> segments = uri.getPathSegments();
            String where = selection;
            String[] args = selectionArgs;
            String tableName = "pdu";

            if (!segments.isEmpty() && "part".equals(segments.get(0))) {
                // content://mms/part or content://mms/part/ID
                tableName = "part";
                if (segments.size() > 1) {
                    where = DatabaseUtils.concatenateWhere(where, "_id = ?");
                    args = DatabaseUtils.appendSelectionArgs(args, new String[]{segments.get(1)});
                }
            } else if (segments.size() >= 2 && ("part".equals(segments.get(1)) || "addr".equals(segments.get(1)))) {
                // content://mms/ID/part or content://mms/ID/addr[/ADDR_ID]
                tableName = segments.get(1);
                where = DatabaseUtils.concatenateWhere(where, ("part".equals(tableName) ? "mid" : "msg_id") + " = ?");
                args = DatabaseUtils.appendSelectionArgs(args, new String[]{segments.get(0)});
                if (segments.size() > 2) {
                    where = DatabaseUtils.concatenateWhere(where, "_id = ?");
                    args = DatabaseUtils.appendSelectionArgs(args, new String[]{segments.get(2)});
                }
            } else if (!segments.isEmpty()) {
                String last = uri.getLastPathSegment();
                if (TextUtils.isDigitsOnly(last)) {
                    where = DatabaseUtils.concatenateWhere(where, "_id = ?");
                    args = DatabaseUtils.appendSelectionArgs(args, new String[]{last});
                }
                int box = BOXES.indexOf(segments.get(0));
                if (box > 0) {
                    where = DatabaseUtils.concatenateWhere(where, "msg_box = ?");
                    args = DatabaseUtils.appendSelectionArgs(args, new String[]{String.valueOf(box)});
                }
            }

            this.table = tableName;
            this.selection = where;
            this.selectionArgs = args;
        }
    }
}
