package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.text.TextUtils;

import com.dropbox.core.util.StringUtil;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallContact;
import com.mirazo.SMSBackupRestore.models.CallContactIdComparer;
import com.mirazo.SMSBackupRestore.models.CallContactNumbers;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.ContactIdComparer;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageContact;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BackupContentHelper {

    /**
     * Holds a wake lock for the whole export so the device stays awake while the part is written
     * out; the lock is released on every path.
     */
    private Intent exportBinaryContentAndCreateIntent(Context context, BackupFile file,
                                                     int recordIndex, int partIndex) throws CustomException {
        Intent intent = null;
        String fileName = file.getFullPath();

        try {
            WakeLocker.acquireLock(context);

            intent = PartsHelper.exportFileAndCreateViewIntent(context, file, recordIndex, partIndex);
        } catch (CustomException e) {
            // A CustomException already carries a user-facing message, so it is rethrown as is.
            // Any other failure is wrapped below with the file path, and its original cause is
            // kept only in the log.
            LogHelper.logError(context, "Could not export binary content", e);
            throw e;
        } catch (Exception e) {
            LogHelper.logError(context, "Could not export binary content", e);
            throw new CustomException(String.format(
                    context.getString(R.string.could_not_read_file), fileName));
        } finally {
            // Runs on success and failure alike, so the lock acquired above is never left held.
            WakeLocker.releaseLock();
        }

        return intent;
    }

    /**
     * Looks up each distinct number only once; later calls for the same number are answered from
     * contactNames, which the caller owns and which gains an entry for every new number.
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

    private String getMessageType(Context context, Message message) {
        return getMessageType(context, message, true);
    }

    private String getMessageType(Context context, Message message, boolean includedSenderInfo) {
        String type = message.getMessageType();

        if (Common.isNullOrEmpty(type))
            return context.getString(R.string.unknown);

        // With sender info, the received label, an HTML line break and the sent_by text are joined
        // through one_space_two.
        if (type.equalsIgnoreCase("1")) {
            if (includedSenderInfo && !TextUtils.isEmpty(message.getSenderName()))
                return context.getString(R.string.one_space_two,
                        context.getString(R.string.one_space_two,
                                context.getString(R.string.message_type_received),
                                "<br/>"),
                        context.getString(R.string.sent_by, message.getNameOrNumber()));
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
     * Only received messages ("1") have a sender to show; other types give an empty string, never
     * null.
     */
    private String getMessageSender(Message message) {
        String type = message.getMessageType();

        if (!Common.isNullOrEmpty(type) && type.equalsIgnoreCase("1"))
            return message.getNameOrNumber();

        return "";
    }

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
     * Returns the parsed value plus one, so 0 means no usable value: "1" gives 2 and "0" gives 1.
     * A missing, empty, unparsable or five-plus-character value gives 0.
     */
    private int getSimNumber(KXmlParser parser, String attributeName) {
        String value = parser.getAttributeValue(attributeName);

        int simNumber = -1;

        if (!Common.isNullOrEmpty(value) && value.length() < 5) {
            // attribute value like 1, 2
            try {
                simNumber = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                LogHelper.logDebug("Could not parse sub_id in record", e);
                simNumber = -1;
            }
        }

        simNumber++;

        return simNumber;
    }

    /**
     * Returns null, not an empty list, for null or empty input. Sorts the caller's list in place.
     * Entries are grouped only when their ids are adjacent after sorting and equal ignoring case;
     * the first entry of each group seeds it.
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
     * Same grouping as mergeCallContacts: null for null or empty input, the caller's list is
     * sorted in place, and adjacent ids equal ignoring case are merged.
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
     * Expects the parser on the mms element, since m_type is read before the first next(). This
     * sets the receipt flag that setMmsSender checks, so it has to run first for each message.
     */
    private void setMmsBody(Context context, KXmlParser parser,
                            Message message, boolean withExtraInfo)
            throws XmlPullParserException, IOException {
        StringBuilder messageBody = new StringBuilder();
        String attributeValue = parser.getAttributeValue("m_type");
        // Starts at -1 so the first part gets index 0. Every part element takes an index,
        // including smil parts and parts without a content type, so indices follow the part order
        // in the file.
        int part_count = -1;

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

                                // One space per attachment means a message with only attachments
                                // still has a non-empty body and is not reported as not loaded.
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
                    // Stops at </parts>, which leaves the addrs still to be read, or at </mms>
                    // when there is no parts element.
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

        // Reached only if the document ends before a closing tag; the outcome is the same as a
        // normal close.
        if (messageBody.length() == 0)
            message.setBody(context.getString(R.string.mms_content_not_loaded));
        else
            message.setBody(messageBody.toString());
    }

    private void setMmsSender(Context context, KXmlParser parser,
                              Message message,
                              HashMap<String, String> names)
            throws XmlPullParserException, IOException {
        String tagName;
        String tagType;
        String address;

        // Takes the first matching addr and returns. If nothing matches before </addrs> or </mms>,
        // the number and sender name stay unchanged.
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("addr")) {
                        tagType = parser.getAttributeValue("type");
                        // The receipt flag comes from setMmsBody, which must already have run for
                        // this message.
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
                    if (parser.getName().equalsIgnoreCase("mms")
                            || parser.getName().equalsIgnoreCase("addrs"))
                        return;
                    break;
            }

            eventType = parser.next();
        }
    }

    private static void updateCallContactList(
            List<CallContact> callContacts, String number,
            long date, int type, ContactNameHelper helper) {
        // binarySearch needs the list sorted by CallContact's natural order. The sort after each
        // insert keeps that, at the cost of a full sort per new number.
        int index = Collections.binarySearch(callContacts, new CallContact(number));

        if (index < 0) {
            callContacts.add(new CallContact(helper.getContactForNumber(number, number),
                    date, type));
            Collections.sort(callContacts);
        } else
            callContacts.get(index).addCall(date, type);
    }

    private static void updateContactList(
            List<MessageContact> messageContacts, String type,
            String number, long date, ContactNameHelper helper,
            String backupName, String groupName, boolean hasRecordWithoutAddress) {
        // A null number is ignored entirely, while an empty one is only logged and is still
        // counted as a contact.
        if (number == null)
            return;
        if (TextUtils.isEmpty(number))
            LogHelper.logWarn("Empty number for contact");
        MessageContact contact;
        // Same sorted-list rule as updateCallContactList: the sort after each insert keeps
        // binarySearch valid.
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

        // This method only ever sets the flag and never clears it, so a single record without an
        // address marks the contact.
        if (hasRecordWithoutAddress)
            contact.markHasRecordWithoutAddress();
    }

    private String getAddressFromAddrElements(KXmlParser parser,
                                              String deviceNumber) {
        List<String> numbers = new ArrayList<>();

        try {
            String tagName;
            String address;

            // Starts from the current event rather than calling next(), so an addr the parser is
            // already on is counted.
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("addr")) {
                        address = parser.getAttributeValue("address");
                        // Skips repeated addresses, the insert-address-token placeholder and the
                        // device's own number.
                        if (address != null && !numbers.contains(address)
                                && !address.equals("insert-address-token")
                                && !address.equals(deviceNumber))
                            numbers.add(address);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("mms"))
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            LogHelper.logDebug("Could not finish getting Address based on Addr elements.", e);
            // Any parsing failure discards the numbers gathered so far.
            return null;
        }

        // Gives null rather than an empty string when no address remains.
        if (numbers.isEmpty())
            return null;

        // Sorting makes the result independent of addr order: "555" then "123", or "123" then
        // "555", both give "123~555".
        Collections.sort(numbers);
        return StringUtil.join(numbers, "~");
    }

}
