/*
 * All three values are final and fixed by a constructor, so a reader can pass the opened stream on
 * together with how it was opened.
 */
package com.mirazo.SMSBackupRestore.utilities;

import java.io.InputStream;

/**
 * A backup file's content stream together with what opening it revealed: the password that opened
 * it and whether its zip entry was encrypted.
 */
public class InputStreamWithMetadata {
    private final InputStream mInputStream;
    private final String mPassword;
    private final boolean mEncrypted;

    /**
     * For content opened without a password: the password is null and the stream counts as not
     * encrypted.
     */
    public InputStreamWithMetadata(InputStream inputStream) {
        this(inputStream, null, false);
    }

    public InputStreamWithMetadata(InputStream inputStream, String password, boolean isEncrypted) {
        mInputStream = inputStream;
        mPassword = password;
        mEncrypted = isEncrypted;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isEncrypted() {
        return mEncrypted;
    }
}
