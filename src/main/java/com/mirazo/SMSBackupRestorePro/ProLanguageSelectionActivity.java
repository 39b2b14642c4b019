/*
 * Empty subclass that gives this package its own language selection activity class.
 */
package com.mirazo.SMSBackupRestorePro;

import com.mirazo.BackupRestoreCommon.LanguageSelectionActivity;

public class ProLanguageSelectionActivity extends LanguageSelectionActivity
{

}
