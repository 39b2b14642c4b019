/*
 * Takes no arguments and always carries one fixed message asking for a new login, with no further
 * state.
 */
package com.mirazo.SMSBackupRestore.exceptions;

/**
 * No signed-in OneDrive account is available, so the user has to log in again.
 */
public class OneDriveUserMissingException extends CustomException {
    private static final long serialVersionUID = -7361250930460651179L;

    public OneDriveUserMissingException() {
        super("No OneDrive account is signed in. Please log in again.");
    }
}
