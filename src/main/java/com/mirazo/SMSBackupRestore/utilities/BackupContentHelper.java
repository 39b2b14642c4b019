/*
 * Reads backup XML files of calls and of SMS/MMS messages with a pull parser and turns their
 * records into contact summaries, call and message lists, search results, HTML or CSV exports and
 * attachment-opening intents. Each parsing method opens its stream through BackupFileHelper with
 * the stored encryption password, walks START_TAG events for call, sms or mms elements, builds
 * model objects from the attributes, and maps most failures to a CustomException carrying a
 * localized message. The private MMS helpers move the caller's parser forward through an mms
 * element's parts and then its addr children, so within one record the body must be read before
 * the sender. instance() returns one shared object created at class load.
 */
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
import android.content.ContextWrapper;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import java.util.HashMap;
import com.mirazo.SMSBackupRestore.models.MessageContact;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import java.util.TimeZone;
import com.mirazo.SMSBackupRestore.models.Message;
import android.text.TextUtils;
import com.mirazo.SMSBackupRestore.models.MessageComparerAscending;
import java.io.File;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Map;
import java.io.FileWriter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.models.CallDetailComparerAscending;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringWriter;
import java.text.Format;
import java.util.Locale;
import android.provider.CallLog;
import com.dropbox.core.util.StringUtil;
import com.mirazo.SMSBackupRestore.models.CallContactIdComparer;
import com.mirazo.SMSBackupRestore.models.ContactIdComparer;

/**
 * Holds no instance fields; every method builds its own parser, stream and name caches, so calls
 * on the shared object don't share parse state.
 */
public class BackupContentHelper {

	/**
	 * Eagerly initialized, so instance() never returns null.
	 */
	private static final BackupContentHelper sBackupContentHelper = new BackupContentHelper();

	/**
	 * Counts each call element, groups dated calls by number with updateCallContactList, then
	 * merges entries that share a contact id into CallContactNumbers. The result also reports
	 * whether a dated call carried a short subscription_id of 1 or more: getSimNumber adds one, so
	 * raw "1" gives 2 and sets the flag while raw "0" gives 1 and doesn't. With no dated calls the
	 * merged list is null, since mergeCallContacts returns null for an empty input.
	 */
	public ContactListResult<CallContactNumbers> getCallContactList(Context context, BackupFile backupFile) throws CustomException
	{
		KXmlParser xpp = new KXmlParser();

		String backupFilePath = backupFile.getFullPath();

		// Working list kept sorted by updateCallContactList so it can binary-search for a number;
		// cleared in the finally block once the merged result exists.
		List<CallContact> contactNumbers = new ArrayList<CallContact>();
		// Initialized once here and then used to resolve a contact for each number seen for the
		// first time.
		ContactNameHelper contactNameHelper = new ContactNameHelper();
		contactNameHelper.initialize(context);

		InputStream inputStream = null;

		// Counts every call element, dated or not; it only feeds the error logs.
		int callsCount = 0;
		boolean hasSimInformation = false;

		int eventType;

		try
		{
			// Taken before the stream opens; the inner finally below releases it even when closing
			// the stream throws.
			WakeLocker.acquireLock(context);
			// createInputStream receives the stored password; an
			// IncorrectEncryptionPasswordException from this block is passed on unchanged by the
			// handler below.
			inputStream = BackupFileHelper.Instance().createInputStream(context, backupFile.getFileName(), backupFilePath, BackupFileHelper.getEncryptionPassword(context));
			// A null encoding lets the pull parser detect the encoding from the document itself.
			xpp.setInput(inputStream, null);

			eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				// Tag names are compared ignoring case, so CALL or Call also match.
				if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("call"))
				{
					callsCount++;

					String timeValue = xpp.getAttributeValue("date");
					// Calls without a date are counted but neither grouped nor checked for SIM
					// data.
					if (!Common.isNullOrEmpty(timeValue))
					{
						String number = xpp.getAttributeValue("number");
						// Date and type are parsed without a local catch, so a malformed value
						// ends the whole scan in the catch-all handler with error_during_restore.
						long time = Long.parseLong(timeValue);
						int type = Integer.parseInt(xpp.getAttributeValue("type"));

						updateCallContactList(contactNumbers, number, time, type, contactNameHelper);

						// SIM information is only checked until one call with it has been found
						if (!hasSimInformation)
						{
							// getSimNumber returns the raw value plus one and 0 for a missing
							// attribute, so only a raw subscription_id of 1 or more passes the
							// check below.
							int simNumber = getSimNumber(xpp, "subscription_id");
							if (simNumber > 1)
							{
								hasSimInformation = true;
							}
						}
					}
				}

				// Every event type reaches this line, so the loop advances on text and end tags as
				// well as on call start tags.
				eventType = xpp.next();
			}

			// Merging waits for the full scan, because numbers of the same contact can appear
			// anywhere in the file.
			List<CallContactNumbers> result = mergeCallContacts(contactNumbers);
			return new ContactListResult<CallContactNumbers>(result, hasSimInformation);

		} catch (FileNotFoundException e)
		{
			LogHelper.logError(context, "getContactList failed", e);
			// The user message comes from TemporaryFileHelper for the backup path rather than from
			// the exception text.
			throw new CustomException(TemporaryFileHelper.getFileNotFoundMessage(context, backupFilePath));
		} catch (XmlPullParserException e)
		{
			LogHelper.logError(context, "getContactList failed", e);
			LogHelper.logInfo("Count: " + callsCount);
			// Parser errors carry the parser's own message inside the localized error_parsing_xml
			// text.
			throw new CustomException(String.format(context.getString(R.string.error_parsing_xml), e.getMessage()));
		} catch (IncorrectEncryptionPasswordException e)
		{
			// Caught ahead of the catch-all below, so this exception type reaches the caller
			// without logging or wrapping.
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
				// A CustomException thrown from this finally replaces the normal return value or
				// any exception already in flight.
				throw new CustomException(String.format(context.getString(R.string.error_during_restore), e.getMessage()));
			} finally
			{
				WakeLocker.releaseLock();
			}

			// Skipped when the close above throws, since that exception leaves the finally block
			// first.
			contactNumbers.clear();
		}
	}


    /**
     * Reads the call records from the backup file and returns those that match the given
     * numbers (if any) and lie within the given date range (a bound of 0 or less is ignored).
     */
    public ArrayList<CallDetail> getCallList(ContextWrapper context, BackupFile backupFile, CallContactNumbers contactNumbers, long minTimestamp, long maxTimestamp) throws CustomException {
        ArrayList<CallDetail> callDetails = new ArrayList();
        // Counts only calls that pass both filters, so log lines give a call's position among the
        // kept calls, starting at 1.
        int callCount = 0;
        KXmlParser parser = new KXmlParser();
        String filePath = backupFile.getFullPath();
        // Maps number to display name, filled lazily by getContactName so each distinct number is
        // looked up once per call of this method.
        HashMap<String, String> contactsMap = new HashMap();
        if (contactNumbers != null) {
            // Prepared once, before any containsNumber check in the scan.
            contactNumbers.preparePartialMatches();
        }

        InputStream inputStream = null;

        try {
            CallDetail callDetail;

            // Held for the whole read; both branches of the finally block release it.
            WakeLocker.acquireLock(context);
            inputStream = BackupFileHelper.Instance().createInputStream(context, backupFile.getFileName(), filePath, BackupFileHelper.getEncryptionPassword(context));
            parser.setInput(inputStream, (String) null);

            int eventType = parser.getEventType();

            // The END_DOCUMENT check below stops the loop before next() is called when the very
            // first event is already END_DOCUMENT.
            do {
                // 1 is END_DOCUMENT
                if (eventType == 1) {
                    break;
                }

                // 2 is START_TAG
                if (eventType == 2 && parser.getName().equalsIgnoreCase("call")) {
                    String callDateString = parser.getAttributeValue("", "date");
                    if (!Common.isNullOrEmpty(callDateString)) {
                        long callTimestamp;
                        try {
                            // An unreadable date becomes 0 instead of dropping the call; 0 then
                            // passes the range test only when minTimestamp is 0 or less.
                            callTimestamp = Long.parseLong(callDateString);
                        } catch (NumberFormatException e) {
                            LogHelper.logDebug("Could not parse date in record " + callCount, e);
                            callTimestamp = 0L;
                        }

                        String callNumber = parser.getAttributeValue("", "number");
                        // A null filter keeps every number; otherwise containsNumber decides on
                        // the raw number attribute.
                        if (contactNumbers == null || contactNumbers.containsNumber(callNumber)) {
                            // Both bounds are inclusive and a bound of 0 or less switches that
                            // side off. Example: min 100 and max 200 keep calls at 100 and 200 and
                            // drop one at 201.
                            if ((minTimestamp <= 0L || callTimestamp >= minTimestamp) && (maxTimestamp <= 0L || callTimestamp <= maxTimestamp)) {
                                ++callCount;
                                callDetail = new CallDetail();
                                callDetail.setDate(callTimestamp);

                                try {
                                    // A missing duration attribute also lands in this catch, since
                                    // Long.parseLong(null) throws NumberFormatException; the
                                    // CallDetail then keeps its default duration.
                                    callDetail.setDuration(Long.parseLong(parser.getAttributeValue("", "duration")));
                                } catch (NumberFormatException e) {
                                    LogHelper.logDebug("Could not parse duration in record " + callCount, e);
                                }

                                try {
                                    // Likewise a missing or non-numeric type leaves the default
                                    // call type and is only logged.
                                    callDetail.setCallType(Integer.parseInt(parser.getAttributeValue("", "type")));
                                } catch (NumberFormatException e) {
                                    LogHelper.logDebug("Could not parse type in record " + callCount, e);
                                }

                                callDetail.setNumber(callNumber);
                                // Goes through contactsMap, so repeated numbers reuse the first
                                // lookup.
                                callDetail.setName(BackupContentHelper.getContactName(context, contactsMap, callNumber));
                                // Stored as the raw subscription_id plus one, or 0 when missing or
                                // unreadable.
                                callDetail.setSim(this.getSimNumber(parser, "subscription_id"));
                                callDetails.add(callDetail);
                            }
                        }
                    } else {
                        // Undated calls are dropped without being counted.
                        LogHelper.logDebug("Ignoring call due to null date");
                    }
                }

                eventType = parser.next();
            } while (eventType != 1);

        } catch (FileNotFoundException e) {
            LogHelper.logError(context, "getCallList failed", e);
            String errorMessage = TemporaryFileHelper.getFileNotFoundMessage(context, filePath);
            throw new CustomException(errorMessage);
        } catch (XmlPullParserException e) {
            LogHelper.logError(context, "getCallList failed", e);
            LogHelper.logInfo("Count: " + callCount);
            String errorMessage = String.format(context.getString(R.string.error_parsing_xml), e.getMessage());
            throw new CustomException(errorMessage);
        } catch (Exception e) {
            LogHelper.logError(context, "getCallList failed", e);
            LogHelper.logInfo("Count: " + callCount);
            String errorMessage = String.format(context.getString(R.string.error_during_restore), e.getMessage());
            throw new CustomException(errorMessage);
        } finally {
            // Closing and releasing are paired so the lock is freed whether or not a stream was
            // opened, and even when close throws.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogHelper.logDebug("IOException ", e);
                    String errorMessage = String.format(context.getString(R.string.error_during_restore), e.getMessage());
                    // This exception replaces the pending return of callDetails.
                    throw new CustomException(errorMessage);
                } finally {
                    WakeLocker.releaseLock();
                }
            } else {
                WakeLocker.releaseLock();
            }

        }

        return callDetails;
    }


	/**
	 * Builds the conversation list of an SMS/MMS backup: each dated sms or mms element is turned
	 * into a conversation address, display name, body preview and date, and folded into a sorted
	 * MessageContact list that mergeContacts later groups by contact id. The result also tells
	 * whether any dated message carried a sub_id of 1 or more. Unlike the call methods it takes no
	 * wake lock, and it only logs failures to close the stream.
	 */
	public ContactListResult<MessageContactNumbers> getContactList(Context context, BackupFile fileToShow) throws CustomException {
		KXmlParser parser = new KXmlParser();
		// Only attributes and part text are read here, so the parser is told to ignore binary
		// data.
		parser.setIgnoreBinaryData(true);

		String folderName = fileToShow.getFullPath();
		List<MessageContact> contacts = new ArrayList<>();
		ContactNameHelper contactNameHelper = new ContactNameHelper();
		contactNameHelper.initialize(context);
		int eventType;
		int messageCount = 0;
		// Starts at -1 so the first mms gets index 0 from the increment below; the resolver
		// receives this zero-based index.
		int multipartTransactionCount = -1;
		boolean hasDualSimMessages = false;
		// Created once per read; it is asked for an address only for mms records.
		MissingMmsAddressResolver.Lazy addressResolver = new MissingMmsAddressResolver.Lazy(context, fileToShow);
		InputStream inputStream = null;
		// When set, incoming message dates are shifted by the device time zone offset below.
		boolean adjustTimeZone = PreferenceHelper.getBooleanPreference(context, "adjust_timezone_view");
		// Read once, but getOffset(date) below still applies the offset, daylight saving included,
		// in force at each message's own date.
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

						// Counts every sms and mms element, dated or not; it is used only in logs.
						messageCount++;
						if (isMultipartMessage) {
							// Index of the current multipart message, used by the address resolver
							multipartTransactionCount++;
						}


						String dateAttribute = parser.getAttributeValue("date");
						// Undated messages are skipped entirely, though the mms index above has
						// already advanced, keeping it in step with the file order.
						if (!Common.isNullOrEmpty(dateAttribute)) {
							// Check whether the backup holds messages from more than one SIM
							if (!hasDualSimMessages) {
								// Read before an MMS's parts are parsed, and even when the date cannot
								// be. Only a sub_id above 1 counts, and once one is found no later
								// message is checked.
								int simId = getSimNumber(parser, "sub_id");
								if (simId > 1) {
									hasDualSimMessages = true;
								}
							}

							try {
								long messageDate = Long.parseLong(dateAttribute);
								// Direction comes from the type attribute. Example: in a zone two
								// hours ahead of UTC, getOffset returns 7200000, so an incoming
								// date of 1000007200000 becomes 1000000000000.
								if (adjustTimeZone && Common.isIncomingMessage(parser.getAttributeValue("type"))) {
									// Remove the timezone offset from incoming messages
									messageDate -= tz.getOffset(messageDate);
								}

								// Checked on the raw address attribute, before the resolver may
								// supply a replacement for an mms; the flag later marks the
								// contact.
								boolean isAddressMissing = MissingMmsAddressResolver.isMissing(parser.getAttributeValue("address"));
								String address;
								if (isMultipartMessage) {
									// Multipart messages get their address from the resolver
									address = addressResolver.getAddress(parser, multipartTransactionCount);
								} else {
									address = parser.getAttributeValue("address");
								}

								// BucketAddressHelper derives the conversation key from the
								// address and the current element; the display name is looked up
								// for that key.
								String conversationAddress = BucketAddressHelper.getConversationAddress(address, parser, isMultipartMessage);
								String displayName = BucketAddressHelper.getDisplayName(context, conversationAddress);
								String body = parser.getAttributeValue("body");
								// Read before the parts and addr elements are parsed
								String transactionId = parser.getAttributeValue("tr_id");
								if (isMultipartMessage) {
									// An MMS keeps its text in its parts, which come before its addr elements
									Message mms = new Message();
									// Moves the parser through the parts up to the end tag of
									// parts or mms, so reads of the mms element's own attributes
									// must come before this call.
									setMmsBody(context, parser, mms, false);
									// setMmsBody sets a body on every return path, so getBody()
									// has a value to trim; a text part Hi plus one image yields
									// Hi, a newline and a space, which trims to Hi.
									body = mms.getBody().trim();
								}
								// A group address makes this a group conversation whose sender and
								// name come from the sources below.
								boolean isRcsMessage = RcsAddressHelper.isGroupAddress(conversationAddress);
								String sender = conversationAddress;
								if (isRcsMessage) {
									// The sender of a group message is read from its addr elements
									RcsAddressHelper.RcsGroupAddress groupAddress = RcsAddressHelper.decodeGroupAddress(conversationAddress);
									// Collects the addr elements that follow the parts, leaving
									// out the owner number when the group address decodes; with no
									// decoded address that exclusion doesn't apply.
									sender = getAddressFromAddrElements(parser, groupAddress == null ? null : groupAddress.getOwnerNumber());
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

								// A null conversation address makes updateContactList return
								// without recording the message.
								updateContactList(contacts, body, conversationAddress, messageDate, contactNameHelper, sender, displayName, isAddressMissing);
							} catch (NumberFormatException e) {
								// Unable to parse date
								LogHelper.logError(context, "Couldn't parse date", e);
							}
						}
					}
				}

				eventType = parser.next();
			}

			// mergeContacts returns null when no message was recorded, so callers may receive a
			// null list.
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
			// Handled before the catch-all so it isn't turned into could_not_read_file.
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
					// Close failures are only logged here, so they never replace the returned
					// result.
					LogHelper.logDebug("IOException " + ex.getMessage());
				}
			}

			// The working list is cleared after the merged result has been built from it.
			contacts.clear();
		}
	}


	/**
	 * Parses every sms and mms element, keeping those that pass the optional number filter on
	 * their conversation address and carry a date; each Message gets its 1-based position among
	 * all sms and mms elements as index. SMS bodies come from the body attribute, MMS bodies from
	 * setMmsBody, and incoming MMS get a sender through setMmsSender. Unlike
	 * getMessageListForExport it applies no date range and does not prepare partial matches.
	 */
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

		TimeZone currTimeZone = TimeZone.getDefault();

		// Number-to-name cache shared by all setMmsSender calls in this read.
		HashMap<String, String> senderCache = new HashMap<String, String>();

		int messageCount = 0;
		// Zero-based index of the current mms, advanced for every mms element even when it is
		// filtered out or undated, so the resolver sees file order.
		int mmsMessageCount = -1;

		try {
			inputStream = BackupFileHelper.Instance().createInputStream(wrapper,
					backupFile.getFileName(),
					fullPath, BackupFileHelper.getEncryptionPassword(wrapper));
			parser.setInput(inputStream, null);
			int messageItem = parser.getEventType();

			while (messageItem != XmlPullParser.END_DOCUMENT) {
				if (messageItem == XmlPullParser.START_TAG) {
					if (parser.getName().equalsIgnoreCase("sms")) {
						// Advanced before filtering, so indexes stay tied to file position rather
						// than to the kept messages.
						++messageCount;

						String address = parser.getAttributeValue("address");
						// The filter uses the conversation address derived from the raw address,
						// not the raw address itself.
						if (wantedNumbers == null
								|| wantedNumbers.containsNumber(BucketAddressHelper.getConversationAddress(address, parser, false))) {
							String date = parser.getAttributeValue("date");

							if (!Common.isNullOrEmpty(date)) {
								Message message = new Message();
								message.setIndex(messageCount);
								message.setBody(parser.getAttributeValue("body"));
								message.setMessageType(parser.getAttributeValue("type"));
								// isIncoming reads the type set just above, so that setter must
								// come first; a date that fails to parse is only logged and the
								// message is still added with its default date.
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
								// The raw sub_id plus one; 0 when missing, longer than four
								// characters or not a number.
								message.setSim(getSimNumber(parser, "sub_id"));
								list.add(message);
							} else
								LogHelper.logDebug("Ignoring message due to null date");
						}
					} else if (parser.getName().equalsIgnoreCase("mms")) {
						++messageCount;
						++mmsMessageCount;

						// Asked for every mms, before filtering, with the zero-based mms index.
						String address = missingMmsAddressResolver.getAddress(parser, mmsMessageCount);
						if (wantedNumbers == null
								|| wantedNumbers.containsNumber(BucketAddressHelper.getConversationAddress(address, parser, true))) {
							String date = parser.getAttributeValue("date");

							if (!Common.isNullOrEmpty(date)) {
								Message message = new Message();
								message.setIndex(messageCount);
								// MMS records store their direction in msg_box, which fills the
								// same message type field as the sms type attribute.
								message.setMessageType(parser.getAttributeValue("msg_box"));
								message.setSim(getSimNumber(parser, "sub_id"));

								// Init the message body
								setMmsBody(wrapper, parser, message, false);

								// isIncoming relies on the msg_box type set above. The setMmsBody
								// call above must stay ahead of setMmsSender below: it consumes
								// the parts, and setMmsSender reads the addr elements that follow
								// them.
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

								// Set before setMmsSender, which replaces it with the sender's
								// addr address when one is found.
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
			// No wake lock is held here; close errors are logged and do not replace the result.
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					LogHelper.logDebug("IOException ", e);
				}
		}
		return list;
	}


	/**
	 * Export variant of getMessageList that also applies an inclusive date range (a bound of 0 or
	 * less is off), keeps the contact_name attribute, prepares partial number matches and, when
	 * streamImages is set, defers binary data and passes withExtraInfo to setMmsBody so image
	 * parts keep their data. Each skip path advances the parser before continue, because the
	 * loop's own next() at the bottom is bypassed and the same event would otherwise repeat
	 * forever.
	 */
	@SuppressWarnings("ConstantConditions")
	public ArrayList<Message> getMessageListForExport(ContextWrapper contextWrapper,
			BackupFile backupFile, MessageContactNumbers contactNumbers, long startDate,
			long endDate, boolean streamImages) throws CustomException {
		ArrayList<Message> messageArrayList = new ArrayList<Message>();

		KXmlParser xmlParser = new KXmlParser();

		// Deferred binary data lets setMmsBody fetch image bytes through getBinaryData; otherwise
		// binary data is skipped.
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

		// Name cache for setMmsSender, shared by all mms records in this export.
		HashMap<String, String> contactNameCache = new HashMap<String, String>();

		if (contactNumbers != null) {
			contactNumbers.preparePartialMatches();
		}

		// The inner try maps exceptions; the outer finally closes the stream after either the
		// return or a thrown CustomException.
		try {
			int messageCounter = 0;
			try {
				BackupFileHelper backupFileHelper = BackupFileHelper.Instance();
				inputStream = backupFileHelper.createInputStream(contextWrapper,
						backupFile.getFileName(), backupFileDisplayName,
						BackupFileHelper.getEncryptionPassword(contextWrapper));

				xmlParser.setInput(inputStream, null);

				int eventType = xmlParser.getEventType();
				int mmsRecordIndex = -1;

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						// Set only by the mms branch, so the block below runs for mms elements and
						// never after an sms.
						boolean processMmsRecord = false;

						String tagName = xmlParser.getName();

						if (tagName.equalsIgnoreCase("sms")) {
							messageCounter++;

							String number = xmlParser.getAttributeValue("address");

							// Filtering happens on the conversation address before the date is
							// read; a skipped sms has still used up a counter value.
							if (contactNumbers != null) {
								String conversationId = BucketAddressHelper.getConversationAddress(
										number, xmlParser, false);
								if (!contactNumbers.containsNumber(conversationId)) {
									LogHelper.logDebug("Export: skipping SMS " + messageCounter
											+ " (contact filter)");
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

							// Stays 0 when parsing fails, so an unreadable date survives only a
							// range whose start is 0 or less.
							long dateTime = 0;
							try {
								dateTime = Long.parseLong(dateText);
								// Only incoming messages are shifted, judged from the type
								// attribute before any Message exists.
								if (adjustTimezoneForExport && isIncomingSms) {
									dateTime = dateTime - systemTimeZone.getOffset(dateTime);
								}
							} catch (NumberFormatException nfe) {
								LogHelper.logDebug("Could not parse date in record "
										+ messageCounter, nfe);
							}

							// Inclusive on both ends. Example: startDate 1000 and endDate 2000
							// keep 1000 and 2000 and skip 999.
							if ((startDate <= 0 || dateTime >= startDate)
									&& (endDate <= 0 || dateTime <= endDate)) {
								Message smsMessage = new Message();
								smsMessage.setIndex(messageCounter);
								smsMessage.setBody(xmlParser.getAttributeValue("body"));
								smsMessage.setMessageType(messageTypeStr);
								smsMessage.setDate(dateTime);
								smsMessage.setNumber(number);
								// Keeps the name stored in the backup itself, separate from any
								// later contact lookup.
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
							// Advanced for every mms before any filter, keeping the resolver index
							// in file order.
							mmsRecordIndex++;
						}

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

							// Direction for mms comes from msg_box, used both for the time zone
							// shift and as the stored type.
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
								// The SIM number is recorded only for mms in this method.
								mmsMessage.setSim(getSimNumber(xmlParser, "sub_id"));
								// With streamImages true, image parts are stored with their full
								// content type and binary data; the call also moves the parser
								// past the parts.
								setMmsBody(contextWrapper, xmlParser, mmsMessage, streamImages);

								mmsMessage.setDate(dateTime);
								mmsMessage.setNumber(number);

								// Runs after the body, so its search starts at the addr elements
								// following the parts; it may replace the number set above.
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

				// Returning here still runs the outer finally that closes the stream.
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
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LogHelper.logDebug("IOException ", e);
				}
			}
		}
	}

	/**
	 * Writes the document start, inline CSS (including the backupViewerImage and dont-break-out
	 * classes used by rows), an h2 title, an optional h4 comment and the opening table tag. Title
	 * and comment are HTML-encoded, and the comment heading is left out when it is null or empty.
	 * Must be paired with writeHtmlPageFooter, which closes the table.
	 */
	private void writeHtmlPageHeader(Context appContext, Writer writer, String title,
			String comment) throws IOException {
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

	/**
	 * Closes the table and document and flushes, leaving the writer open for the caller.
	 */
	private void writeHtmlPageFooter(Writer writer) throws IOException {
		writer.append("</table>" + "</body>" + "</html>");
		writer.flush();
	}

	/**
	 * Exports messages as one HTML table: loadMessagesAndStreamImages parses the file once,
	 * optionally writing each MMS's images to a temp file keyed by message index; the list is then
	 * sorted, the header and column row written, each row merged with its temp file, and every
	 * temp file deleted in a finally block. The footer is written only after all rows succeed.
	 */
	public void writeMessagesAsHtmlHybrid(Context appContext, Writer writer,
			BackupFile backupFile, MessageContactNumbers contactNumbers, long startDate,
			long endDate, String title, String comment, boolean streamImages)
			throws IOException, CustomException {
		Map<Integer, File> mmsImageTempFiles = new HashMap<>();
		// The cast requires appContext to be a ContextWrapper, which Activities, Services and the
		// Application are.
		ArrayList<Message> messageList = loadMessagesAndStreamImages(
				(ContextWrapper) appContext, backupFile, contactNumbers, startDate, endDate,
				streamImages, mmsImageTempFiles);
		LogHelper.logDebug("HtmlExport: loaded " + messageList.size()
				+ " message(s), " + mmsImageTempFiles.size() + " with images");

		// Sort order follows the export_sort_ascending preference; without it Message's natural
		// order is used.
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

		// Column titles come from resources and are written without encoding.
		writer.write("\t\t<tr>" + "\t\t  <th>"
				+ appContext.getString(R.string.type) + "</th>" + "\t\t  <th>"
				+ appContext.getString(R.string.date) + "</th>         " + "<th>"
				+ appContext.getString(R.string.name_or_number) + "</th>" + "\t\t  <th>"
				+ "" + appContext.getString(R.string.content) + "</th>" + "\t\t</tr>");

		try {
			for (Message message : messageList) {
				// Keys match because the loader stores each file under the same index it sets on
				// the message.
				File mmsImageTempFile = mmsImageTempFiles.get(message.getIndex());
				// Only logs the mismatch; the row is still written, without images.
				if (streamImages && hasImageAttachments(message) && mmsImageTempFile == null) {
					LogHelper.logDebug("HtmlExport: MMS index " + message.getIndex()
							+ " has images but no temp file was created");
				}
				writeHtmlMessageRowHybrid(appContext, writer, message, mmsImageTempFile, dateformatter);
			}
		} finally {
			// Temp image files are removed even if writing a row fails
			for (Map.Entry<Integer, File> entry : mmsImageTempFiles.entrySet()) {
				// The delete result is only logged; a failed delete leaves the file in the
				// internal temp folder.
				boolean deleted = entry.getValue().delete();
				LogHelper.logDebug("HtmlExport: deleted temp file for MMS index "
						+ entry.getKey() + " (success=" + deleted + ")");
			}
		}

		writeHtmlPageFooter(writer);
	}


    /*
     * Loads the SMS and MMS records of a backup file that pass the contact and date filters.
     * When streamImagesToFile is set, the images of each MMS are written to a temp file,
     * which is put into mmsFilesToPopulate under the message index.
     */
    private ArrayList<Message> loadMessagesAndStreamImages(
            ContextWrapper context, BackupFile backupFile,
            MessageContactNumbers contactNumbers,
            long startTime, long endTime,
            boolean streamImagesToFile,
            Map<Integer, File> mmsFilesToPopulate) throws CustomException {

        ArrayList<Message> messages = new ArrayList<>();
        KXmlParser parser = new KXmlParser();
        // Binary data is always deferred here; it is read only when a writer is passed to
        // setMmsBodyAndStreamImages.
        parser.setDeferBinaryDataProcessing(true);

        String currentFilePath = backupFile.getFullPath();
        MissingMmsAddressResolver.Lazy missingMmsAddressResolver = new MissingMmsAddressResolver.Lazy(
                context, backupFile);
        boolean adjustTimeZone = PreferenceHelper.getBooleanPreference(context,
                "adjust_timezone_view");
        TimeZone defaultTimeZone = TimeZone.getDefault();
        // Number-to-name cache for setMmsSender across this load.
        HashMap<String, String> encounteredAddresses = new HashMap<>();

        if (contactNumbers != null) {
            contactNumbers.preparePartialMatches();
        }

        // 1-based count of all sms and mms elements; it serves as both the message index and the
        // temp file key.
        int totalMessages = 0;
        // zero-based index of the current MMS record
        int totalMmsMessages = -1;
        InputStream inputStream = null;
        try {
            BackupFileHelper helper = BackupFileHelper.Instance();
            inputStream = helper.createInputStream(context, backupFile.getFileName(),
                    currentFilePath, BackupFileHelper.getEncryptionPassword(context));
            parser.setInput(inputStream, null);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("sms")) {
                        ++totalMessages;
                        String address = parser.getAttributeValue("address");
                        // Filtering uses the conversation address; a filtered sms has still
                        // advanced the count.
                        if (contactNumbers != null) {
                            String rawFilterAddress = BucketAddressHelper.getConversationAddress(address,
                                    parser, false);
                            if (!contactNumbers.containsNumber(rawFilterAddress)) {
                                eventType = parser.next();
                                continue;
                            }
                        }

                        String dateString = parser.getAttributeValue("date");
                        if (Common.isNullOrEmpty(dateString)) {
                            LogHelper.logDebug("Export: skipping SMS " + totalMessages + " (null date)");
                            eventType = parser.next();
                            continue;
                        }
                        String messageType = parser.getAttributeValue("type");
                        boolean isIncoming = Common.isIncomingMessage(messageType);
                        long dateVal = 0;
                        try {
                            dateVal = Long.parseLong(dateString);
                            if (adjustTimeZone && isIncoming) {
                                dateVal -= defaultTimeZone.getOffset(dateVal);
                            }
                        } catch (NumberFormatException e) {
                            LogHelper.logDebug("Could not parse date in record " + totalMessages, e);
                        }
                        // Same inclusive range as the export method, written as the negated test:
                        // a bound of 0 or less never excludes anything.
                        if ((startTime > 0 && dateVal < startTime)
                                || (endTime > 0 && dateVal > endTime)) {
                            eventType = parser.next();
                            continue;
                        }
                        Message msg = new Message();
                        msg.setIndex(totalMessages);
                        msg.setBody(parser.getAttributeValue("body"));
                        msg.setMessageType(messageType);
                        msg.setDate(dateVal);
                        msg.setNumber(address);
                        msg.setContactNameFromBackup(parser.getAttributeValue("contact_name"));
                        messages.add(msg);
                    } else if (tagName.equalsIgnoreCase("mms")) {
                        ++totalMessages;
                        ++totalMmsMessages;
                        String
                                address =
                                missingMmsAddressResolver.getAddress(parser,
                                        totalMmsMessages);
                        if (contactNumbers != null && !contactNumbers.containsNumber(
                                BucketAddressHelper.getConversationAddress(address, parser, true))) {
                            eventType = parser.next();
                            continue;
                        }

                        String dateString = parser.getAttributeValue("date");
                        if (Common.isNullOrEmpty(dateString)) {
                            LogHelper.logDebug("Export: skipping MMS " + totalMessages + " (null date)");
                            eventType = parser.next();
                            continue;
                        }
                        String messageBox = parser.getAttributeValue("msg_box");
                        boolean isIncoming = Common.isIncomingMessage(messageBox);
                        long dateVal = 0;
                        try {
                            dateVal = Long.parseLong(dateString);
                            if (adjustTimeZone && isIncoming) {
                                dateVal -= defaultTimeZone.getOffset(dateVal);
                            }
                        } catch (NumberFormatException e) {
                            LogHelper.logDebug("Could not parse date in record " + totalMessages, e);
                        }
                        if ((startTime > 0 && dateVal < startTime)
                                || (endTime > 0 && dateVal > endTime)) {
                            eventType = parser.next();
                            continue;
                        }

                        Message msg = new Message();
                        msg.setIndex(totalMessages);
                        msg.setContactNameFromBackup(parser.getAttributeValue("contact_name"));
                        msg.setMessageType(messageBox);
                        msg.setSim(getSimNumber(parser, "sub_id"));

                        // Without streaming, the helper gets a null writer and only builds the
                        // body and attachment details.
                        if (!streamImagesToFile) {
                            setMmsBodyAndStreamImages(context, parser, msg, null);
                        } else {
                            // One file per message index in the internal temp folder, for example
                            // html_export_img_7.tmp for the seventh sms or mms element.
                            File mmsFile = new File(TemporaryFileHelper.getInternalTempFolder(context), "html_export_img_" + totalMessages + ".tmp");
                            // FileWriter here and the FileReader in writeHtmlMessageRowHybrid both
                            // use the platform default charset, so the HTML text reads back as
                            // written.
                            Writer mmsFileWriter = new FileWriter(mmsFile);
                            boolean hasImages;
                            try {
                                hasImages = setMmsBodyAndStreamImages(context, parser, msg, mmsFileWriter);
                            } finally {
                                mmsFileWriter.close();
                            }
                            // Only files that received at least one image are kept; the rest are
                            // deleted at once.
                            if (hasImages) {
                                LogHelper.logDebug("HtmlExport: created image temp file for MMS index " + totalMessages);
                                mmsFilesToPopulate.put(totalMessages, mmsFile);
                            } else {
                                mmsFile.delete();
                            }
                        }

                        // Date and number are set after the parts are consumed; setMmsSender may
                        // then replace the number with the sender address.
                        msg.setDate(dateVal);
                        msg.setNumber(address);
                        if (msg.isIncoming()) {
                            setMmsSender(context, parser, msg, encounteredAddresses);
                        }
                        messages.add(msg);
                    }
                }
                eventType = parser.next();
            }
        } catch (FileNotFoundException fileNotFoundException) {
            LogHelper.logError(context, "Could not read messages", fileNotFoundException);
            LogHelper.logInfo("Count: " + totalMessages);
            throw new CustomException(
                    TemporaryFileHelper.getFileNotFoundMessage(context, currentFilePath));
        } catch (StringIndexOutOfBoundsException | XmlPullParserException e) {
            LogHelper.logError(context, "Could not read messages", e);
            LogHelper.logInfo("Count: " + totalMessages);
            throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
        } catch (Exception e) {
            LogHelper.logError(context, "Could not read messages", e);
            LogHelper.logInfo("Count: " + totalMessages);
            throw new CustomException(
                    String.format(context.getString(R.string.could_not_read_file), currentFilePath));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogHelper.logDebug("IOException closing stream", e);
                }
            }
        }
        return messages;
    }


    /**
     * Same part walk as setMmsBody, but with a writer it also appends each image part that has
     * binary data as an img tag with a data URI, and returns true once at least one image was
     * written. Text parts go into the body with a trailing newline; other non-smil parts add an
     * attachment entry of their main type and a space. It returns on the end tag of parts or mms,
     * an unexpected sms or mms start tag, or end of document, leaving the parser there for
     * setMmsSender.
     */
    private boolean setMmsBodyAndStreamImages(Context context, KXmlParser parser, Message message, Writer writer) throws XmlPullParserException, IOException {
        // An m_type of 134 is handled as a receipt and returns before the parser moves, so the
        // caller's next read starts right after the mms start tag.
        if ("134".equals(parser.getAttributeValue("m_type"))) {
            message.setBody(context.getString(R.string.delivery_or_read_receipt));
            message.setReceipt(true);
            return false;
        }

        // Steps off the mms start tag before scanning its children.
        int eventType = parser.next();
        StringBuilder builder = new StringBuilder();
        boolean wroteImage = false;

        // Every part counts, smil and empty-typed ones included. Example: smil, text and image
        // parts get 0, 1 and 2, and the image's attachment entry uses 2.
        int partCount = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName is null for text events; it is used only in the tag cases below, where it is
            // set.
            String name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (name.equalsIgnoreCase("part")) {
                        partCount++;
                        String contentType = parser.getAttributeValue("", "ct");
                        if (!TextUtils.isEmpty(contentType) &&
                                !contentType.equalsIgnoreCase("application/smil")) {
                            if (contentType.equalsIgnoreCase("text/plain")) {
                                builder.append(parser.getAttributeValue("", "text"));
                                builder.append("\n");
                            } else {
                                // Keeps the text before the slash, so image/jpeg becomes image; a
                                // type with no slash throws StringIndexOutOfBoundsException, which
                                // callers report as a corrupt file.
                                message.addAttachmentDetail(partCount, contentType.substring(0, contentType.indexOf('/')));
                                // The space makes an attachment-only MMS body non-empty, so it
                                // doesn't get the content-not-loaded text.
                                builder.append(" ");

                                // Write image data part to writer, if available
                                if ((writer != null) && contentType.startsWith("image")) {
                                    if (parser.isFoundBinaryData()) {
                                        writer.write("<br/><img class=\"backupViewerImage\" src=\"data:");
                                        // Encoded because the content type sits inside the src
                                        // attribute.
                                        writer.write(TextUtils.htmlEncode(contentType));
                                        writer.write(";base64,");
                                        parser.readAndAppendBinaryDataToWriter(writer);
                                        writer.write("\"/>");
                                        LogHelper.logDebug("HtmlExport: wrote image part " + contentType);
                                        wroteImage = true;
                                    } else {
                                        LogHelper.logDebug("HtmlExport: skipping image part with no binary data: " +
                                                contentType);
                                    }
                                }
                            }
                        }
                    } else if (name.equalsIgnoreCase("sms") || name.equalsIgnoreCase("mms")) {
                        LogHelper.logDebug("Found " + name + " element when looking for Parts. Xml seems corrupt.");
                        message.setBody(context.getString(R.string.mms_content_not_loaded));
                        return wroteImage;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Stops on the end tag without consuming it, so the addr elements after the
                    // parts are still ahead for setMmsSender.
                    if (name.equalsIgnoreCase("mms") || name.equalsIgnoreCase("parts")) {
                        if (builder.length() == 0) {
                            message.setBody(context.getString(R.string.mms_content_not_loaded));
                        } else {
                            message.setBody(builder.toString());
                        }

                        return wroteImage;
                    }
                    break;
                default:
                    break;
            }

            eventType = parser.next();
        }

        // Reached only when the document ends inside the mms element.
        if (builder.length() == 0) {
            message.setBody(context.getString(R.string.mms_content_not_loaded));
        } else {
            message.setBody(builder.toString());
        }

        return wroteImage;
    }

    /**
     * Writes one table row: type, formatted date, encoded name and number, then the body with
     * angle brackets escaped, followed by the raw HTML from the message's image temp file when one
     * exists.
     */
    private void writeHtmlMessageRowHybrid(Context context, Writer writer,
                                           Message message, File htmlContentFile,
                                           DateFormat format) throws IOException {
        writer.append("<tr>");
        // The type text may contain a line break tag and an already encoded sender name, so it is
        // written without further encoding.
        writer.append("<td>")
                .append(getMessageType(context, message))
                .append("</td>");
        writer.append("<td>")
                .append(format.format(message.getDate()))
                .append("</td>");
        writer.append("<td>")
                .append(TextUtils.htmlEncode(message.getNameAndNumberForDisplay(context)))
                .append("</td>");

        String bodyAndAttachments = message.getBody();
        if (bodyAndAttachments == null) {
            bodyAndAttachments = "";
        }

        writer.append("<td class='dont-break-out'>");
        // Only angle brackets are escaped in the body; the temp file content appended next is HTML
        // and goes in as is.
        bodyAndAttachments = bodyAndAttachments
                .replace("<", "&lt;")
                .replace(">", "&gt;");
        writer.append(bodyAndAttachments);

        // Was there any html content?
        if (htmlContentFile != null && htmlContentFile.exists()) {
            Reader reader = new FileReader(htmlContentFile);
            try {
                // Copies in 8192-char chunks so a large image file is never held in memory at
                // once.
                char[] buffer = new char[8192];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, read);
                }
            } finally {
                reader.close();
            }
        }

        writer.append("</td>");
        writer.append("</tr>\r\n");
    }

    /**
     * True as soon as one attachment's type starts with image; attachments are read by position
     * from 0 to getAttachmentsCount() - 1.
     */
    private boolean hasImageAttachments(Message message) {
        if (!message.hasAttachments()) {
            return false;
        }

        for (int i = 0; i < message.getAttachmentsCount(); i++) {
            if (message.getAttachmentDetail(i).AttachmentType.startsWith("image")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes messages as CSV with CRLF line ends: every field is quoted and inner quotes doubled,
     * so He said "hi" becomes "He said ""hi""". The list passed in is sorted in place first, so
     * the caller sees the new order.
     */
    public void writeMessagesAsCsv(Context context, Writer writer, List<Message> messages) throws IOException {
        // Add a Byte Order Mark
        writer.write((char) 65279);

        // Header cells go through the same quote doubling as the data cells.
        writer.write("\"" + context.getString(R.string.type).replace("\"", "\"\"") + "\"," +
                "\"" + context.getString(R.string.date).replace("\"", "\"\"") + "\"," +
                "\"" + context.getString(R.string.name_or_number).replace("\"", "\"\"") + "\"," +
                "\"" + context.getString(R.string.sender).replace("\"", "\"\"") + "\"," +
                "\"" + context.getString(R.string.content).replace("\"", "\"\"") + "\"\r\n");

        Format dateTimeFormatToUse = Common.getDateTimeFormatToUse(context);

        // Sorting mutates the caller's list; order follows export_sort_ascending, otherwise
        // Message's natural order.
        if (!messages.isEmpty()) {
            boolean exportSortAscending =
                    PreferenceHelper.getBooleanPreference(context, "export_sort_ascending");
            if (exportSortAscending) {
                Collections.sort(messages, new MessageComparerAscending());
            } else {
                Collections.sort(messages);
            }
        }

        for (Message message : messages) {
            String body = message.getBody();
            if (body == null) {
                body = "";
            }

            // Only messages of type 1, mapped to received, get a sender; all others get an empty
            // field.
            String sender = getMessageSender(message);
            if (sender == null) {
                sender = "";
            }

            // The type text without sender info is a plain resource string and is written without
            // quote doubling; the other four fields are escaped.
            writer.append("\"")
                    .append(getMessageType(context, message, false))
                    .append("\",\"")
                    .append(dateTimeFormatToUse.format(message.getDate())
                            .replace("\"", "\"\""))
                    .append("\",\"")
                    .append(message.getNameAndNumberForDisplay(context)
                            .replace("\"", "\"\""))
                    .append("\",\"")
                    .append(sender.replace("\"", "\"\""))
                    .append("\",\"")
                    .append(body.replace("\"", "\"\""))
                    .append("\"\r\n");
        }

        // Flushes but does not close; the caller owns the writer.
        writer.flush();
    }

    /**
     * Renders the calls into a string; an IOException is only logged, and whatever was written so
     * far is returned.
     */
    public String getCallListToPrint(ContextWrapper context, List<CallDetail> callLogs, String filterTextForMessages, String countAndAddressOfMessages) {
        StringWriter writer = new StringWriter();
        try {
            writeCallsAsHtml(context, writer, callLogs, filterTextForMessages, countAndAddressOfMessages);
        } catch (IOException ex) {
            LogHelper.logError(context, "failed to write messages", ex);
        }
        return writer.toString();
    }

    /**
     * Writes calls as an HTML table with filterTextForMessages as the title and
     * countAndAddressOfMessages as the optional subheading. The list is sorted in place before the
     * rows are written, so the caller sees the new order.
     */
    public void writeCallsAsHtml(ContextWrapper context, Writer writer, List<CallDetail> callLogs, String filterTextForMessages, String countAndAddressOfMessages) throws IOException {
        writeHtmlPageHeader(context, writer, filterTextForMessages, countAndAddressOfMessages);

        writer.write("\t\t<tr>" +
                "\t\t  <th>" + context.getString(R.string.type) + "</th>" +
                "\t\t  <th>" + context.getString(R.string.date) + "</th>" +
                "\t\t  <th>" + context.getString(R.string.name_or_number) + "</th>" +
                "\t\t  <th>" + context.getString(R.string.call_duration) + "</th>" +
                "\t\t</tr>");

        Format dateTimeFormatToUse = Common.getDateTimeFormatToUse(context);

        if (!callLogs.isEmpty()) {
            boolean exportSortAscending =
                    PreferenceHelper.getBooleanPreference(context, "export_sort_ascending");
            if (exportSortAscending) {
                Collections.sort(callLogs, new CallDetailComparerAscending());
            } else {
                Collections.sort(callLogs);
            }
        }

        for (CallDetail callDetail : callLogs) {
            // Type and date come from resources and the formatter; only the name and number cell
            // is HTML-encoded.
            writer.append("<tr>")
                    .append("<td>")
                    .append(getCallType(context, callDetail))
                    .append("</td>")
                    .append("<td>")
                    .append(dateTimeFormatToUse.format(callDetail.getDate()))
                    .append("</td>")
                    .append("<td>")
                    .append(TextUtils.htmlEncode(callDetail.getNameAndNumberForDisplay(context)))
                    .append("</td>");

            // Add call duration info
            int seconds = (int) callDetail.getDuration();
            // The duration is cast to int seconds; that count selects the plural form of
            // number_of_seconds and is also its format argument.
            String callDuration = context.getResources().getQuantityString(R.plurals.number_of_seconds, seconds, seconds);
            writer.append("<td class='dont-break-out'>")
                    .append(callDuration)
                    .append("</td>");

            writer.append("</tr>\r\n");
        }

        writeHtmlPageFooter(writer);
    }

    /**
     * CSV counterpart of writeCallsAsHtml, with a leading byte order mark, quoted fields with
     * doubled inner quotes and CRLF rows; the list is sorted in place.
     */
    public void writeCallsAsCsv(ContextWrapper context, Writer writer, List<CallDetail> callLogs) throws IOException {
        // Add a Byte Order Mark
        writer.write((char) 65279);

        // Write header row
        writer.write("\"" + context.getString(R.string.type).replace("\"", "\"\"") + "\"," +
                "\"" + context.getString(R.string.date).replace("\"", "\"\"") + "\"," +
                "\"" + context.getString(R.string.name_or_number).replace("\"", "\"\"") + "\"," +
                "\"" + context.getString(R.string.call_duration).replace("\"", "\"\"") + "\"\r\n");

        Format dateTimeFormatToUse = Common.getDateTimeFormatToUse(context);

        if (!callLogs.isEmpty()) {
            boolean exportSortAscending =
                    PreferenceHelper.getBooleanPreference(context, "export_sort_ascending");
            if (exportSortAscending) {
                Collections.sort(callLogs, new CallDetailComparerAscending());
            } else {
                Collections.sort(callLogs);
            }
        }

        for (CallDetail callDetail : callLogs) {
            // Add call duration info
            int seconds = (int) callDetail.getDuration();
            String callDuration = context.getResources().getQuantityString(R.plurals.number_of_seconds, seconds, seconds);

            // The call type text is written without quote doubling; the other three fields are
            // escaped.
            writer.append("\"")
                    .append(getCallType(context, callDetail))
                    .append("\",\"")
                    .append(dateTimeFormatToUse.format(callDetail.getDate())
                            .replace("\"", "\"\""))
                    .append("\",\"")
                    .append(callDetail.getNameAndNumberForDisplay(context)
                            .replace("\"", "\"\""))
                    .append("\",\"")
                    .append(callDuration
                            .replace("\"", "\"\""))
                    .append("\"\r\n");
        }

        writer.flush();
    }

    /**
     * Returns the object created at class load, so all callers of this method share it.
     */
    public static BackupContentHelper instance() {
        return sBackupContentHelper;
    }

    /**
     * Exports one MMS part on a background thread and opens it: old attachment files are removed,
     * the part is exported into a view intent, the progress dialog is dismissed, and the intent is
     * started or an error dialog shown on the UI thread. The activity is checked with stillExists
     * and isFinishing before each UI step, because it may be gone by the time the background work
     * or the posted runnable runs.
     */
    public void openAttachment(final CustomActionBarActivity parentActivity,
                               final ProgressDialogFragment progressDialog,
                               final BackupFile backupFile,
                               final int messageIndex,
                               final int attachmentIndex) {

        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // Cleanup any existing files in attachment folder
                    BackupFileHelper.Instance().deleteAttachmentFiles(parentActivity);

                    // Export content and create external intent
                    final Intent targetIntent = BackupContentHelper.instance().exportBinaryContentAndCreateIntent(parentActivity, backupFile, messageIndex, attachmentIndex);

                    // The dialog is dismissed on both the success path and the CustomException
                    // path.
                    progressDialog.dismiss();

                    if (parentActivity == null || !parentActivity.stillExists() || parentActivity.isFinishing()) {
                        return;
                    }

                    // Start activity for created intent
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null intent is reported with the unknown_error text inside
                            // mms_could_not_open.
                            if (targetIntent != null) {
                                try {
                                    // Checked again on the UI thread, since the activity may have
                                    // finished after the runnable was posted.
                                    if (!parentActivity.stillExists() || parentActivity.isFinishing()) {
                                        return;
                                    }

                                    // startActivity throws ActivityNotFoundException when no
                                    // installed app handles the intent; that case shows
                                    // mms_could_not_open with the exception message.
                                    parentActivity.startActivity(targetIntent);
                                } catch (ActivityNotFoundException ex) {
                                    LogHelper.logError(parentActivity, "Could not open attachment", ex);

                                    if (!parentActivity.stillExists() || parentActivity.isFinishing()) {
                                        return;
                                    }

                                    AlertDialogHelper.DisplayMessage(parentActivity,
                                            String.format(
                                                    parentActivity.getString(R.string.mms_could_not_open),
                                                    ex.getMessage()));
                                }
                            } else {
                                if (!parentActivity.stillExists() || parentActivity.isFinishing()) {
                                    return;
                                }

                                AlertDialogHelper.DisplayMessage(parentActivity,
                                        String.format(
                                                parentActivity.getString(R.string.mms_could_not_open),
                                                parentActivity.getString(R.string.unknown_error)));
                            }
                        }
                    });

                } catch (final CustomException ex) {
                    // Only CustomException is caught here; its message is shown through the same
                    // mms_could_not_open text.
                    LogHelper.logError(parentActivity, "Could not save attachment", ex);

                    progressDialog.dismiss();

                    if (parentActivity == null || !parentActivity.stillExists() || parentActivity.isFinishing()) {
                        return;
                    }

                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!parentActivity.stillExists() || parentActivity.isFinishing()) {
                                return;
                            }

                            AlertDialogHelper.DisplayMessage(parentActivity,
                                    String.format(
                                            parentActivity.getString(R.string.mms_could_not_open),
                                            ex.getMessage()));
                        }
                    });
                }
            }
        };

        // Execute background thread
        Thread thread = new Thread(null, runnable, "mmsAttachmentLoaderBackground");
        // Runs on a new thread named mmsAttachmentLoaderBackground, so this method returns at
        // once.
        thread.start();
    }

	// Searches the call entries of the selected backup files for calls whose number or contact name
	// contains the query, stopping once more than searchLimit matches were found.
	public ArrayList<CallDetail> searchCalls(Context context, final String query, final int searchLimit) throws CustomException {
		final ArrayList<CallDetail> results = new ArrayList<>();
		// Searches the files currently selected in BackupFileHelper; with none selected an empty
		// list is returned.
		final List<BackupFile> files = BackupFileHelper.Instance().getSelectedFiles();

		if (files == null || files.size() == 0) {
			return results;
		}

		final HashMap<String, String> contactMap = new HashMap<>();
		// Lower-cased with Locale.US, as are the number and name below, so matching ignores case:
		// query Bob matches BOBBY.
		final String searchText = query.toLowerCase(Locale.US);
		// Counts matches across all files; the limit checks use this running total.
		int count = 0;

		InputStream in = null;
		String currentFileName = null;

		// One stored password is used for every selected file.
		final String encryptionKey = BackupFileHelper.getEncryptionPassword(context);

		try {
			WakeLocker.acquireLock(context);

			for (int fileIndex = 0; fileIndex < files.size(); fileIndex++) {
				final BackupFile backupFile = files.get(fileIndex);

				final String fullPath = backupFile.getFullPath();

				currentFileName = fullPath;

				// Closes the previous file's stream before the next one opens, so at most one is
				// open at a time.
				if (in != null) {
					in.close();
					in = null;
				}

				in = BackupFileHelper.Instance().createInputStream(context, backupFile.getFileName(), fullPath, encryptionKey);

				// A fresh parser for each file; unlike the message search it does not set the
				// binary-data option.
				final KXmlParser parser = new KXmlParser();
				parser.setInput(in, null);

				int eventType = parser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if ((eventType == XmlPullParser.START_TAG) && (parser.getName().equalsIgnoreCase("call"))) {
						final String dateString = parser.getAttributeValue("", "date");
						if (!Common.isNullOrEmpty(dateString)) {
							final String number = parser.getAttributeValue("", "number");
							// Resolved through the shared cache for every dated call, whether it
							// matches or not.
							final String contactName = getContactName(context, contactMap, number);

							final String numberLower = number.toLowerCase(Locale.US);

							boolean isFound = false;

							// The number is tried first, the contact name only when the number
							// doesn't match.
							if (numberLower.contains(searchText)) {
								isFound = true;
							} else if (contactName.toLowerCase(Locale.US).contains(searchText)) {
								isFound = true;
							}

							if (isFound) {
								count++;
								final CallDetail fileCall = new CallDetail();

								// Date, duration and type are parsed without a local catch, so a
								// malformed value ends the search in the catch-all handler.
								fileCall.setDate(Long.parseLong(dateString));
								fileCall.setDuration(Long.parseLong(parser.getAttributeValue("", "duration")));
								fileCall.setCallType(Integer.parseInt(parser.getAttributeValue("", "type")));
								fileCall.setNumber(number);
								fileCall.setName(contactName);
								fileCall.setBackupFile(backupFile);

								results.add(fileCall);

								// Stops once count exceeds the limit, so up to searchLimit + 1
								// results come back; with a limit of 50 the 51st match is the last
								// one added.
								if (count > searchLimit) {
									break;
								}
							}
						}
					}
					eventType = parser.next();
				}

				// Leaves the file loop too once the limit was passed inside the parse loop.
				if (count > searchLimit) {
					break;
				}
			}
		} catch (final FileNotFoundException e) {
			LogHelper.logError(context, "Could not read messages", e);
			LogHelper.logInfo("Count: " + count);
			throw new CustomException(TemporaryFileHelper.getFileNotFoundMessage(context, currentFileName));
		} catch (final StringIndexOutOfBoundsException | XmlPullParserException e) {
			LogHelper.logError(context, "Could not read messages", e);
			LogHelper.logInfo("Count: " + count);
			throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
		} catch (final Exception e) {
			LogHelper.logError(context, "Could not read messages", e);
			LogHelper.logInfo("Count: " + count);
			throw new CustomException(String.format(context.getString(R.string.could_not_read_file), currentFileName));
		} finally {
			try {
				if (in != null) {
					try {
						in.close();
					} catch (final IOException e) {
						LogHelper.logDebug("IOException " + e.getMessage());
						// A close failure in finally becomes a CustomException; the outer finally
						// still releases the wake lock.
						throw new CustomException(String.format(context.getString(R.string.error_during_restore), e.getMessage()));
					}
				}
			} finally {
				WakeLocker.releaseLock();
			}
		}
		return results;
	}


    /**
     * Search the messages for matching strings
     */
    public ArrayList<Message> searchMessages(Context context, String strSearch, int maxCount)
            throws CustomException {

        ArrayList<Message> messages = new ArrayList<>();
        // Only the files selected in BackupFileHelper are searched; none selected gives an empty
        // list.
        List<BackupFile> selectedFiles = BackupFileHelper.Instance().getSelectedFiles();
        if (selectedFiles == null || selectedFiles.size() == 0) {
            return messages;
        }

        HashMap<String, String> contacts = new HashMap<>();
        // Lower-cased with Locale.US so it matches the lower-cased fields below regardless of
        // case.
        strSearch = strSearch.toLowerCase(Locale.US);
        InputStream fileInputStream = null;
        KXmlParser parser;
        int type;
        // Matches across all files; the method returns once this exceeds maxCount.
        int count = 0;
        int messageCount;
        int mmsMessageCountInFile;
        boolean adjustTimezone = PreferenceHelper.getBooleanPreference(context, "adjust_timezone_view");
        TimeZone defaultTimeZone = TimeZone.getDefault();
        String strPassword = BackupFileHelper.getEncryptionPassword(context);

        String selectedFileFullPath = null;
        try {
            WakeLocker.acquireLock(context);

            for (int i = 0; i < selectedFiles.size(); i++) {

                // Zero-based MMS index within the file, incremented before each use
                mmsMessageCountInFile = -1;
                MissingMmsAddressResolver.Lazy lazyAddressFinder;
                BackupFile file = selectedFiles.get(i);
                // A new resolver per file, since mms indexes restart at 0 for each file.
                lazyAddressFinder = new MissingMmsAddressResolver.Lazy(context, file);
                selectedFileFullPath = file.getFullPath();

                // Closes the previous file's stream before the next one is opened.
                if (fileInputStream != null) {
                    fileInputStream.close();
                    fileInputStream = null;
                }

                // Open input stream for the file
                fileInputStream = BackupFileHelper.Instance().createInputStream(context, file.getFileName(),
                        selectedFileFullPath, strPassword);

                // Setup XML Parser for the input stream
                parser = new KXmlParser();
                // Binary data isn't needed for matching text, so the parser skips it.
                parser.setIgnoreBinaryData(true);
                parser.setInput(fileInputStream, null);

                // Get initial event
                type = parser.getEventType();
                // Per-file count of sms and mms elements, used as the index of matched mms
                // messages.
                messageCount = 0;

                while (type != XmlPullParser.END_DOCUMENT) {
                    // Ignore invalid nodes
                    if (type != XmlPullParser.START_TAG) {
                        type = parser.next();
                        continue;
                    }

                    String name = parser.getName();

                    if (name.equalsIgnoreCase("sms")) {
                        // SMS
                        messageCount++;

                        String messageDate = parser.getAttributeValue("", "date");

                        if (!Common.isNullOrEmpty(messageDate)) {
                            String strMessage = parser.getAttributeValue("", "address");
                            String messageText = parser.getAttributeValue("", "body");
                            String senderName = parser.getAttributeValue("", "contact_name");
                            // An sms matches on its body, stored contact_name or raw address,
                            // tested in that order.
                            if (messageText.toLowerCase(Locale.US).contains(strSearch)
                                    || (!TextUtils.isEmpty(senderName) && senderName.toLowerCase(Locale.US).contains(
                                            strSearch))
                                    || (!TextUtils.isEmpty(strMessage) && strMessage.toLowerCase(Locale.US).contains(
                                            strSearch))) {
                                count++;
                            } else {
                                type = parser.next();
                                continue;
                            }

                            Message message = new Message();
                            message.setBody(parser.getAttributeValue("", "body"));
                            // The sender name is looked up for the raw address through the shared
                            // cache, while the number set below is the conversation address.
                            message.setSenderName(getContactName(context, contacts, strMessage));
                            message.setNumber(BucketAddressHelper.getConversationAddress(strMessage, parser, false));
                            message.setMessageType(parser.getAttributeValue("", "type"));
                            message.setBackupFile(file);

                            // isIncoming reads the type set just above, so the order of these
                            // calls matters.
                            if (adjustTimezone && message.isIncoming()) {
                                // Parsed without a local catch; a malformed date ends the search
                                // in the catch-all handler.
                                long timestamp = Long.parseLong(messageDate);
                                message.setDate(timestamp - defaultTimeZone.getOffset(timestamp));
                            } else {
                                message.setDate(Long.parseLong(messageDate));
                            }

                            messages.add(message);

                            // Returns from inside the try, so the finally still closes the stream
                            // and releases the wake lock; up to maxCount + 1 messages come back.
                            if (count > maxCount) {
                                return messages;
                            }
                        }
                    } else if (name.equalsIgnoreCase("mms")) {
                        // MMS
                        messageCount++;
                        // Advanced for every mms, dated or not, so the resolver index follows file
                        // order.
                        mmsMessageCountInFile++;

                        String messageDate = parser.getAttributeValue("", "date");

                        if (!Common.isNullOrEmpty(messageDate)) {
                            String strMessage = lazyAddressFinder.getAddress(parser, mmsMessageCountInFile);
                            String senderName = parser.getAttributeValue("", "contact_name");
                            String strType = parser.getAttributeValue("", "msg_box");

                            // The body is needed for the match test below and can only come from
                            // the parts, so setMmsBody runs for every dated mms before matching.
                            Message message = new Message();

                            // Set body
                            setMmsBody(context, parser, message, false);

                            // An mms matches on contact_name, then the resolved address, then the
                            // body.
                            boolean canAdd = false;
                            if (!TextUtils.isEmpty(senderName) && senderName.toLowerCase(Locale.US).contains(strSearch)) {
                                canAdd = true;
                            } else if (!TextUtils.isEmpty(strMessage)
                                    && strMessage.toLowerCase(Locale.US).contains(strSearch)) {
                                canAdd = true;
                            } else if (message.getBody().toLowerCase(Locale.US).contains(strSearch)) {
                                canAdd = true;
                            }

                            if (canAdd) {
                                count++;

                                message.setIndex(messageCount);
                                message.setMessageType(strType);
                                message.setBackupFile(file);
                                if (adjustTimezone && message.isIncoming()) {
                                    long timestamp = Long.parseLong(messageDate);
                                    message.setDate(timestamp - defaultTimeZone.getOffset(timestamp));
                                } else {
                                    message.setDate(Long.parseLong(messageDate));
                                }
                                // This two-argument form derives the conversation address from the
                                // address and msg_box rather than from the parser.
                                message.setNumber(BucketAddressHelper.getConversationAddress(strMessage, strType));

                                // For incoming mms, setMmsSender may replace the number just set
                                // with the sender's addr address.
                                if (message.isIncoming()) {
                                    setMmsSender(context, parser, message, contacts);
                                }

                                messages.add(message);

                                if (count > maxCount) {
                                    return messages;
                                }
                            }
                        }
                    }

                    type = parser.next();
                }
            }
        } catch (FileNotFoundException ex) {
            LogHelper.logError(context, "Could not read messages", ex);
            LogHelper.logInfo("Count: " + count);
            throw new CustomException(TemporaryFileHelper.getFileNotFoundMessage(context, selectedFileFullPath));
        } catch (XmlPullParserException ex) {
            LogHelper.logError(context, "Could not read messages", ex);
            LogHelper.logInfo("Count: " + count);
            throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
        } catch (Exception ex) {
            LogHelper.logError(context, "Could not read messages", ex);
            LogHelper.logInfo("Count: " + count);
            throw new CustomException(String.format(context.getString(R.string.could_not_read_file),
                    selectedFileFullPath));
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                    LogHelper.logDebug("IOException " + ignored.getMessage());
                } finally {
                    WakeLocker.releaseLock();
                }
            } else {
                WakeLocker.releaseLock();
            }
        }

        return messages;
    }


    /**
     * Holds a wake lock while PartsHelper exports the chosen part and builds a view intent for it.
     * A CustomException passes through after logging, other exceptions become could_not_read_file
     * for the backup path, and openAttachment handles a null result.
     */
    private Intent exportBinaryContentAndCreateIntent(Context context, BackupFile file,
                                                     int recordIndex, int partIndex) throws CustomException {
        Intent intent = null;
        String fileName = file.getFullPath();

        try {
            WakeLocker.acquireLock(context);

            intent = PartsHelper.exportFileAndCreateViewIntent(context, file, recordIndex, partIndex);
        } catch (CustomException e) {
            LogHelper.logError(context, "Could not export binary content", e);
            throw e;
        } catch (Exception e) {
            LogHelper.logError(context, "Could not export binary content", e);
            throw new CustomException(String.format(
                    context.getString(R.string.could_not_read_file), fileName));
        } finally {
            WakeLocker.releaseLock();
        }

        return intent;
    }

    /**
     * Caches the first result per number, so each number reaches ContactsHelper once per map.
     * Example: the first call for a number stores its getNameOrNumber() text; later calls return
     * that stored text.
     */
    private static String getContactName(Context context, HashMap<String, String> contactNames,
                                         String number) {
        if (!contactNames.containsKey(number)) {
            contactNames.put(number,
                    ContactsHelper.getContactForNumber(context, number, false).
                            getNameOrNumber());
        }

        return contactNames.get(number);
    }

    /**
     * HTML form: for received messages with a sender name it adds a line break tag and the encoded
     * sender.
     */
    private String getMessageType(Context context, Message message) {
        return getMessageType(context, message, true);
    }

    /**
     * Maps the stored type: 1 to received, 2 to sent, 3 to draft, and empty or anything else to
     * unknown. For 1 with includedSenderInfo and a non-empty sender name, one_space_two is applied
     * twice to join received, a line break tag and sent_by with the encoded getNameOrNumber().
     */
    private String getMessageType(Context context, Message message, boolean includedSenderInfo) {
        String type = message.getMessageType();

        if (Common.isNullOrEmpty(type))
            return context.getString(R.string.unknown);

        if (type.equalsIgnoreCase("1")) {
            if (includedSenderInfo && !TextUtils.isEmpty(message.getSenderName()))
                return context.getString(R.string.one_space_two,
                        context.getString(R.string.one_space_two,
                                context.getString(R.string.message_type_received),
                                "<br/>"),
                        context.getString(R.string.sent_by, TextUtils.htmlEncode(message.getNameOrNumber())));
            else
                return context.getString(R.string.message_type_received);
        } else if (type.equalsIgnoreCase("3")) {
            return context.getString(R.string.message_type_draft);
        } else if (type.equalsIgnoreCase("2")) {
            return context.getString(R.string.message_type_sent);
        } else
            return context.getString(R.string.unknown);
    }

    /**
     * Returns getNameOrNumber() only for type 1, otherwise an empty string, for the CSV sender
     * column.
     */
    private String getMessageSender(Message message) {
        String type = message.getMessageType();

        if (!Common.isNullOrEmpty(type) && type.equalsIgnoreCase("1"))
            return message.getNameOrNumber();

        return "";
    }

    /**
     * Only the incoming, outgoing and missed CallLog.Calls types have labels; any other value maps
     * to unknown.
     */
    private String getCallType(Context context, CallDetail call) {
        switch (call.getCallType()) {
            case CallLog.Calls.INCOMING_TYPE:
                return context.getString(R.string.incoming_call);
            case CallLog.Calls.OUTGOING_TYPE:
                return context.getString(R.string.outgoing_call);
            case CallLog.Calls.MISSED_TYPE:
                return context.getString(R.string.missed_call);
            default:
                return context.getString(R.string.unknown);
        }
    }

    /**
     * Returns the attribute parsed as int plus one, so a missing, empty, five-or-more-character or
     * non-numeric value gives 0. Examples: 0 gives 1, 1 gives 2, -1 gives 0, 12345 gives 0.
     */
    private int getSimNumber(KXmlParser parser, String attributeName) {
        String value = parser.getAttributeValue(attributeName);

        int simNumber = -1;

        // Values of five or more characters are not parsed and count as missing.
        if (!Common.isNullOrEmpty(value) && value.length() < 5) {
            // attribute value like 1, 2
            try {
                simNumber = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                LogHelper.logDebug("Could not parse sub_id in record", e);
                simNumber = -1;
            }
        }

        // Shifts every result by one, the -1 default included.
        simNumber++;

        return simNumber;
    }

    /**
     * Sorts the list in place by contact id and folds each run of equal ids, compared ignoring
     * case, into one CallContactNumbers. Example: ids A, B, A sort to A, A, B and give two
     * entries, the first holding both A numbers. Null or empty input returns null.
     */
    private static List<CallContactNumbers> mergeCallContacts(
            List<CallContact> callContacts) {
        if (callContacts == null || callContacts.isEmpty())
            return null;

        // Sort by ID so that entries of the same contact are adjacent
        Collections.sort(callContacts, new CallContactIdComparer());

        List<CallContactNumbers> mergedCallContacts =
                new ArrayList<>();

        CallContact callContact = callContacts.get(0);
        CallContactNumbers mergedCallContact =
                new CallContactNumbers(callContact);

        mergedCallContacts.add(mergedCallContact);
        String contactId = callContact.getId();

        for (int i = 1; i < callContacts.size(); i++) {
            callContact = callContacts.get(i);
            // Compares only with the current run's id, which is why the sort must come first.
            if (contactId.equalsIgnoreCase(callContact.getId()))
                mergedCallContact.addNumber(callContact);
            else {
                mergedCallContact = new CallContactNumbers(callContact);
                mergedCallContacts.add(mergedCallContact);
                contactId = callContact.getId();
            }
        }

        return mergedCallContacts;
    }

    /**
     * Same run merging as mergeCallContacts for message contacts: sorts in place by id, then folds
     * adjacent equal ids, ignoring case, into one MessageContactNumbers; null or empty input
     * returns null.
     */
    private static List<MessageContactNumbers> mergeContacts(
            List<MessageContact> messageContacts) {
        if (messageContacts == null || messageContacts.isEmpty())
            return null;

        // Sort by ID so that entries of the same contact are adjacent
        Collections.sort(messageContacts, new ContactIdComparer());

        List<MessageContactNumbers> mergedMessageContacts =
                new ArrayList<>();

        MessageContact messageContact = messageContacts.get(0);
        MessageContactNumbers mergedMessageContact =
                new MessageContactNumbers(messageContact);

        mergedMessageContacts.add(mergedMessageContact);
        String contactId = messageContact.getId();

        for (int i = 1; i < messageContacts.size(); i++) {
            messageContact = messageContacts.get(i);
            if (contactId.equalsIgnoreCase(messageContact.getId()))
                mergedMessageContact.addNumber(messageContact);
            else {
                mergedMessageContact = new MessageContactNumbers(messageContact);
                mergedMessageContacts.add(mergedMessageContact);
                contactId = messageContact.getId();
            }
        }

        return mergedMessageContacts;
    }

    /**
     * Walks the parts of the current mms element and sets the message body: text/plain parts are
     * appended with a newline, other non-smil parts add an attachment entry and a space, and
     * empty-typed parts are skipped. With withExtraInfo, image parts keep their full content type
     * and getBinaryData(); other attachments keep only the type before the slash. Example: smil,
     * text Hi, image/png give body Hi, newline, space, with an image attachment at part index 2.
     */
    private void setMmsBody(Context context, KXmlParser parser,
                            Message message, boolean withExtraInfo)
            throws XmlPullParserException, IOException {
        StringBuilder messageBody = new StringBuilder();
        String attributeValue = parser.getAttributeValue("m_type");
        // Starts at -1 so the first part, smil included, has index 0.
        int part_count = -1;

        // A receipt gets the fixed text and returns before the parser moves.
        if ("134".equals(attributeValue)) {
            // this is a delivery / read receipt
            message.setBody(context.getString(R.string.delivery_or_read_receipt));
            message.setReceipt(true);
            return;
        }

        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (name.equalsIgnoreCase("part")) {
                        part_count++;

                        attributeValue = parser.getAttributeValue(
                                "", "ct");

                        if (!TextUtils.isEmpty(attributeValue)) {
                            if (attributeValue.equalsIgnoreCase(
                                    "application/smil")) {
                                // smil layout part adds nothing to the body
                            } else if (attributeValue.equalsIgnoreCase("text/plain")) {
                                messageBody.append(parser
                                        .getAttributeValue("", "text"));
                                messageBody.append("\n");
                            } else {
                                if (withExtraInfo &&
                                        attributeValue.startsWith("image"))
                                    message.addAttachmentDetail(part_count, attributeValue,
                                            parser.getBinaryData());
                                else
                                    message.addAttachmentDetail(part_count,
                                            attributeValue.substring(
                                                    0,
                                                    attributeValue.indexOf('/')));

                                messageBody.append(" ");
                            }
                        }
                    } else if (name.equalsIgnoreCase("sms") || name.equalsIgnoreCase("mms")) {
                        // we have moved into another element unexpectedly
                        LogHelper.logDebug("Found "
                                + name + " element when looking for Parts. Xml seems corrupt.");
                        message.setBody(context.getString(R.string.mms_content_not_loaded));
                        return;
                    }

                    break;
                case XmlPullParser.END_TAG:
                    // Stops on the end tag of parts or mms without consuming it; an empty body
                    // becomes the content-not-loaded text.
                    if (name.equalsIgnoreCase("mms") || name.equalsIgnoreCase("parts")) {
                        if (messageBody.length() == 0)
                            message.setBody(context.getString(R.string.mms_content_not_loaded));
                        else
                            message.setBody(messageBody.toString());
                        return;
                    }
                    break;
            }

            eventType = parser.next();
        }

        // End of document inside the mms element falls back to the same body rules.
        if (messageBody.length() == 0)
            message.setBody(context.getString(R.string.mms_content_not_loaded));
        else
            message.setBody(messageBody.toString());
    }

    /**
     * Scans forward from the parser's position for the addr element naming the sender: type 151
     * when the message is a receipt, 137 otherwise. The first match sets the message number and a
     * cached sender name and returns; the end of addrs or mms, an unexpected sms or mms start tag,
     * or end of document returns with the message unchanged.
     */
    private void setMmsSender(Context context, KXmlParser parser,
                              Message message,
                              HashMap<String, String> names)
            throws XmlPullParserException, IOException {
        String tagName;
        String tagType;
        String address;

        // Advances first, so the scan starts after whatever tag setMmsBody stopped on.
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("addr")) {
                        tagType = parser.getAttributeValue("type");
                        if (message.isReceipt()) {
                            // Initiator if receipt
                            if (!TextUtils.isEmpty(tagType)
                                    && tagType.equals("151")) {
                                address = parser.getAttributeValue(
                                        "address");
                                message.setNumber(address);
                                message.setSenderName(
                                        getContactName(context, names,
                                                address));
                                return;
                            }
                        } else {
                            // Sender if normal message
                            if (!TextUtils.isEmpty(tagType)
                                    && tagType.equals("137")) {
                                address = parser.getAttributeValue(
                                        "address");
                                message.setNumber(address);
                                message.setSenderName(
                                        getContactName(context, names,
                                                address));
                                return;
                            }
                        }
                    } else if (tagName.equalsIgnoreCase("sms") || tagName.equalsIgnoreCase("mms")) {
                        // we have moved into another element unexpectedly
                        LogHelper.logDebug("Found " + tagName + " element when looking for Addrs."
                                +
                                " Xml seems corrupt or obsolete.");
                        return;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The sender search ends at the end of the addr list or of the mms element.
                    if (parser.getName().equalsIgnoreCase("mms")
                            || parser.getName().equalsIgnoreCase("addrs"))
                        return;
                    break;
            }

            eventType = parser.next();
        }
    }

    /**
     * Keeps the list sorted in CallContact's natural order so binarySearch with a probe built from
     * the number can find an existing entry. A new number is resolved through the helper, appended
     * and the list re-sorted; a known one just records the call's date and type.
     */
    private static void updateCallContactList(
            List<CallContact> callContacts, String number,
            long date, int type, ContactNameHelper helper) {
        int index = Collections.binarySearch(callContacts, new CallContact(number));

        if (index < 0) {
            callContacts.add(new CallContact(helper.getContactForNumber(number, number),
                    date, type));
            // Re-sorting after each insert keeps the binary search valid, at the cost of one sort
            // per new number.
            Collections.sort(callContacts);
        } else
            callContacts.get(index).addCall(date, type);
    }

    /**
     * Adds one message to the sorted contact list: a null number is ignored, while an empty one is
     * logged but still recorded. New numbers are resolved with the backup name as second argument
     * and inserted with a re-sort; known ones get their date and count updated. A group name and
     * the missing-address flag are applied in both cases.
     */
    private static void updateContactList(
            List<MessageContact> messageContacts, String type,
            String number, long date, ContactNameHelper helper,
            String backupName, String groupName, boolean hasRecordWithoutAddress) {
        if (number == null)
            return;
        // After the warning, the empty number is still recorded under the empty key.
        if (TextUtils.isEmpty(number))
            LogHelper.logWarn("Empty number for contact");
        MessageContact contact;
        int index = Collections.binarySearch(messageContacts, new MessageContact(number));
        if (index < 0) {
            contact = new MessageContact(helper.getContactForNumber(number, backupName),
                    date, type);
            messageContacts.add(contact);
            Collections.sort(messageContacts);
        } else {
            contact = messageContacts.get(index);
            contact.updateDateAndIncrementCount(date, type);
        }

        if (groupName != null)
            contact.updateGroupName(groupName, date);

        if (hasRecordWithoutAddress)
            contact.markHasRecordWithoutAddress();
    }

    /**
     * Collects the distinct addresses of addr elements from the parser's current event up to the
     * end of the mms element, leaving out the literal insert-address-token and deviceNumber, then
     * sorts and joins them with a tilde. Example: +2, +1, +2 with owner +3 give +1~+2. Returns
     * null when nothing is collected or the parser fails.
     */
    private String getAddressFromAddrElements(KXmlParser parser,
                                              String deviceNumber) {
        List<String> numbers = new ArrayList<>();

        try {
            String tagName;
            String address;

            // Starts at the current event rather than calling next(), so a tag the parser already
            // rests on is examined too.
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("addr")) {
                        address = parser.getAttributeValue("address");
                        // Duplicates are skipped with a linear contains check on the list.
                        if (address != null && !numbers.contains(address)
                                && !address.equals("insert-address-token")
                                && !address.equals(deviceNumber))
                            numbers.add(address);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Only the end of the mms element stops the scan, so addr elements anywhere in
                    // the rest of that element are read.
                    if (parser.getName().equalsIgnoreCase("mms"))
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            LogHelper.logDebug("Could not finish getting Address based on Addr elements.", e);
            // Any parse error yields null rather than a partial list.
            return null;
        }

        if (numbers.isEmpty())
            return null;

        // Sorting makes the joined key independent of the order in which the addr elements appear.
        Collections.sort(numbers);
        return StringUtil.join(numbers, "~");
    }
}
