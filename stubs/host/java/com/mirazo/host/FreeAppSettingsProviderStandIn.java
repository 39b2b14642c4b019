/*
 * Queries ignore the address, projection, selection and sort order and return every setting in the
 * map's order, and openFile ignores the requested mode. Settings are copied in at registration, so
 * later changes to the caller's map are not seen.
 */
package com.mirazo.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the free app's exported settings provider (its .utilities.SettingsProvider, at
 * content://com.mirazo.SMSBackupRestore/.utilities.SettingsProvider). That provider belongs to
 * another app, which is not on this host. A test registers this one with the settings the free
 * app would hold and the folder of its archive files: a query answers one (key, value) row per
 * setting, and a "?file=NAME" address opens that archive file for reading.
 */
public class FreeAppSettingsProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.mirazo.SMSBackupRestore";

    private final Map<String, String> mSettings = new LinkedHashMap<>();
    private File mArchiveFolder;

    /**
     * Registers the stand-in for the free app's authority, serving these settings and the files
     * of the archive folder.
     */
    public static FreeAppSettingsProviderStandIn register(Map<String, String> settings, File archiveFolder) {
        FreeAppSettingsProviderStandIn provider = Robolectric.setupContentProvider(
                FreeAppSettingsProviderStandIn.class, AUTHORITY);
        provider.mSettings.putAll(settings);
        provider.mArchiveFolder = archiveFolder;
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
        for (Map.Entry<String, String> setting : mSettings.entrySet()) {
            cursor.addRow(new Object[]{setting.getKey(), setting.getValue()});
        }
        return cursor;
    }

    /**
     * Only plain file names of the archive folder are served, read-only.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getQueryParameter("file");
        if (name == null || mArchiveFolder == null || name.contains("/") || name.startsWith(".")) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return ParcelFileDescriptor.open(new File(mArchiveFolder, name), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The free app's settings are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The free app's settings are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The free app's settings are read-only");
    }
}
