/*
 * Thrown when the OneDrive sign-in library is not ready yet.
 */
package com.mirazo.SMSBackupRestore.exceptions

class OneDriveClientUnavailableException()
    : CustomException("The OneDrive sign-in library (MSAL) is not ready. Please try again.")
