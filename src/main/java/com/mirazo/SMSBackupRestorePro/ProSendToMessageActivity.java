/*
 * Empty subclass that gives this package its own send-to-message activity class.
 */
package com.mirazo.SMSBackupRestorePro;

import com.mirazo.SMSBackupRestoreBase.SendToMessageActivity;

public class ProSendToMessageActivity extends SendToMessageActivity
{

}
