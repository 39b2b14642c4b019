/*
 * Picks how backup files are written and read from their name: names ending in ".xml.zip" go
 * through zip4j with optional AES-256 encryption, and other names use plain streams. Document
 * provider paths are opened through the ContentResolver and read as forward-only zip streams,
 * while other paths open as zip files whose headers can be inspected directly.
 * setCurrentTemporaryPassword stores a static fallback password; when the caller's password is
 * rejected, createZipInputStream retries once with it. The class also builds intents for the
 * compression and WebDAV setup screens and checks whether a compatible free app is installed.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CompressionActivity;
import com.mirazo.SMSBackupRestore.activities.WebDavSetupActivity;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.IncorrectEncryptionPasswordException;
import com.mirazo.SMSBackupRestore.exceptions.InvalidZipFileException;
import com.mirazo.SMSBackupRestore.fragments.AsyncTaskFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.annotation.Nullable;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.AbstractFileHeader;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ProductHelper {

    public static final String DROPBOX_API_KEY = "YOUR_DROPBOX_API_KEY";
    public static final boolean IS_PAID_APP = true;
    /**
     * Fallback password tried after the caller's password fails; null or empty means no retry.
     */
    private static String sCurrentTemporaryPassword;

    public static Writer createBackupWriter(Context context,
                                            String zipEntryName,
                                            String filePath,
                                            boolean isPasswordEnabled,
                                            String password)
            throws IOException, CustomException {
        // Example: an entry name "sms.xml.zip" goes to the zip writer, which stores a single entry
        // "sms.xml"; any other name writes text straight to the output stream for filePath.
        if (zipEntryName.endsWith(".xml.zip")) {
            return createZipBackupWriter(context, zipEntryName, filePath, isPasswordEnabled, password);
        }

        // OutputStreamWriter without a charset argument encodes with the platform default charset.
        return new OutputStreamWriter(BackupFileHelper.Instance().createOutputStream(context, filePath));
    }

    public static InputStreamWithMetadata createInputStream(Context context,
                                                            String fileName,
                                                            String filePath,
                                                            String currentEncryptionPassword)
            throws FileNotFoundException, IncorrectEncryptionPasswordException, InvalidZipFileException {
        // The zip check looks at fileName while the data is opened from filePath, so both must
        // describe the same file.
        if (fileName.endsWith(".xml.zip")) {
            return createZipInputStream(context, filePath, currentEncryptionPassword);
        }

        // Document provider paths are URIs and can only be opened through the ContentResolver;
        // anything else is treated as a file system path.
        if (BackupFileHelper.pathUsesDocumentProvider(filePath)) {
            return new InputStreamWithMetadata(context.getContentResolver().openInputStream(Uri.parse(filePath)));
        }

        return new InputStreamWithMetadata(new FileInputStream(filePath));
    }

    /**
     * Both intent getters return explicit intents for activities in this app.
     */
    @Nullable
    public static Intent getCompressionActivityIntent(Context context) {
        return new Intent(context, CompressionActivity.class);
    }

    @Nullable
    public static Intent getWebDavActivityIntent(Context context) {
        return new Intent(context, WebDavSetupActivity.class);
    }

    /**
     * Fills the needs_compatible_free_version message with the free app name and a fixed version
     * text.
     */
    public static String getImportCompatibleVersionText(Context context) {
        return context.getString(R.string.needs_compatible_free_version,
                context.getString(R.string.free_app_name), "10.05.600");
    }

    public static AsyncTaskFragment createImportSettingsTask() {
        return new ImportSettingsTask();
    }

    /**
     * Reads the name and uncompressed size of the first zip entry without extracting it. Stream
     * paths accept whatever entry comes first; file paths require a non-directory ".xml" entry and
     * return null otherwise. A ZipException becomes InvalidZipFileException, and other IO errors
     * propagate unchanged.
     */
    public static BackupFile getRawFileDetailsFromZip(Context context, String filePath, String password) throws IOException, InvalidZipFileException {
        try {
            BackupFile backupFile = new BackupFile();

            if (BackupFileHelper.pathUsesDocumentProvider(filePath)) {
                // Document provider paths are read as a stream
                // A stream is read forward only, so just the first entry is looked at, and its
                // name is not checked for the ".xml" suffix.
                try (InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(filePath));
                     ZipInputStream zipInputStream = new ZipInputStream(inputStream, password.toCharArray())) {
                    AbstractFileHeader fileHeader = zipInputStream.getNextEntry();
                    backupFile.setFileName(fileHeader.getFileName());
                    backupFile.setSize(fileHeader.getUncompressedSize());
                }
            } else {
                // ZipFile reads the archive's directory, so the first header is available without
                // streaming; the password is set only when the archive reports encryption.
                net.lingala.zip4j.ZipFile zipFile = new net.lingala.zip4j.ZipFile(filePath);
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(password.toCharArray());
                }

                FileHeader fileHeader = (FileHeader) zipFile.getFileHeaders().get(0);
                if (!fileHeader.isDirectory() && fileHeader.getFileName().endsWith(".xml")) {
                    backupFile.setFileName(fileHeader.getFileName());
                    backupFile.setSize(fileHeader.getUncompressedSize());
                } else {
                    LogHelper.logDebug("Zip file " + filePath + " does not have an xml file as the first file");
                    return null;
                }
            }

            return backupFile;
        } catch (ZipException e) {
            LogHelper.logError(context, "Could not read details from Zip file", e);
            throw new InvalidZipFileException(e.getMessage());
        }
    }

    /**
     * Looks up the free package and accepts it only when its versionCode is at least 1005600; a
     * missing package lands in the catch and counts as not installed.
     */
    public static boolean isSettingsTransferCompatibleFreeAppInstalled(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.mirazo.SMSBackupRestore", 0);
            if (packageInfo != null) {
                if (packageInfo.versionCode >= 1005600) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }

        return false;
    }

    /**
     * Stored statically, so the value stays for the whole process until replaced, and
     * createZipInputStream reads it on each wrong-password failure.
     */
    public static void setCurrentTemporaryPassword(String sCurrentTemporaryPassword) {
        ProductHelper.sCurrentTemporaryPassword = sCurrentTemporaryPassword;
    }

    /**
     * Opens the destination, wraps it in a zip4j ZipOutputStream, starts one deflate entry and
     * returns a writer over that open entry, so everything the caller writes becomes the content
     * of the single XML entry.
     */
    private static Writer createZipBackupWriter(Context context, String zipEntryName, String fileName, boolean isPasswordEnabled, String password) throws IOException, CustomException {
        OutputStream outputStream = BackupFileHelper.Instance().createOutputStream(context, fileName);
        ZipOutputStream zipOutputStream;
        if (isPasswordEnabled) {
            // The password is given to the stream here, but the entry is encrypted only because
            // the parameters below request AES.
            zipOutputStream = new ZipOutputStream(outputStream, password.toCharArray());
        } else {
            zipOutputStream = new ZipOutputStream(outputStream);
        }

        // Example: "backup.xml.zip" becomes "backup" + ".xml" = "backup.xml"; lastIndexOf trims
        // only the final suffix, so "a.xml.zip.xml.zip" gives "a.xml.zip.xml".
        String fileNameInZip = zipEntryName.substring(0, zipEntryName.lastIndexOf(".xml.zip")) + ".xml";

        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
        zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
        zipParameters.setFileNameInZip(fileNameInZip);

        // AES-256 applies only with a password; without one the entry is deflated but not
        // encrypted.
        if (isPasswordEnabled) {
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(EncryptionMethod.AES);
            zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }

        try {
            // The entry must be opened before any data is written; its ZipException is rethrown as
            // CustomException while other IOExceptions propagate.
            zipOutputStream.putNextEntry(zipParameters);
        } catch (ZipException e) {
            LogHelper.logError(context, "Failed to add zip entry", e);
            throw new CustomException(e.getMessage());
        }

        return new CustomOutputStreamWriter(zipOutputStream);
    }

    /**
     * Returns a stream on the first zip entry together with the password that opened it and
     * whether the entry is encrypted. IncorrectEncryptionPasswordException means the given
     * password, and the temporary one if set, were rejected; other zip and read errors become
     * InvalidZipFileException.
     */
    private static InputStreamWithMetadata createZipInputStream(Context context, String fileName, String currentPassword) throws FileNotFoundException, IncorrectEncryptionPasswordException, InvalidZipFileException {
        if (BackupFileHelper.pathUsesDocumentProvider(fileName)) {
            // Document provider paths are read as a stream
            InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(fileName));
            // toCharArray is called on currentPassword here, so this path needs a non-null
            // password even for unencrypted archives.
            ZipInputStream zipInputStream = new ZipInputStream(inputStream, currentPassword.toCharArray());

            try {
                // A rejected password shows up from this call as a ZipException of type
                // WRONG_PASSWORD, which the catch below tests for.
                AbstractFileHeader nextEntry = zipInputStream.getNextEntry();
                return new InputStreamWithMetadata(zipInputStream, currentPassword, nextEntry.isEncrypted());
            } catch (ZipException e) {
                if (e.getType() != ZipException.Type.WRONG_PASSWORD) {
                    LogHelper.logError(context, "Could not create ZipInputStream", e);
                    throw new InvalidZipFileException(e.getMessage());
                }
                // Without a temporary password the caller's password was the only candidate.
                if (TextUtils.isEmpty(sCurrentTemporaryPassword)) {
                    LogHelper.logDebug("Password incorrect for " + fileName);
                    throw new IncorrectEncryptionPasswordException(e.getMessage());
                }
                // A forward-only stream cannot be rewound, so both streams are closed and the URI
                // is opened again for the retry.
                try {
                    inputStream.close();
                    zipInputStream.close();
                } catch (IOException ioException) {
                    LogHelper.logWarn("Could not close inputStream - " + e.getMessage());
                }

                // Retry once with the temporary password
                InputStream retryInputStream = context.getContentResolver().openInputStream(Uri.parse(fileName));
                ZipInputStream retryZipInputStream = new ZipInputStream(retryInputStream, sCurrentTemporaryPassword.toCharArray());
                try {
                    AbstractFileHeader nextEntry = retryZipInputStream.getNextEntry();
                    // The metadata carries the temporary password, so callers can tell which
                    // password opened the file.
                    return new InputStreamWithMetadata(retryZipInputStream, sCurrentTemporaryPassword, nextEntry.isEncrypted());
                } catch (ZipException ze) {
                    if (ze.getType() == ZipException.Type.WRONG_PASSWORD) {
                        LogHelper.logDebug("Password incorrect for " + fileName);
                        throw new IncorrectEncryptionPasswordException(ze.getMessage());
                    }
                    LogHelper.logError(context, "Could not create ZipInputStream", e);
                    throw new InvalidZipFileException(e.getMessage());
                } catch (IOException ie) {
                    LogHelper.logError(context, "Could not create ZipInputStream", ie);
                    throw new InvalidZipFileException(ie.getMessage());
                }
            } catch (IOException e) {
                LogHelper.logError(context, "Could not create ZipInputStream", e);
                throw new InvalidZipFileException(e.getMessage());
            }
        } else {
            try {
                // Opening by path lets the encryption flag be checked first, so an encrypted
                // archive with no password fails before any data is read.
                ZipFile zipFile = new ZipFile(fileName);
                if (zipFile.isEncrypted()) {
                    if (TextUtils.isEmpty(currentPassword)) {
                        LogHelper.logDebug("File is encrypted but current password is not set " + fileName);
                        throw new IncorrectEncryptionPasswordException("File is encrypted but current password is not set");
                    }

                    zipFile.setPassword(currentPassword.toCharArray());
                }

                FileHeader fileHeader = (FileHeader) zipFile.getFileHeaders().get(0);
                // Only the first entry is used, and it must be a non-directory ending in ".xml";
                // otherwise control reaches the InvalidZipFileException below.
                if (!fileHeader.isDirectory() && fileHeader.getFileName().endsWith(".xml")) {
                    try {
                        // With ZipFile the password is tested when the entry stream is opened, so
                        // the retry only resets the password on the same ZipFile instead of
                        // reopening the file.
                        return new InputStreamWithMetadata(zipFile.getInputStream(fileHeader), currentPassword, fileHeader.isEncrypted());
                    } catch (ZipException e) {
                        if (e.getType() == ZipException.Type.WRONG_PASSWORD) {
                            // Retry once with the temporary password; a second WRONG_PASSWORD
                            // reports an incorrect password.
                            if (!TextUtils.isEmpty(sCurrentTemporaryPassword)) {
                                zipFile.setPassword(sCurrentTemporaryPassword.toCharArray());
                                try {
                                    return new InputStreamWithMetadata(zipFile.getInputStream(fileHeader), sCurrentTemporaryPassword, fileHeader.isEncrypted());
                                } catch (ZipException ze) {
                                    if (ze.getType() == ZipException.Type.WRONG_PASSWORD) {
                                        LogHelper.logDebug("Password incorrect for " + fileName);
                                        throw new IncorrectEncryptionPasswordException(ze.getMessage());
                                    } else {
                                        LogHelper.logError(context, "Could not create ZipInputStream", e);
                                        throw new InvalidZipFileException(e.getMessage());
                                    }
                                } catch (IOException ie) {
                                    LogHelper.logError(context, "Could not create ZipInputStream", ie);
                                    throw new InvalidZipFileException(ie.getMessage());
                                }
                            } else {
                                LogHelper.logDebug("Password incorrect for " + fileName);
                                throw new IncorrectEncryptionPasswordException(e.getMessage());
                            }
                        }
                    } catch (IOException e) {
                        LogHelper.logError(context, "Could not create ZipInputStream", e);
                        throw new InvalidZipFileException(e.getMessage());
                    }
                }
                LogHelper.logDebug("Zip file " + fileName + " does not have an xml file as the first file");
                throw new InvalidZipFileException("Zip file does not have an xml file as the first file");
            } catch (ZipException e) {
                LogHelper.logError(context, "Could not read zip file", e);
                throw new InvalidZipFileException(e.getMessage());
            }
        }
    }
}
