/*
 * Finds one MMS attachment in a backup file, writes its decoded bytes to a temporary file and
 * returns a view intent for that file. One pull parser passes through three methods in order.
 * exportFileAndCreateViewIntent counts sms and mms start tags up to the wanted record. exportPart
 * counts the part tags inside that mms. writePartAndCreateIntent streams the chosen part's data
 * out. Every miss ends in the same CustomException with the "content not loaded" message, after a
 * warning is logged where the record or part is missing.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;

import net.iharder.Base64;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves one MMS attachment of a backup file as a temporary file and builds the intent that opens
 * it in another app.
 */
class PartsHelper {
    /**
     * The FileProvider of the manifest, which serves the attachment folder.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.mirazo.SMSBackupRestore.provider";

    /**
     * recordIndex is the record's 1-based position among all sms and mms records of the file,
     * partIndex the 0-based position of the part among the parts of that mms.
     */
    static Intent exportFileAndCreateViewIntent(Context context, BackupFile file, int recordIndex, int partIndex)
            throws Exception {
        // The file's own password takes priority; an empty one falls back to the password from
        // BackupFileHelper.getEncryptionPassword.
        String password = TextUtils.isEmpty(file.getPassword())
                ? BackupFileHelper.getEncryptionPassword(context)
                : file.getPassword();

        KXmlParser parser = new KXmlParser();
        // Deferred binary data is what lets writePartAndCreateIntent check isFoundBinaryData and
        // stream the chosen part through readAndAppendBinaryDataToStream.
        parser.setDeferBinaryDataProcessing(true);
        // The try closes the input stream on every exit, including the return from inside the loop
        // and the final throw.
        try (InputStream inputStream = BackupFileHelper.Instance().createInputStream(context,
                file.getFileName(), file.getFullPath(), password)) {
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(inputStream, null);

            int recordCount = 0;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    // Sms and mms share one numbering, so for records sms, mms, mms a recordIndex
                    // of 3 selects the second mms; a recordIndex of 1 hits the sms and ends the
                    // search.
                    if (tagName.equalsIgnoreCase("sms") || tagName.equalsIgnoreCase("mms")) {
                        recordCount++;
                        if (recordCount == recordIndex) {
                            if (tagName.equalsIgnoreCase("mms")) {
                                return exportPart(context, parser, partIndex);
                            }
                            // The record at recordIndex is an sms, which has no parts, so the
                            // search stops and falls through to the warning and the exception.
                            break;
                        }
                    }
                }
                // When recordIndex is zero, negative or larger than the record count, the loop
                // runs to END_DOCUMENT and ends in the same exception.
                eventType = parser.next();
            }
        }

        LogHelper.logWarn("No mms record " + recordIndex + " in " + file.getFullPath());
        throw new CustomException(context.getString(R.string.mms_content_not_loaded));
    }

    private static Intent exportPart(Context context, KXmlParser parser, int partIndex) throws Exception {
        // Starting at -1 means the first part tag makes the count 0, matching the 0-based
        // partIndex.
        int partCount = -1;
        // The parser stands on the mms start tag here, so next() moves into that record's
        // children.
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName can be null for text events, but each branch tests the event type first, so
            // a null name is never compared.
            String tagName = parser.getName();
            if (eventType == XmlPullParser.START_TAG && tagName.equalsIgnoreCase("part")) {
                partCount++;
                if (partCount == partIndex) {
                    return writePartAndCreateIntent(context, parser);
                }
            } else if (eventType == XmlPullParser.END_TAG && tagName.equalsIgnoreCase("mms")) {
                // Counting stops at the end of this mms, so parts of later records are never used;
                // for example, partIndex 2 on an mms with two parts ends here.
                break;
            }
            eventType = parser.next();
        }

        LogHelper.logWarn("No part " + partIndex + " in the mms record");
        throw new CustomException(context.getString(R.string.mms_content_not_loaded));
    }

    private static Intent writePartAndCreateIntent(Context context, KXmlParser parser) throws Exception {
        // When the parser found no binary data for the chosen part, there is nothing to write.
        if (!parser.isFoundBinaryData()) {
            throw new CustomException(context.getString(R.string.mms_content_not_loaded));
        }

        // normalizeMimeType trims, lower-cases and drops parameters, so "Image/JPEG; name=a"
        // becomes "image/jpeg", which the file name extension and the receiving app both use.
        String contentType = Intent.normalizeMimeType(parser.getAttributeValue("ct"));
        File tempFile = BackupFileHelper.Instance().getTempFile(context, getFileNameSuffix(parser, contentType));
        // The Base64 stream decodes while data is written, so the file gets raw bytes; closing it
        // in the try also closes the FileOutputStream.
        try (OutputStream outputStream = new Base64.OutputStream(new FileOutputStream(tempFile), Base64.DECODE)) {
            parser.readAndAppendBinaryDataToStream(outputStream);
        }

        // getUriForFile throws IllegalArgumentException when the temporary file lies outside the
        // folders this provider serves.
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, tempFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, contentType);
        // The read grant lets the app that handles the intent open the content uri without any
        // storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * "_" and the part's file name, made safe for a file name, with an extension for its content
     * type when the name has none.
     */
    private static String getFileNameSuffix(KXmlParser parser, String contentType) {
        // When none of the attributes has a value, the name stays empty and the result is "_" plus
        // an extension, if one is found.
        String name = "";
        // The first non-empty attribute wins, in the order fn, name, cl.
        for (String attribute : new String[]{"fn", "name", "cl"}) {
            String value = parser.getAttributeValue(attribute);
            if (!Common.isNullOrEmpty(value)) {
                // Every character other than a letter, digit, dot, underscore or hyphen becomes
                // "_", for example "my photo (1).jpg" becomes "my_photo__1_.jpg".
                name = value.replaceAll("[^A-Za-z0-9._-]", "_");
                break;
            }
        }

        // For example, name "image001" with type "image/jpeg" becomes "image001.jpg" and then
        // "_image001.jpg"; a type the map does not know leaves the name without an extension.
        if (!name.contains(".")) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
            if (!TextUtils.isEmpty(extension)) {
                name = name + "." + extension;
            }
        }
        return "_" + name;
    }
}
