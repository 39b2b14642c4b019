/*
 * Serializable restore choices: which categories to restore, duplicate checking, an optional
 * single conversation, remapping, deleting files afterwards, and a minimum date where -1 means no
 * limit.
 */
package com.mirazo.SMSBackupRestore.models;

import java.io.Serializable;

public class RestoreOptions implements Serializable {
	public static final String DEFAULT_INSTANCE_TAG = "restore_options";
	private static final long serialVersionUID = 80145775553673879L;
	public boolean CallLogs;
	public boolean Sms;
	public boolean Media;
	public boolean CheckDuplicates;
	public String TransferSetId = null;
	public ContactNumbers ConversationToRestore;
	public boolean DeleteFilesAfterRestore = false;
	public boolean RemapFromOtherBackup = false;
	public String RemapTargetAddress = null;
	// -1 means no minimum date
	public long MinimumDate = -1L;
	/**
	 * Boxed so that null can stand apart from true and false.
	 */
	public Boolean ConvertRcsGroups = null;
}
