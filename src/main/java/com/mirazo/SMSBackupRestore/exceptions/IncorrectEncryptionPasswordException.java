/*
 * Passes the caller's message through unchanged and adds no fields, so only its type marks a wrong
 * password.
 */
package com.mirazo.SMSBackupRestore.exceptions;

/**
 * An encrypted backup could not be opened with the password given.
 */
public class IncorrectEncryptionPasswordException extends CustomException {
    private static final long serialVersionUID = 8623710398716642471L;

    public IncorrectEncryptionPasswordException(String message) {
        super(message);
    }
}
