/*
 * Pro variant of the password settings screen; it adds nothing to the base class.
 */
package com.mirazo.SMSBackupRestorePro;

import com.mirazo.SMSBackupRestoreBase.PasswordPreferences;

public class ProPasswordPreferences extends PasswordPreferences {
}
