/*
 * Passes the caller's message through unchanged and adds no state, so only its type sets it apart
 * from other CustomException failures.
 */
package com.mirazo.SMSBackupRestore.exceptions;

/**
 * The local backup folder cannot be used for writing the backup. The user is pointed at the
 * backup folder settings rather than asked to send logs.
 */
public class LocalBackupFolderException extends CustomException {
    private static final long serialVersionUID = 2246893124570907763L;

    public LocalBackupFolderException(String message) {
        super(message);
    }
}
