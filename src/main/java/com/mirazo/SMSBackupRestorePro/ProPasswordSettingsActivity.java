/*
 * Empty subclass that gives this package its own password settings activity class.
 */
package com.mirazo.SMSBackupRestorePro;

import com.mirazo.SMSBackupRestoreBase.PasswordSettingsActivity;

public class ProPasswordSettingsActivity extends PasswordSettingsActivity
{

}
