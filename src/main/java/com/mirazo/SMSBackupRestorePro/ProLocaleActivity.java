/*
 * Empty subclass that gives this package its own locale activity class.
 */
package com.mirazo.SMSBackupRestorePro;

import com.mirazo.BackupRestoreCommon.LocaleActivity;

public class ProLocaleActivity extends LocaleActivity
{

}
