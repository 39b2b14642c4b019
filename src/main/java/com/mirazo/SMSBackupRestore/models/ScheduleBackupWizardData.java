/*
 * Mutable bag of public flags and ints with no logic of its own. Because it is Serializable, the
 * whole set of choices can be passed and stored as one value.
 */
package com.mirazo.SMSBackupRestore.models;

import java.io.Serializable;

/**
 * The choices of the scheduled backup wizard, shared by its steps and saved to the preferences
 * when the wizard finishes.
 */
public class ScheduleBackupWizardData implements Serializable {
    /**
     * Fixed, so an instance serialized earlier still reads back after fields are added.
     */
    private static final long serialVersionUID = -4650231290125385119L;

    public boolean ScheduleEnabled;
    public boolean BackupInProgress;
    public boolean CallsEnabled;
    public boolean MessagesEnabled;
    public boolean MediaEnabled;
    public boolean SelectedConversationsOnly;
    public boolean LocalEnabled;
    public boolean GoogleDriveEnabled;
    public boolean DropboxEnabled;
    public boolean OneDriveEnabled;
    public boolean WebDavEnabled;
    public boolean WifiOnly;
    public boolean ChargingOnly;
    public boolean DisableNotifications;
    public int RepeatType;
    public int RepeatInterval;
    public int RepeatDay;
    public int RepeatHour;
    public int RepeatMinute;
}
