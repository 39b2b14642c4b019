package com.mirazo.SMSBackupRestore.utilities;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageComparerAscending;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BackupContentHelper {

	/**
	 * Reads the backup's SMS and MMS records into Messages, keeping only those that pass the
	 * contact filter and the date range. A null contactNumbers means no contact filter. The input
	 * stream is always closed, and any read failure is rethrown as a CustomException.
	 */
	@SuppressWarnings("ConstantConditions")
	public ArrayList<Message> getMessageListForExport(ContextWrapper contextWrapper,
			BackupFile backupFile, MessageContactNumbers contactNumbers, long startDate,
			long endDate, boolean streamImages) throws CustomException {
		ArrayList<Message> messageArrayList = new ArrayList<Message>();

		KXmlParser xmlParser = new KXmlParser();

		// When images are streamed, binary data is deferred for later processing; otherwise the
		// parser ignores it entirely.
		if (streamImages) {
			xmlParser.setDeferBinaryDataProcessing(true);
		} else {
			xmlParser.setIgnoreBinaryData(true);
		}

		InputStream inputStream = null;

		String backupFileDisplayName = backupFile.getFullPath();

		MissingMmsAddressResolver.Lazy mmsAddressResolver = new MissingMmsAddressResolver.Lazy(
				contextWrapper, backupFile);

		boolean adjustTimezoneForExport = PreferenceHelper.getBooleanPreference(contextWrapper,
				"adjust_timezone_view");
		TimeZone systemTimeZone = TimeZone.getDefault();

		HashMap<String, String> contactNameCache = new HashMap<String, String>();

		// Partial matches are prepared once here, before any containsNumber call in the loop.
		if (contactNumbers != null) {
			contactNumbers.preparePartialMatches();
		}

		try {
			int messageCounter = 0;
			try {
				BackupFileHelper backupFileHelper = BackupFileHelper.Instance();
				inputStream = backupFileHelper.createInputStream(contextWrapper,
						backupFile.getFileName(), backupFileDisplayName,
						BackupFileHelper.getEncryptionPassword(contextWrapper));

				xmlParser.setInput(inputStream, null);

				int eventType = xmlParser.getEventType();
				// Starts at -1 so the first mms tag gets 0. It counts every mms record, filtered
				// or not, so the resolver sees each record's position in the file.
				int mmsRecordIndex = -1;

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						boolean processMmsRecord = false;

						String tagName = xmlParser.getName();

						if (tagName.equalsIgnoreCase("sms")) {
							// The counter goes up before any filter, so a Message index is its
							// position among all sms and mms records, not among exported ones. The
							// HTML export looks up temp image files by this index.
							messageCounter++;

							String number = xmlParser.getAttributeValue("address");

							if (contactNumbers != null) {
								String conversationId = BucketAddressHelper.getConversationAddress(
										number, xmlParser, false);
								if (!contactNumbers.containsNumber(conversationId)) {
									LogHelper.logDebug("Export: skipping SMS " + messageCounter
											+ " (contact filter)");
									// The parser must advance before continue, because the next()
									// at the bottom of the loop is skipped; without it the loop
									// would reread the same tag forever.
									eventType = xmlParser.next();
									continue;
								}
							}

							String dateText = xmlParser.getAttributeValue("date");

							if (Common.isNullOrEmpty(dateText)) {
								LogHelper.logDebug("Export: skipping SMS " + messageCounter
										+ " (null date)");
								eventType = xmlParser.next();
								continue;
							}

							String messageTypeStr = xmlParser.getAttributeValue("type");
							boolean isIncomingSms = Common.isIncomingMessage(messageTypeStr);

							// An unparseable date leaves 0, which is excluded whenever startDate >
							// 0 and kept when there is no lower bound.
							long dateTime = 0;
							try {
								dateTime = Long.parseLong(dateText);
								if (adjustTimezoneForExport && isIncomingSms) {
									// Only incoming messages are shifted, by the offset in effect
									// at that instant. With a +2h offset (7,200,000 ms),
									// 1,000,000,000,000 becomes 999,992,800,000.
									dateTime = dateTime - systemTimeZone.getOffset(dateTime);
								}
							} catch (NumberFormatException nfe) {
								LogHelper.logDebug("Could not parse date in record "
										+ messageCounter, nfe);
							}

							// A bound of 0 or less means that side is open; both bounds are
							// inclusive.
							if ((startDate <= 0 || dateTime >= startDate)
									&& (endDate <= 0 || dateTime <= endDate)) {
								Message smsMessage = new Message();
								smsMessage.setIndex(messageCounter);
								smsMessage.setBody(xmlParser.getAttributeValue("body"));
								smsMessage.setMessageType(messageTypeStr);
								smsMessage.setDate(dateTime);
								smsMessage.setNumber(number);
								smsMessage.setContactNameFromBackup(xmlParser.getAttributeValue(
										"contact_name"));
								messageArrayList.add(smsMessage);
							} else {
								LogHelper.logDebug("Export: skipping SMS " + messageCounter
										+ " (date range)");
								eventType = xmlParser.next();
								continue;
							}
						} else if (tagName.equalsIgnoreCase("mms")) {
							processMmsRecord = true;
							mmsRecordIndex++;
						}

						// This is a separate if, so sms records never enter it and simply fall
						// through to the next() at the bottom of the loop.
						if (processMmsRecord) {
							messageCounter++;

							String number = mmsAddressResolver.getAddress(xmlParser,
									mmsRecordIndex);

							if (contactNumbers != null) {
								String conversationId = BucketAddressHelper.getConversationAddress(
										number, xmlParser, true);
								if (!contactNumbers.containsNumber(conversationId)) {
									LogHelper.logDebug("Export: skipping MMS " + messageCounter
											+ " (contact filter)");
									eventType = xmlParser.next();
									continue;
								}
							}

							String dateText = xmlParser.getAttributeValue("date");

							if (Common.isNullOrEmpty(dateText)) {
								LogHelper.logDebug("Export: skipping MMS " + messageCounter
										+ " (null date)");
								eventType = xmlParser.next();
								continue;
							}

							// For MMS the direction comes from msg_box rather than type.
							String messageTypeStr = xmlParser.getAttributeValue("msg_box");
							boolean isIncomingMms = Common.isIncomingMessage(messageTypeStr);

							long dateTime = 0;
							try {
								dateTime = Long.parseLong(dateText);
								if (adjustTimezoneForExport && isIncomingMms) {
									dateTime = dateTime - systemTimeZone.getOffset(dateTime);
								}
							} catch (NumberFormatException nfe) {
								LogHelper.logDebug("Could not parse date in record "
										+ messageCounter, nfe);
							}

							if ((startDate <= 0 || dateTime >= startDate)
									&& (endDate <= 0 || dateTime <= endDate)) {
								Message mmsMessage = new Message();
								mmsMessage.setIndex(messageCounter);
								mmsMessage.setContactNameFromBackup(xmlParser.getAttributeValue(
										"contact_name"));
								mmsMessage.setMessageType(messageTypeStr);
								mmsMessage.setSim(getSimNumber(xmlParser, "sub_id"));
								setMmsBody(contextWrapper, xmlParser, mmsMessage, streamImages);

								mmsMessage.setDate(dateTime);
								mmsMessage.setNumber(number);

								// The name cache is shared across all records in this export.
								if (mmsMessage.isIncoming()) {
									setMmsSender(contextWrapper, xmlParser, mmsMessage,
											contactNameCache);
								}

								messageArrayList.add(mmsMessage);
							} else {
								LogHelper.logDebug("Export: skipping MMS " + messageCounter
										+ " (date range)");
								eventType = xmlParser.next();
								continue;
							}
						}
					}

					eventType = xmlParser.next();
				}

				// The finally block still closes the stream after this return.
				return messageArrayList;
			} catch (FileNotFoundException fe) {
				LogHelper.logError(contextWrapper, "Could not read messages", fe);
				LogHelper.logInfo("Count: " + messageCounter);
				throw new CustomException(TemporaryFileHelper.getFileNotFoundMessage(
						contextWrapper, backupFileDisplayName));
			} catch (StringIndexOutOfBoundsException | XmlPullParserException sx) {
				LogHelper.logError(contextWrapper, "Could not read messages", sx);
				LogHelper.logInfo("Count: " + messageCounter);
				throw new CustomException(contextWrapper
						.getString(R.string.file_corrupt_or_encrypted));
			} catch (Exception e) {
				LogHelper.logError(contextWrapper, "Could not read messages", e);
				LogHelper.logInfo("Count: " + messageCounter);
				throw new CustomException(String.format(
						contextWrapper.getString(R.string.could_not_read_file),
						backupFileDisplayName));
			}

		} finally {
			// The stream is null when createInputStream threw, and then there is nothing to close.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LogHelper.logDebug("IOException ", e);
				}
			}
		}
	}

	private void writeHtmlPageHeader(Context appContext, Writer writer, String title,
			String comment) throws IOException {
		// Title and comment are HTML-encoded. The comment heading is written only when it is
		// non-empty. The table is left open for the rows and the footer.
		writer.write("  <html>"
				+ "\t  <head><meta charset=\"utf-8\" />"
				+ "\t\t  <style type=\"text/css\">"
				+ "\t\t  body "
				+ "\t\t  {"
				+ "\t\t\tfont-family:arial,sans-serif;"
				+ "\t\t\tcolor:#000;"
				+ "\t\t\tfont-size:13px;"
				+ "\t\t\tcolor:#333;"
				+ "\t\t  }"
				+ "\t\t  table "
				+ "\t\t  {"
				+ "\t\t\tfont-size:1em;"
				+ "\t\t\tmargin:0 0 1em;"
				+ "\t\t\tborder-collapse:collapse;"
				+ "\t\t\tborder-width:0;"
				+ "\t\t\tempty-cells:show;"
				+ "\t\t  }"
				+ "\t\t  td,th "
				+ "\t\t  {"
				+ "\t\t\tborder:1px solid #ccc;"
				+ "\t\t\tpadding:6px 12px;"
				+ "\t\t\ttext-align:left;"
				+ "\t\t\tvertical-align:top;"
				+ "\t\t\tbackground-color:inherit;"
				+ "\t\t  }"
				+ "\t\t  th "
				+ "\t\t  {"
				+ "\t\t\tbackground-color:#dee8f1;"
				+ "\t\t  }" +
				"         .backupViewerImage {           display: block;           max-width: 40vw;         }         .dont-break-out {           /* Make sure long texts like URLs don't stretch past the margins */           /* These are technically the same, but use both */           overflow-wrap: break-word;           word-wrap: break-word;           -ms-word-break: break-all;           /* This is the dangerous one in WebKit, as it breaks things wherever */           word-break: break-all;           /* Instead use this non-standard one: */           word-break: break-word;           /* Adds a hyphen where the word breaks, if supported (No Blink) */           -ms-hyphens: auto;           -moz-hyphens: auto;           -webkit-hyphens: auto;           hyphens: auto;         }"
				+
				"\t\t  </style>"
				+ "\t  </head>"
				+ "\t  <body>"
				+ "\t  <h2>"
				+ (title != null ? TextUtils.htmlEncode(title) : null)
				+ "</h2>"
				+ ((comment != null && !comment.isEmpty())
						? "\t  <h4>" + TextUtils.htmlEncode(comment) + "</h4>" : "")
				+

				"\t  <table>");
	}

	private void writeHtmlPageFooter(Writer writer) throws IOException {
		// This closes the table opened by the header. The writer is flushed but not closed, so
		// closing it is left to the caller.
		writer.append("</table>" + "</body>" + "</html>");
		writer.flush();
	}

	/**
	 * appContext must be a ContextWrapper, because it is cast before loading.
	 */
	public void writeMessagesAsHtmlHybrid(Context appContext, Writer writer,
			BackupFile backupFile, MessageContactNumbers contactNumbers, long startDate,
			long endDate, String title, String comment, boolean streamImages)
			throws IOException, CustomException {
		// Maps a message index to the temp file holding its streamed images.
		Map<Integer, File> mmsImageTempFiles = new HashMap<>();
		ArrayList<Message> messageList = loadMessagesAndStreamImages(
				(ContextWrapper) appContext, backupFile, contactNumbers, startDate, endDate,
				streamImages, mmsImageTempFiles);
		LogHelper.logDebug("HtmlExport: loaded " + messageList.size()
				+ " message(s), " + mmsImageTempFiles.size() + " with images");

		if (!messageList.isEmpty()) {
			boolean sortAscendingExport = PreferenceHelper.getBooleanPreference(appContext,
					"export_sort_ascending");

			if (sortAscendingExport) {
				Collections.sort(messageList, new MessageComparerAscending());
			} else {
				Collections.sort(messageList);
			}
		}

		DateFormat dateformatter = Common.getDateTimeFormatToUse(appContext);

		writeHtmlPageHeader(appContext, writer, title, comment);

		writer.write("\t\t<tr>" + "\t\t  <th>"
				+ appContext.getString(R.string.type) + "</th>" + "\t\t  <th>"
				+ appContext.getString(R.string.date) + "</th>         " + "<th>"
				+ appContext.getString(R.string.name_or_number) + "</th>" + "\t\t  <th>"
				+ "" + appContext.getString(R.string.content) + "</th>" + "\t\t</tr>");

		try {
			for (Message message : messageList) {
				// A missing entry gives null, and the row is then written without a temp file.
				File mmsImageTempFile = mmsImageTempFiles.get(message.getIndex());
				if (streamImages && hasImageAttachments(message) && mmsImageTempFile == null) {
					LogHelper.logDebug("HtmlExport: MMS index " + message.getIndex()
							+ " has images but no temp file was created");
				}
				writeHtmlMessageRowHybrid(appContext, writer, message, mmsImageTempFile, dateformatter);
			}
		} finally {
			// Temp image files are removed even if writing a row fails
			for (Map.Entry<Integer, File> entry : mmsImageTempFiles.entrySet()) {
				boolean deleted = entry.getValue().delete();
				LogHelper.logDebug("HtmlExport: deleted temp file for MMS index "
						+ entry.getKey() + " (success=" + deleted + ")");
			}
		}

		// The footer is reached only after every row is written. If a row throws, the footer is
		// skipped, but the temp files are still deleted.
		writeHtmlPageFooter(writer);
	}

}
