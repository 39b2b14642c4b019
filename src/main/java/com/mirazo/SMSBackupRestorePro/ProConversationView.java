/*
 * Empty subclass so that intents here can name a conversation view in this package.
 */
package com.mirazo.SMSBackupRestorePro;

import com.mirazo.SMSBackupRestoreBase.ConversationView;

public class ProConversationView extends ConversationView
{

}
