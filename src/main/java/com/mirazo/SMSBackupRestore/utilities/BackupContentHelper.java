package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.IncorrectEncryptionPasswordException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallContact;
import com.mirazo.SMSBackupRestore.models.CallContactNumbers;
import com.mirazo.SMSBackupRestore.models.ContactListResult;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BackupContentHelper {

	private static final BackupContentHelper sBackupContentHelper = new BackupContentHelper();

	public ContactListResult<CallContactNumbers> getCallContactList(Context context, BackupFile backupFile) throws CustomException
	{
		KXmlParser xpp = new KXmlParser();

		String backupFilePath = backupFile.getFullPath();

		List<CallContact> contactNumbers = new ArrayList<CallContact>();
		ContactNameHelper contactNameHelper = new ContactNameHelper();
		contactNameHelper.initialize(context);

		InputStream inputStream = null;

		int callsCount = 0;
		boolean hasSimInformation = false;

		int eventType;

		try
		{
			WakeLocker.acquireLock(context);
			inputStream = BackupFileHelper.Instance().createInputStream(context, backupFile.getFileName(), backupFilePath, BackupFileHelper.getEncryptionPassword(context));
			xpp.setInput(inputStream, null);

			eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("call"))
				{
					// Counts every call tag reached, so the error logs show how far parsing got.
					callsCount++;

					String timeValue = xpp.getAttributeValue("date");
					// Calls without a date are still counted but add no contact.
					if (!Common.isNullOrEmpty(timeValue))
					{
						String number = xpp.getAttributeValue("number");
						long time = Long.parseLong(timeValue);
						// A missing or non-numeric type throws here and ends up as a restore
						// error.
						int type = Integer.parseInt(xpp.getAttributeValue("type"));

						updateCallContactList(contactNumbers, number, time, type, contactNameHelper);

						// SIM information is only checked until one call with it has been found
						if (!hasSimInformation)
						{
							int simNumber = getSimNumber(xpp, "subscription_id");
							// Only a value above 1 marks the backup as having SIM information.
							if (simNumber > 1)
							{
								hasSimInformation = true;
							}
						}
					}
				}

				eventType = xpp.next();
			}

			List<CallContactNumbers> result = mergeCallContacts(contactNumbers);
			return new ContactListResult<CallContactNumbers>(result, hasSimInformation);

		} catch (FileNotFoundException e)
		{
			LogHelper.logError(context, "getContactList failed", e);
			throw new CustomException(TemporaryFileHelper.getFileNotFoundMessage(context, backupFilePath));
		} catch (XmlPullParserException e)
		{
			LogHelper.logError(context, "getContactList failed", e);
			LogHelper.logInfo("Count: " + callsCount);
			throw new CustomException(String.format(context.getString(R.string.error_parsing_xml), e.getMessage()));
		} catch (IncorrectEncryptionPasswordException e)
		{
			// Caught ahead of the generic handler so a wrong password reaches the caller as is,
			// not wrapped as a restore error.
			throw e;
		} catch (Exception e)
		{
			LogHelper.logError(context, "getContactList failed", e);
			LogHelper.logInfo("Count: " + callsCount);
			throw new CustomException(String.format(context.getString(R.string.error_during_restore), e.getMessage()));
		} finally
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
			} catch (IOException e)
			{
				LogHelper.logDebug("IOException ", e);
				throw new CustomException(String.format(context.getString(R.string.error_during_restore), e.getMessage()));
			} finally
			{
				// In an inner finally so the wake lock is released even when closing the stream
				// fails and throws.
				WakeLocker.releaseLock();
			}

			// Runs after the return value has been built, on success and failure alike.
			contactNumbers.clear();
		}
	}
}
