package com.mirazo.SMSBackupRestore.utilities;

import android.content.ContextWrapper;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BackupContentHelper {

	public ArrayList<Message> getMessageList(ContextWrapper wrapper, BackupFile backupFile, MessageContactNumbers wantedNumbers) throws CustomException {
		// Retrieves all messages in the backup, optionally limited to only messages for the given numbers

		ArrayList<Message> list = new ArrayList<Message>();
		KXmlParser parser = new KXmlParser();
		parser.setIgnoreBinaryData(true);
		InputStream inputStream = null;
		String fullPath = backupFile.getFullPath();
		MissingMmsAddressResolver.Lazy missingMmsAddressResolver = new MissingMmsAddressResolver.Lazy(wrapper, backupFile);
		boolean isAdjustTimeZoneViewSet = PreferenceHelper
				.getBooleanPreference(wrapper, "adjust_timezone_view");

		// Read once so every message in this pass is shifted by the same zone.
		TimeZone currTimeZone = TimeZone.getDefault();

		// Shared by every incoming mms in this pass.
		HashMap<String, String> senderCache = new HashMap<String, String>();

		// Counts every sms and mms record, including those filtered out or skipped for an empty
		// date, so an index is the record's 1-based position in the file.
		int messageCount = 0;
		// Starts at -1 so the first mms gets 0. The resolver is given each mms record's zero-based
		// position among mms records only.
		int mmsMessageCount = -1;

		try {
			inputStream = BackupFileHelper.Instance().createInputStream(wrapper,
					backupFile.getFileName(),
					fullPath, BackupFileHelper.getEncryptionPassword(wrapper));
			// A null encoding lets the parser detect it from the input.
			parser.setInput(inputStream, null);
			int messageItem = parser.getEventType();

			while (messageItem != XmlPullParser.END_DOCUMENT) {
				if (messageItem == XmlPullParser.START_TAG) {
					if (parser.getName().equalsIgnoreCase("sms")) {
						++messageCount;

						String address = parser.getAttributeValue("address");
						// A null filter keeps every message.
						if (wantedNumbers == null
								|| wantedNumbers.containsNumber(BucketAddressHelper.getConversationAddress(address, parser, false))) {
							String date = parser.getAttributeValue("date");

							if (!Common.isNullOrEmpty(date)) {
								Message message = new Message();
								message.setIndex(messageCount);
								message.setBody(parser.getAttributeValue("body"));
								// Must be set before the time zone step, because isIncoming
								// depends on the type.
								message.setMessageType(parser.getAttributeValue("type"));
								if (isAdjustTimeZoneViewSet) {
									// On an unparsable date the message is still added, with no
									// date set.
									try {
										// Reduce offset for incoming messages
										if (message.isIncoming()) {
											long lDate = Long.parseLong(date);
											// Uses the offset in force at the message's own time,
											// so daylight saving is honoured. With a +2 hour
											// offset, 7,200,000 ms is subtracted.
											message.setDate(lDate - currTimeZone.getOffset(lDate));
										} else {
											message.setDate(Long.parseLong(date));
										}
									} catch (NumberFormatException e) {
										LogHelper.logDebug("Could not parse date in record " + messageCount, e);
									}
								} else {
									try {
										message.setDate(Long.parseLong(date));
									} catch (NumberFormatException e) {
										LogHelper.logDebug("Could not parse date in record " + messageCount, e);
									}
								}
								message.setNumber(address);
								message.setSim(getSimNumber(parser, "sub_id"));
								list.add(message);
							} else
								LogHelper.logDebug("Ignoring message due to null date");
						}
					} else if (parser.getName().equalsIgnoreCase("mms")) {
						++messageCount;
						++mmsMessageCount;

						String address = missingMmsAddressResolver.getAddress(parser, mmsMessageCount);
						if (wantedNumbers == null
								|| wantedNumbers.containsNumber(BucketAddressHelper.getConversationAddress(address, parser, true))) {
							String date = parser.getAttributeValue("date");

							if (!Common.isNullOrEmpty(date)) {
								Message message = new Message();
								message.setIndex(messageCount);
								// Set before isIncoming is checked below for the date and the
								// sender.
								message.setMessageType(parser.getAttributeValue("msg_box"));
								message.setSim(getSimNumber(parser, "sub_id"));

								// Init the message body
								setMmsBody(wrapper, parser, message, false);

								if (isAdjustTimeZoneViewSet) {
									try {
										// Reduce offset for incoming messages
										if (message.isIncoming()) {
											long lDate = Long.parseLong(date);
											message.setDate(lDate - currTimeZone.getOffset(lDate));
										} else {
											message.setDate(Long.parseLong(date));
										}
									} catch (NumberFormatException e) {
										LogHelper.logDebug("Could not parse date in record " + messageCount, e);
									}
								} else {
									try {
										message.setDate(Long.parseLong(date));
									} catch (NumberFormatException e) {
										LogHelper.logDebug("Could not parse date in record " + messageCount, e);
									}
								}

								message.setNumber(address);
								if (message.isIncoming())
									setMmsSender(wrapper, parser, message, senderCache);
								list.add(message);
							} else
								LogHelper.logDebug("Ignoring message due to null date");
						}
					}
				}
				messageItem = parser.next();
			}

		} catch (FileNotFoundException e) {
			LogHelper.logError(wrapper, "Could not read messages", e);
			LogHelper.logInfo("Count: " + messageCount);
			throw new CustomException(TemporaryFileHelper.getFileNotFoundMessage(wrapper, fullPath));
		} catch (StringIndexOutOfBoundsException | XmlPullParserException e) {
			LogHelper.logError(wrapper, "Could not read messages", e);
			LogHelper.logInfo("Count: " + messageCount);
			throw new CustomException(wrapper
					.getString(R.string.file_corrupt_or_encrypted));
		} catch (Exception e) {
			LogHelper.logError(wrapper, "Could not read messages", e);
			LogHelper.logInfo("Count: " + messageCount);
			throw new CustomException(String.format(wrapper.getString(
					R.string.could_not_read_file), fullPath));
		} finally {
			// Null if opening failed. A failed close is only logged.
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					LogHelper.logDebug("IOException ", e);
				}
		}
		return list;
	}

}
