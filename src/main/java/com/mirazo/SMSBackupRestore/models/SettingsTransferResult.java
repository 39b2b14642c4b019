package com.mirazo.SMSBackupRestore.models;

/**
 * Outcome of a settings transfer: success, applied count, a message, and flags for services or
 * folder selection.
 */
public class SettingsTransferResult {
	public boolean IsSuccessful;
	public boolean NeedsDropbox;
	public boolean NeedsGoogleDrive;
	public boolean NeedsGmail;
	public boolean NeedsOneDrive;
	public int AppliedCount;
	public boolean NeedsFolderSelection;
	public String Message;
}
