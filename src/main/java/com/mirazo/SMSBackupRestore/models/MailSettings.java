/*
 * Plain holder whose public fields are read and written directly. Nothing is checked, so Port may
 * hold any text and SecurityType any int.
 */
package com.mirazo.SMSBackupRestore.models;

/**
 * The settings for sending a backup by email. SecurityType is the position in the security list
 * of the email setup screen; Port is kept as typed.
 */
public class MailSettings {
    public String SenderEmail;
    public String RecipientEmail;
    public String Subject;
    public String Body;
    public String Server;
    public String Port;
    public int SecurityType;
    public boolean UseAuthentication;
    public String UserName;
    public String Password;
}
