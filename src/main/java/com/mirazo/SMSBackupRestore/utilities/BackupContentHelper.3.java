package com.mirazo.SMSBackupRestore.utilities;
import android.content.Context;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.IncorrectEncryptionPasswordException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.ContactListResult;
import com.mirazo.SMSBackupRestore.models.MessageContact;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BackupContentHelper {

	public ContactListResult<MessageContactNumbers> getContactList(Context context, BackupFile fileToShow) throws CustomException {
		KXmlParser parser = new KXmlParser();
		parser.setIgnoreBinaryData(true);

		String folderName = fileToShow.getFullPath();
		List<MessageContact> contacts = new ArrayList<>();
		ContactNameHelper contactNameHelper = new ContactNameHelper();
		contactNameHelper.initialize(context);
		int eventType;
		int messageCount = 0;
		// Starts at -1 so the first mms element gets index 0 after the increment; sms elements
		// never change it.
		int multipartTransactionCount = -1;
		boolean hasDualSimMessages = false;
		MissingMmsAddressResolver.Lazy addressResolver = new MissingMmsAddressResolver.Lazy(context, fileToShow);
		InputStream inputStream = null;
		boolean adjustTimeZone = PreferenceHelper.getBooleanPreference(context, "adjust_timezone_view");
		TimeZone tz = TimeZone.getDefault();

		try {
			inputStream = BackupFileHelper.Instance().createInputStream(context, fileToShow.getFileName(), folderName, BackupFileHelper.getEncryptionPassword(context));

			parser.setInput(inputStream, null);
			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name;

				if (eventType == XmlPullParser.START_TAG) {

					name = parser.getName();
					boolean isMultipartMessage = name.equalsIgnoreCase("mms");
					if (name.equalsIgnoreCase("sms") || isMultipartMessage) {

						// Counts every sms and mms element, including those skipped for a missing
						// or bad date; it is only used in the error logs.
						messageCount++;
						if (isMultipartMessage) {
							// Index of the current multipart message, used by the address resolver
							multipartTransactionCount++;
						}


						String dateAttribute = parser.getAttributeValue("date");
						if (!Common.isNullOrEmpty(dateAttribute)) {
							try {
								long messageDate = Long.parseLong(dateAttribute);
								// Only incoming messages are shifted. The offset is taken at the
								// message's own instant, so daylight saving at that date applies:
								// in UTC+2 it subtracts 7,200,000 ms.
								if (adjustTimeZone && Common.isIncomingMessage(parser.getAttributeValue("type"))) {
									// Remove the timezone offset from incoming messages
									messageDate -= tz.getOffset(messageDate);
								}

								// Checked on the raw attribute, before the resolver may substitute
								// an address for an mms.
								boolean isAddressMissing = MissingMmsAddressResolver.isMissing(parser.getAttributeValue("address"));
								String address;
								if (isMultipartMessage) {
									// Multipart messages get their address from the resolver
									address = addressResolver.getAddress(parser, multipartTransactionCount);
								} else {
									address = parser.getAttributeValue("address");
								}

								String conversationAddress = BucketAddressHelper.getConversationAddress(address, parser, isMultipartMessage);
								String displayName = BucketAddressHelper.getDisplayName(context, conversationAddress);
								boolean isRcsMessage = RcsAddressHelper.isGroupAddress(conversationAddress);
								String sender = conversationAddress;
								if (isRcsMessage) {
									// The sender of a group message is read from its addr elements
									RcsAddressHelper.RcsGroupAddress groupAddress = RcsAddressHelper.decodeGroupAddress(conversationAddress);
									// Read before the addr elements are parsed
									String transactionId = parser.getAttributeValue("tr_id");
									sender = getAddressFromAddrElements(parser, groupAddress == null ? null : groupAddress.getOwnerNumber());
									// A null group address falls through to the name decoded from
									// the transaction id.
									if (groupAddress != null && groupAddress.getName().length() > 0) {
										// Group message name is included in the group address
										displayName = groupAddress.getName();
									} else {
										// Group message name may be included in the transaction id
										RcsAddressHelper.RcsGroupInfo groupInfo = RcsAddressHelper.decodeTransactionId(transactionId);
										if (groupInfo != null && groupInfo.getName().length() > 0) {
											displayName = groupInfo.getName();
										}
									}
								}

								String body = parser.getAttributeValue("body");
								updateContactList(contacts, body, conversationAddress, messageDate, contactNameHelper, sender, displayName, isAddressMissing);
							} catch (NumberFormatException e) {
								// Unable to parse date
								LogHelper.logError(context, "Couldn't parse date", e);
							}

							// Check whether the backup holds messages from more than one SIM
							if (!hasDualSimMessages) {
								// Runs even when the date could not be parsed. Only a sub_id above
								// 1 counts, and once one is found no later message is checked.
								int simId = getSimNumber(parser, "sub_id");
								if (simId > 1) {
									hasDualSimMessages = true;
								}
							}
						}
					}
				}

				eventType = parser.next();
			}

			return new ContactListResult<>(mergeContacts(contacts), hasDualSimMessages);

		} catch (FileNotFoundException exception) {
			LogHelper.logError(context, "Could not read messages", exception);
			LogHelper.logInfo("Count: " + messageCount);
			throw new CustomException(TemporaryFileHelper.getFileNotFoundMessage(context, folderName));
		} catch (XmlPullParserException | StringIndexOutOfBoundsException exception) {
			LogHelper.logError(context, "Could not read messages", exception);
			LogHelper.logInfo("Count: " + messageCount);
			throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
		} catch (IncorrectEncryptionPasswordException exception) {
			throw exception;    // Rethrow
		} catch (Exception exception) {
			LogHelper.logError(context, "Could not read messages", exception);
			LogHelper.logInfo("Count: " + messageCount);
			throw new CustomException(String.format(context.getString(R.string.could_not_read_file), folderName));
		} finally {
			// close the stream
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					LogHelper.logDebug("IOException " + ex.getMessage());
				}
			}

			// Runs after mergeContacts has been evaluated for the return value.
			contacts.clear();
		}
	}

}
