/*
 * Backs up SMS messages as XML elements through the shared BackupProcessor flow, optionally adds
 * MMS messages with their parts and addresses, and deletes those stores on request.
 * createXmlSerializer loads the conversation map and createSecondaryCursor loads the MMS column
 * list. exportRecord and exportMmsRecord later read both fields, so those two calls must come
 * first. Each SMS row becomes an sms element, and processSecondaryCursor walks the MMS cursor,
 * writing one mms element per row while tracking the highest id and date. After a backup,
 * performPostBackupTasks hands the file to an add-on content provider for delivery by email,
 * Dropbox or Google Drive.
 */
package com.mirazo.SMSBackupRestoreBase;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.BackupRestoreCommon.BackupProcessor;
import com.mirazo.BackupRestoreCommon.BackupRestoreException;
import com.mirazo.BackupRestoreCommon.KXmlParser;
import com.mirazo.BackupRestoreCommon.KXmlSerializer;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.Definitions;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Used as a single shared instance, so mConversations and mMmsColumnList persist between backups
 * and each new backup overwrites them.
 */
public class SmsBackupProcessor extends BackupProcessor {
	
	/**
	 * Maps a conversation id string to the recipient address text returned by
	 * ConversationProcessor.getThreads. It fills the address of SMS drafts and MMS records. It is
	 * reassigned only when loading succeeds, so a failed load leaves the earlier value in place.
	 */
	private Hashtable<String, String> mConversations;
	/**
	 * MMS column names mapped to integers, reloaded on each backup in createSecondaryCursor. It
	 * builds the MMS query projection, and its size sets how many cursor columns exportMmsRecord
	 * reads.
	 */
	private HashMap<String, Integer> mMmsColumnList;
	/**
	 * Created eagerly when the class loads, so Instance never returns null.
	 */
	private static SmsBackupProcessor mInstance = new SmsBackupProcessor();

	public static SmsBackupProcessor Instance()
	{
		return mInstance;
	}
	
	/**
	 * Deletes every SMS row, and every MMS row when enable_mms_backup is on, with no selection so
	 * nothing is filtered. SQLiteException must be caught before Exception because it is a
	 * subclass; the other order would not compile. Only the SQLite path adds the wipe_needed hint
	 * to the message.
	 */
	@Override
	public void deleteAllRecords(Context context) throws CustomException {
		try
		{
			final ContentResolver contentResolver = context.getContentResolver();

			contentResolver.delete(getContentUri(), null, null);
			contentResolver.notifyChange(getContentUri(), null);
			
			if (PreferenceHelper.getBooleanPreference(context, "enable_mms_backup"))
			{
				contentResolver.delete(Common.MmsContentUri, null, null);
				contentResolver.notifyChange(getContentUri(), null);
			}
		}
		catch (SQLiteException ex)
		{
			LogHelper.logError("Could Not Delete all records", ex);
			
			throw new CustomException(String.format(context.getString(R.string.error_during_delete_all), 
					context.getString(R.string.wipe_needed) + " " + ex.getMessage()));
		}
		catch (Exception ex)
		{
			LogHelper.logError("Could Not Delete all records", ex);
			
			throw new CustomException(String.format(context.getString(R.string.error_during_delete_all), ex.getMessage()));
		}
	}

	@Override
	protected Uri getContentUri() {
		return Common.SmsContentUri;
	}

	/**
	 * The base class stores the details first. A negative id is then also written to last_mms_id,
	 * so positive ids never touch the MMS state.
	 */
	@Override
	public void setLastBackupDetails(Context context, long lastMessageId,
			long lastMessageDate) {
		super.setLastBackupDetails(context, lastMessageId, lastMessageDate);
		
		// A negative id also updates the MMS details
		if (lastMessageId < 0)
			setLastBackupSecondaryDetails(context, lastMessageId, lastMessageDate);
	}

	/**
	 * Only the id is saved here and the date is ignored. createSecondaryCursor reads last_mms_id
	 * back to select MMS rows with higher ids.
	 */
	@Override
	protected void setLastBackupSecondaryDetails(Context context,
			long lastMessageId, long lastMessageDate) {
		// Save the last MMS message id
		PreferenceHelper.setLongPreference(context, "last_mms_id", lastMessageId);		
	}
	
	/**
	 * Returns null when MMS backup is off, and processSecondaryCursor treats that as zero records.
	 * Otherwise it also refreshes mMmsColumnList, which exportMmsRecord depends on, so this must
	 * run before the MMS rows are processed.
	 */
	@Override
	protected Cursor createSecondaryCursor(Context context, long lastMessageDate) throws CustomException
	{
		Cursor cursor = null;
		
		if (PreferenceHelper.getBooleanPreference(context, "enable_mms_backup"))
		{
			LogHelper.logDebug("MMS Backup is Enabled");
			mMmsColumnList = com.mirazo.BackupRestoreCommon.Common.loadColumnList(context, Common.MmsContentUri, new String[0]);

			String selection = "";
			
			// With a date of zero or less, no date/id clause is added. Otherwise a value above
			// 9999999999 is taken as milliseconds and divided by 1000 to match the MMS seconds,
			// e.g. 1400000000000 becomes 1400000000.
			if (lastMessageDate > 0)
			{
				// MMS dates are stored in seconds
				if (lastMessageDate > 9999999999L)
					lastMessageDate = lastMessageDate / 1000;
				
				// A row qualifies if it is newer by date or has an id above the saved last_mms_id,
				// so a message with an older timestamp but a new id is still picked up.
				selection = "(date > " + lastMessageDate + " OR _id > "
								+ PreferenceHelper.getLongPreference(context, "last_mms_id")
								+ " )";
			}

			// The conversation filter is ANDed with the date/id clause. When both are empty, the
			// selection stays an empty string.
			String conversationFilter = getConversationFilter(context, null);

			if (!TextUtils.isEmpty(conversationFilter))
			{
				if (TextUtils.isEmpty(selection))
					selection = conversationFilter;
				else
					selection = selection + " AND " + conversationFilter;
			}
			
			// Rows come back ordered by date ascending, so exportMmsRecord sees older messages
			// first.
			cursor = context.getContentResolver().query(Common.MmsContentUri, com.mirazo.BackupRestoreCommon.Common.createProjection(mMmsColumnList), selection, null, "date ASC");
		}
		
		return cursor;
	}
	
	@Override
	protected XmlPullParser createXmlPullParser()
	{
		return new KXmlParser();
	}
	
	/**
	 * Besides building the serializer, this loads the conversation map used during export. A
	 * failed load is logged and not rethrown, so the backup goes on with whatever mConversations
	 * held before.
	 */
	@Override
	protected KXmlSerializer createXmlSerializer(Context context)
	{
		KXmlSerializer serializer = new KXmlSerializer();

		serializer.setStoreInvalidCharacters(PreferenceHelper.getBooleanPreference(context, "store_invalid_characters"));

		try {
			LogHelper.logDebug("Loading list of conversations...");
			mConversations = ConversationProcessor.getThreads(context);
			LogHelper.logDebug("Loaded " + mConversations.size() + " conversations");
		} catch (Exception ex) {
			LogHelper.logError("Could not load list of conversations", ex);
		}

		return serializer;
	}
	
	/**
	 * Writes one sms element with an attribute for each name in Common.ColumnNames, in that order,
	 * then optional readable_date and contact_name attributes. Returns true when any mandatory
	 * column came back as the text "null". The element is written in full in that case too.
	 */
	@Override
	protected boolean exportRecord(Context context, XmlSerializer serializer,
			Cursor cursor, Set<String> mandatoryColumns,
			boolean addReadableDate, DateFormat dateFormat,
			boolean addContactName, int contactNameIndex,
			boolean adjustTimeZone, TimeZone currentTimeZone)
			throws IllegalArgumentException, IllegalStateException, IOException {
		
		// True when a mandatory column is missing
		boolean exportResult = false;
		
		serializer.startTag("", getRecordElementName());
		
		Date messageDate = null;
		// The type value is read once up front because it decides both the time zone shift and the
		// draft address substitution below.
		String messageType = getColumnValue(cursor, "type");
		
		for (int i = 0; i < Common.ColumnNames.length;i++)
		{
			String columnName = Common.ColumnNames[i];
			String columnValue = getColumnValue(cursor, columnName);
			
			if (columnName.equals("date"))
			{
				try
				{
					// A non-numeric date leaves columnValue unchanged and messageDate null, so the
					// attribute is written raw and readable_date is skipped.
					Long dateValue = Long.parseLong(columnValue);
					
			    	if (adjustTimeZone)
			    	{
				    	// Only type "1" rows are shifted, and the stored value is the shifted one.
				    	// The zone offset at that instant is subtracted, e.g. 1000007200000 with a
				    	// +7200000 offset becomes 1000000000000.
				    	if (messageType.equals("1"))
						{
							dateValue = dateValue - currentTimeZone.getOffset(dateValue);
							columnValue = dateValue.toString();
						}
			    	}
			    	
			    	messageDate = new Date(dateValue);
				}
				catch (Exception ex)
				{
					LogHelper.logError("Could not process date", ex);
				}
			}
			
			// For drafts, use the recipients of the conversation as the address
			if (columnName.equals("address") && messageType.equals("3"))
			{
				// The thread id must be non-empty, not the text "null", and present in the
				// conversation map; otherwise the draft keeps its own address value.
				String conversationId = getColumnValue(cursor, "thread_id");
				
				if (!TextUtils.isEmpty(conversationId) && !conversationId.equalsIgnoreCase("null") && mConversations.containsKey(conversationId))
					columnValue = mConversations.get(conversationId);
			}

			try
			{
				// A rejected value is logged with its column name and value, then rethrown, so the
				// exception leaves exportRecord.
				serializer.attribute("", columnName, columnValue);
			}
			catch (IllegalArgumentException ex)
			{
				LogHelper.logDebug("Error in column: " + columnName + ", value: " + columnValue);						
				throw ex;
			}
			
			// This check runs after the attribute is written, so a missing mandatory value still
			// appears in the output as "null".
			if (columnValue.equalsIgnoreCase("null") && mandatoryColumns.contains(columnName))
			{
				exportResult = true;
			}
		}
		
		Date readableDate = messageDate;
		
		if (addReadableDate && readableDate != null)
		{
			// Convert date to readable date
			serializer.attribute("", "readable_date", dateFormat.format(readableDate));
		}

		if (addContactName)
		{
			// The contact lookup uses the raw cursor value at contactNameIndex, not the draft
			// address substituted above.
			String numberValue = cursor.getString(contactNameIndex);

			// Add contact name
			serializer.attribute("", "contact_name", getContactName(context, numberValue));
		}

		serializer.endTag("", getRecordElementName());
		
		return exportResult;
	}

	/**
	 * The parts and part names wrap each MMS part that exportMmsRecord writes.
	 */
	@Override
	protected String getChildRootElementName() {
		return "parts";
	}

	@Override
	protected String getChildRecordElementName() {
		return "part";
	}

	@Override
	protected String getColumnValue(Cursor cursor, String columnName) {
		String result = super.getColumnValue(cursor, columnName);
		
		if (result == "null" && columnName.equalsIgnoreCase("protocol"))
		{
			// Default a missing protocol to 0
			result = "0";
		}
		
		return result;
	}
	
	/**
	 * smses is the document root. sms and mms are the record element names, which
	 * processSecondaryElementDuringRemoveConversation also compares against to spot a stray
	 * record.
	 */
	@Override
	protected String getRootElementName() {
		return "smses";
	}

	@Override
	protected String getRecordElementName() {
		return "sms";
	}

	@Override
	protected String getSecondaryRecordElementName() {
		return "mms";
	}

	/**
	 * These are the keys of the preferences that switch on the readable date, XSL tag and contact
	 * name attributes.
	 */
	@Override
	protected String getAddReadableDatePreferenceKey() {
		return "add_readable_date";
	}

	@Override
	protected String getAddXslPreferenceKey() {
		return "add_xsl_tag";
	}
	
	/**
	 * performPostBackupTasks also uses this name to find the stylesheet in the backup folder and
	 * upload it.
	 */
	@Override
	protected String getXslFileName() {
		return "sms.xsl";
	}

	@Override
	protected String getAddContactNamePreferenceKey() {
		return "add_contact_names";
	}

	/**
	 * When this setting is on, exportRecord and exportMmsRecord shift the dates of type or msg_box
	 * "1" rows by the zone offset.
	 */
	@Override
	protected Boolean getAdjustTimeZoneSetting(Context context) {
		return PreferenceHelper.getBooleanPreference(context, "adjust_timezone_backup");
	}
	
	@Override
	protected String[] getMandatoryColumnNames() {
		return Common.MandatoryColumnNames;
	}
	
	@Override
	protected String getNumberAttributeName() {
		return "address";
	}

	/**
	 * createSecondaryCursor applies the same conversation filter to the MMS query and passes null
	 * for the column list.
	 */
	@Override
	protected String getConversationFilter(Context context, HashMap<String, Integer> columnList) throws CustomException {
		return ConversationProcessor.getConversationFilter(context);
	}
	
	/**
	 * The last backed-up SMS date and id are kept under these keys, while MMS keeps its own id
	 * under last_mms_id.
	 */
	@Override
	protected String getLastBackedupRecordDatePreferenceKey() {
		return "Last Backup Message Date";
	}

	@Override
	protected String getLastBackedupRecordIdPreferenceKey() {
		return "pref_last_backup_message_id";
	}

	/**
	 * Each enabled destination is handled in turn: email, then Dropbox, then Google Drive. Any
	 * failure throws, which skips the later destinations. The direct file path is resolved once;
	 * if it cannot be resolved, nothing is sent and a CustomException is raised.
	 */
	@Override
	protected void performPostBackupTasks(Context context, BackupFile backupFile, ProgressDialog progressDialog, Handler messageHandler) throws CustomException {
		// Send a copy of the backup file by email, Dropbox or Google Drive, if needed
		if (PreferenceHelper.getBooleanPreference(context, "send_backup_email") ||
				PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox") ||
				PreferenceHelper.getBooleanPreference(context, "send_backup_drive"))
		{
			String filePath = BackupFileHelper.Instance().getDirectFilePath(context, backupFile.getFullPath());
			
			if (filePath == null)
			{
				LogHelper.logError("Could not find direct path");
				throw new CustomException("Filepath is not supported: " + backupFile.getFullPath());
			}
			
			// The size is used only in the debug log lines below.
			String fileSize = BackupFileHelper.getFileSize(filePath);
			
			if (PreferenceHelper.getBooleanPreference(context, "send_backup_email"))
			{
				LogHelper.logDebug("Preparing to send backup by email. Size: " + fileSize);
				
				try
				{
					if (messageHandler != null && messageHandler != null)
						messageHandler.sendEmptyMessage(R.string.sending_backup_email);
					
					if (progressDialog != null)
						progressDialog.setIndeterminate(true);
					
					final ContentResolver cv = context.getContentResolver();
					final ContentValues values = new ContentValues();

					values.put("FileName", filePath);
					values.put("SendType", "Email");
					values.put("DebugEnabled", Boolean.valueOf(LogHelper.getLoggingEnabled()));
					
					// The add-on's update result is a status code. 0 passes silently, -1 means
					// incomplete settings and 1 a network error. Any other non-zero value only
					// triggers the log fetch and then counts as sent.
					int emailSendingResult = cv.update(Definitions.ContentProviderUri, values, null, null);
					
					processAddOnErrorResult(emailSendingResult, cv, "Email");
					
					switch (emailSendingResult)
					{
						case -1:
							// The exception carries an intent for the add-on's setup screen and a
							// label for it.
							throw new BackupRestoreException(context.getString(R.string.email_settings_incomplete), 
									BackupPreferencesFragment.createAddOnActivityIntent(context, "EmailSetupActivity"), 
									context.getString(R.string.send_backup_email_settings));
						case 1:
							throw new CustomException(context.getString(R.string.network_error));
					}
				}
				catch (IllegalArgumentException ex)
				{
					// An IllegalArgumentException from the calls above is reported as the email
					// add-on not being found.
					throw new CustomException(String.format(context.getString(R.string.sending_backup_email_failed), context.getString(R.string.email_addon_not_found)));
				}
				catch (Exception ex)
				{
					// The exceptions thrown by the switch above also land here, so in the email
					// branch they are replaced. The add-on log is fetched again and the error is
					// rewrapped as a send failure that points at the email settings, unless the
					// size check below applies.
					processAddOnErrorResult(-1, context.getContentResolver(), "Email");
					
					String exceptionMessage = ex.getMessage();
					
					// This size check applies only when MMS backup is on and the message mentions
					// an SSL exception or message size limits.
					if (!TextUtils.isEmpty(exceptionMessage) && (exceptionMessage.contains("javax.net.ssl.SSLException") ||
							exceptionMessage.contains("message size limits")) &&
							PreferenceHelper.getBooleanPreference(context, "enable_mms_backup"))
					{
						// The backup with MMS messages may be too large to be sent by email
						throw new CustomException(context.getString(R.string.email_too_big)); 
					}
					else
					{
						throw new BackupRestoreException(String.format(context.getString(R.string.sending_backup_email_failed), 
								exceptionMessage),
								BackupPreferencesFragment.createAddOnActivityIntent(context, "EmailSetupActivity"), 
								context.getString(R.string.send_backup_email_settings));
					}
				}

				LogHelper.logDebug("Email sent.");
			}

			if (PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox"))
			{
				LogHelper.logDebug("Preparing to upload to Dropbox. Size: " + fileSize);
				
				try
				{
					if (messageHandler != null && messageHandler != null)
						messageHandler.sendEmptyMessage(R.string.sending_backup_dropbox);
					
					if (progressDialog != null)
						progressDialog.setIndeterminate(true);

					final ContentResolver cv = context.getContentResolver();
					final ContentValues values = new ContentValues();
					
					values.put("FileName", filePath);
					values.put("SendType", "Dropbox");
					values.put("DebugEnabled", Boolean.valueOf(LogHelper.getLoggingEnabled()));
					
					// The XSL path is built from the backup folder and getXslFileName and mapped
					// to a direct path the same way as the backup file, then passed as
					// ExtraFileName.
					if (PreferenceHelper.getBooleanPreference(context, "add_xsl_tag"))
					{
						// Send the XSL to dropbox as well
						values.put("ExtraFileName", BackupFileHelper.Instance().getDirectFilePath(context, new 
								BackupFile(BackupFileHelper.Instance().getBackupFolder(context), getXslFileName()).getFullPath()));
					}
					
					int dropBoxResult = cv.update(Definitions.ContentProviderUri, values, null, null);
					
					processAddOnErrorResult(dropBoxResult, cv, "Dropbox");
					
					switch (dropBoxResult)
					{
						case -1:
							throw new BackupRestoreException(context.getString(R.string.dropbox_settings_incomplete),
									BackupPreferencesFragment.createAddOnActivityIntent(context, "DropboxSetupActivity"), 
									context.getString(R.string.send_backup_dropbox_settings));
						case 1:
							throw new CustomException(context.getString(R.string.network_error));
					}
				}
				catch (IllegalArgumentException ex)
				{
					throw new CustomException(String.format(context.getString(R.string.sending_backup_dropbox_failed), 
							context.getString(R.string.dropbox_addon_not_found)));
				}
				catch (Exception ex)
				{
					// Unlike the email branch, a BackupRestoreException from the switch is
					// rethrown unchanged so its setup intent survives. The network-error
					// CustomException is rewrapped in the Dropbox failure message, and no add-on
					// logs are fetched again here.
					if (ex instanceof BackupRestoreException)
						throw (BackupRestoreException)ex;
					
					throw new CustomException(String.format(context.getString(R.string.sending_backup_dropbox_failed), 
							ex.getMessage()));
				}
				
				LogHelper.logDebug("File upload finished.");
			}
			
			if (PreferenceHelper.getBooleanPreference(context, "send_backup_drive"))
			{
				LogHelper.logDebug("Preparing to upload to Google Drive. Size: " + fileSize);
				
				try
				{
					if (messageHandler != null && messageHandler != null)
						messageHandler.sendEmptyMessage(R.string.sending_backup_drive);
					
					if (progressDialog != null)
						progressDialog.setIndeterminate(true);

					final ContentResolver cv = context.getContentResolver();
					final ContentValues values = new ContentValues();
					
					values.put("FileName", filePath);
					values.put("SendType", "GoogleDrive");
					values.put("DebugEnabled", Boolean.valueOf(LogHelper.getLoggingEnabled()));
					
					if (PreferenceHelper.getBooleanPreference(context, "add_xsl_tag"))
					{
						// Send the XSL to Google Drive as well
						values.put("ExtraFileName", BackupFileHelper.Instance().getDirectFilePath(context, new 
								BackupFile(BackupFileHelper.Instance().getBackupFolder(context), getXslFileName()).getFullPath()));
					}
					
					int driveResult = cv.update(Definitions.ContentProviderUri, values, null, null);
					
					processAddOnErrorResult(driveResult, cv, "GoogleDrive");
					
					switch (driveResult)
					{
						case -1:
							throw new BackupRestoreException(context.getString(R.string.drive_settings_incomplete),
									BackupPreferencesFragment.createAddOnActivityIntent(context, "DriveSetupActivity"), 
									context.getString(R.string.send_backup_drive_settings));
						case 1:
							throw new CustomException(context.getString(R.string.network_error));
					}
				}
				catch (IllegalArgumentException ex)
				{
					throw new CustomException(String.format(context.getString(R.string.sending_backup_drive_failed), 
							context.getString(R.string.drive_addon_not_found)));
				}
				catch (Exception ex)
				{
					// Fetches the add-on logs a second time, then rethrows with the same rule as
					// the Dropbox branch.
					processAddOnErrorResult(-1, context.getContentResolver(), "GoogleDrive");
					
					if (ex instanceof BackupRestoreException)
						throw (BackupRestoreException)ex;
					
					throw new CustomException(String.format(context.getString(R.string.sending_backup_drive_failed), 
							ex.getMessage()));
				}
				
				LogHelper.logDebug("File upload finished.");
			}
		}
		
	}

	/**
	 * For any non-zero status, queries the same add-on provider and logs the first column of its
	 * first row as the add-on's log text. Every failure is logged and swallowed, including an
	 * empty cursor whose getString throws, so the caller's own error handling still runs. The
	 * cursor is closed in finally.
	 */
	private void processAddOnErrorResult(int emailSendingResult, ContentResolver cv, String sendType) {
		
		if (emailSendingResult != 0)
		{
			LogHelper.logDebug(sendType + " call did not succeed, trying to get logs...");

			Cursor debugCursor = null;
			
			try
			{
				debugCursor = cv.query(Definitions.ContentProviderUri, null, null, null, null);
				
				if (debugCursor != null)
				{
					debugCursor.moveToFirst();

					LogHelper.logError(sendType + " logs start");
					LogHelper.logError(debugCursor.getString(0));
					LogHelper.logError(sendType + " logs end");
				}
			}
			catch (Exception ex)
			{
				LogHelper.logError("Could not get error from " + sendType, ex);
			}
			finally
			{
				if (debugCursor != null)
					debugCursor.close();
			}
		}
	}

	/**
	 * Walks the MMS cursor from createSecondaryCursor, writing one mms element per row. A row
	 * counts as failed when exportMmsRecord reports unreadable part data. A null cursor gives a
	 * result with all counts at zero. Through exportMmsRecord the same backupResult also collects
	 * the highest MMS id and date, and the progress dialog advances by one per row.
	 */
	@Override
	protected BackupOperationResult processSecondaryCursor(Context context,
			Cursor cursor, KXmlSerializer serializer, ProgressDialog progressDialog, 
			Boolean addReadableDate, DateFormat dateFormat, Boolean addContactName, 
			boolean adjustTimeZone, TimeZone currentTimeZone, int existingMessageCount) 
					throws CustomException, IllegalArgumentException, IllegalStateException, IOException {
		
		BackupOperationResult backupResult = new BackupOperationResult();
		int failedCount = 0;
		int successfulCount = 0;
		int totalCount = 0;
		int contactNameColumnIndex = 0;
		
		if (cursor != null)
		{
			// MMS rows are judged only by their part data, so this mandatory set stays empty.
			Set<String> mandatoryColumns = new HashSet<String>();

		    while (cursor.moveToNext()) 
		    {
		    	totalCount = totalCount + 1;
		    	if (exportMmsRecord(context, serializer, cursor, mandatoryColumns, addReadableDate, dateFormat, addContactName, contactNameColumnIndex, adjustTimeZone, currentTimeZone, backupResult))
		    		failedCount = failedCount + 1;
		    	else
		    		successfulCount = successfulCount + 1;
				
		    	if (progressDialog != null)
		    		progressDialog.incrementProgressBy(1);
		    }
		}
		
		backupResult.setSuccessful(successfulCount);
		backupResult.setFailed(failedCount);
		backupResult.setTotal(totalCount);
		
		return backupResult;
	}

	/**
	 * Copies one mms element from the parser to the serializer while a conversation is being
	 * removed. The current element's attributes are written without a startTag, so the serializer
	 * must already have the mms tag open. Nested start and end tags are replayed until the closing
	 * mms tag, and text between tags is not copied. The method returns without writing the closing
	 * mms tag.
	 */
	@Override
	protected void processSecondaryElementDuringRemoveConversation(
			XmlPullParser parser, KXmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException,
			XmlPullParserException {

		// copy attributes
		int attributeCount = parser.getAttributeCount();
		String attributeName;
		
		for (int i = 0; i < attributeCount;i++)
	    {
			attributeName = parser.getAttributeName(i);
			serializer.attribute("", attributeName, getAttributeValue(parser, i));
		}
		
		// Reading stops at END_DOCUMENT if no closing mms tag turns up first.
		int eventType = parser.next();
		String elementName;
		
	    while (eventType != XmlPullParser.END_DOCUMENT) 
	    {
	        elementName = parser.getName();
	        
			switch (eventType) {
			case XmlPullParser.START_TAG:

				if (elementName.equalsIgnoreCase("parts"))
				{
					serializer.startTag("", elementName);
				}
				else if (elementName.equalsIgnoreCase("part"))
				{
					serializer.startTag("", elementName);

					// copy attributes
					attributeCount = parser.getAttributeCount();
					
					for (int i = 0; i < attributeCount;i++)
				    {
						attributeName = parser.getAttributeName(i);
						
						if (attributeName.equals("data"))
						{
							// Part data goes through attributeBase64, the same way exportMmsRecord
							// writes it.
							serializer.attributeBase64("data", getAttributeValue(parser, i));
						}
						else
						{
							serializer.attribute("", attributeName, getAttributeValue(parser, i));
						}
					}
				}
				else if (elementName.equalsIgnoreCase(getRecordElementName()) || elementName.equalsIgnoreCase(getSecondaryRecordElementName()))
				{
					// An sms or mms start tag here means the current mms element never closed, so
					// copying stops at once.
					LogHelper.logDebug("Found " + elementName + " element when looking for Parts. Xml seems corrupt.");
					return;						
				}
				else
				{
					serializer.startTag("", elementName);

					// copy attributes
					for (int i = 0; i < parser.getAttributeCount();i++)
					{
						serializer.attribute("", parser.getAttributeName(i), getAttributeValue(parser, i));
					}
				}

				break;

			case XmlPullParser.END_TAG:

				// The closing mms tag ends the copy, and it is not written.
				if (elementName.equalsIgnoreCase("mms"))
				{
					return;
				}
				else
				{
					serializer.endTag("", elementName);
				}
				
				break;

			}

		    eventType = parser.next();
	    }
	}
	
	/**
	 * Writes one mms element: the row's columns as attributes, optional readable_date and
	 * contact_name, then a parts list from the message's part URI and an addrs list from its addr
	 * URI. Returns true only when a part's data could not be fetched. It also raises
	 * backupResult.LastId and LastDate to the highest values seen.
	 */
	private boolean exportMmsRecord(Context context, KXmlSerializer serializer,
			Cursor cursor, Set<String> mandatoryColumns,
			Boolean addReadableDate, DateFormat dateFormat,
			Boolean addContactName, int contactNameIndex,
			boolean adjustTimeZone, TimeZone currentTimeZone, 
			BackupOperationResult backupResult) throws IllegalArgumentException, IllegalStateException, IOException
	{
		// True when the data of a part could not be read
		Boolean exportResult = false;
		ContentResolver contentResolver = context.getContentResolver();

		serializer.startTag("", getSecondaryRecordElementName());

		Date messageDate = null;
		String address = null;
		// msg_box takes the place of the SMS type column for the time zone shift below.
		String messageType = getColumnValue(cursor, "msg_box");

		// Reads as many columns as the loaded list holds, so mMmsColumnList must come from the
		// same createSecondaryCursor call that built this cursor.
		int columnCount = mMmsColumnList.size();
		String columnValue;
		
		for (int i = 0;i < columnCount;i++)
		{
			String columnName = cursor.getColumnName(i);
			
			try
			{
				columnValue = getColumnValue(cursor, columnName);
			}
			catch (SQLiteException ex)
			{
				// A column that fails with a message mentioning BLOB is skipped, and any other
				// SQLite error is rethrown.
				if (ex.getMessage().contains("BLOB"))
				{
					LogHelper.logDebug("Ignoring BLOB column: " + columnName + " from MMS Record.");
					continue;
				}
				else
				{
					throw ex;
				}
			}
			
			// _id and address are not written from the row. The address comes from the
			// conversation map below, and the id is used only for the part and address queries.
			if (columnName.equals("_id") || columnName.equals(getNumberAttributeName()))
			{
				continue;
			}
			
			// thread_id itself is not stored. When the thread is in the conversation map, its
			// recipients are written as the address attribute. Otherwise no address attribute
			// appears and contact_name is looked up with null.
			if (columnName.equals("thread_id"))
			{
				columnValue = getColumnValue(cursor, "thread_id");

				if (!TextUtils.isEmpty(columnValue) && !columnValue.equalsIgnoreCase("null") && mConversations.containsKey(columnValue))
				{
					address = mConversations.get(columnValue);

					serializer.attribute("", getNumberAttributeName(), address);
				}
			}
			else if (columnName.equals("date"))
			{
				// A ten-digit value is taken as seconds and gets three zeros appended, e.g.
				// 1400000000 becomes 1400000000000. Values of any other length are used as they
				// are.
				try
				{
					// Handle MMS that store date in seconds vs millis
					if (columnValue.length() == 10)
					{
						columnValue = columnValue + "000";
					}
					
					Long dateValue = Long.parseLong(columnValue);
					
			    	if (adjustTimeZone)
			    	{
				    	if (messageType.equals("1"))
						{
							dateValue = dateValue - currentTimeZone.getOffset(dateValue);
							columnValue = dateValue.toString();
						}
			    	}
			    	
					// LastDate keeps the largest date after any shift and changes only when
					// parsing succeeds.
					if (backupResult.LastDate < dateValue)
					{
						backupResult.LastDate = dateValue;
					}
			    	
			    	messageDate = new Date(dateValue);
				}
				catch (Exception ex)
				{
					LogHelper.logError("Could not process date", ex);
				}
				
				// If parsing failed, the attribute is still written, with the raw value.
				serializer.attribute("", columnName, columnValue);
			}
			else
			{
				serializer.attribute("", columnName, columnValue);
			}
		}

		Date readableDate = messageDate;

		if (addReadableDate && readableDate != null)
		{
			// Convert date to readable date
			serializer.attribute("", "readable_date", dateFormat.format(readableDate));
		}

		if (addContactName)
		{
			// Add contact name
			serializer.attribute("", "contact_name", getContactName(context, address));
		}

		// The _id column is read here even though it is not written as an attribute, because it
		// builds the part and address URIs.
		long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
		
		if (backupResult.LastId < messageId)
		{
			backupResult.LastId = messageId;
		}
		
		// Part backup
		Uri partsUri = Uri.parse("content://mms/" + messageId + "/part");
		// A null part cursor means no parts element is written at all, while an empty cursor gives
		// an empty parts element.
		Cursor partCursor = contentResolver.query(partsUri, null, null, null, null);
		
		if (partCursor != null)
		{
			columnCount = partCursor.getColumnCount();
			
			serializer.startTag("", getChildRootElementName());
			
			while (partCursor.moveToNext())
			{
				serializer.startTag("", getChildRecordElementName());
				
				for (int i = 0;i < columnCount;i++)
				{
					String columnName = partCursor.getColumnName(i);
					
					if (columnName.equalsIgnoreCase("_id") || 
						columnName.equalsIgnoreCase("mid") ||
						columnName.equalsIgnoreCase("_data"))
					{
						// These fields are not stored as attributes
						continue;
					}
					
					columnValue = getColumnValue(partCursor, columnName);
					
					serializer.attribute("", columnName, columnValue);
				}

				// When _data is empty, no data attribute is written and the part holds only its
				// column attributes.
				String partData = partCursor.getString(partCursor.getColumnIndex("_data"));
				
				if (!TextUtils.isEmpty(partData))
				{
					// There is part data. This needs to be fetched separately
					StringBuilder partText = PartsHelper.getBase64Data(context, partCursor.getLong(partCursor.getColumnIndex("_id")));
					
					// A failed fetch marks the whole MMS record as failed but still writes an
					// empty data attribute, so the part element stays complete.
					if (partText == null)
					{
						exportResult = true;
						partText = new StringBuilder("");
					}
					
					serializer.attributeBase64("data", partText);
					
					partText.setLength(0);
				}

				serializer.endTag("", getChildRecordElementName());
			}

			serializer.endTag("", getChildRootElementName());
			partCursor.close();
		}

		// Address backup
		Uri addressUri = Uri.parse("content://mms/" + messageId + "/addr");
		// Only address, type and charset are requested, and each row becomes an addr element
		// inside addrs. As with parts, a null cursor leaves out the addrs element.
		Cursor addressCursor = contentResolver.query(addressUri, new String[]
				{ "address", "type", "charset"}, null, null, null);

		if (addressCursor != null)
		{
			serializer.startTag("", "addrs");
			
			while (addressCursor.moveToNext())
			{
				serializer.startTag("", "addr");

				serializer.attribute("", "address", getColumnValue(addressCursor, "address"));
				serializer.attribute("", "type", getColumnValue(addressCursor, "type"));
				serializer.attribute("", "charset", getColumnValue(addressCursor, "charset"));

				serializer.endTag("", "addr");
			}

			serializer.endTag("", "addrs");
			addressCursor.close();
		}

		serializer.endTag("", getSecondaryRecordElementName());
		
		return exportResult;
	}
}
