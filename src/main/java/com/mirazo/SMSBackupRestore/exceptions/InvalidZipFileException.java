/*
 * Passes the caller's message through unchanged, so only its type tells a bad archive apart from
 * other failures.
 */
package com.mirazo.SMSBackupRestore.exceptions;

/**
 * A compressed backup is not a readable zip file, or does not hold an XML backup first.
 */
public class InvalidZipFileException extends CustomException {
    private static final long serialVersionUID = -1408873393213420562L;

    public InvalidZipFileException(String message) {
        super(message);
    }
}
