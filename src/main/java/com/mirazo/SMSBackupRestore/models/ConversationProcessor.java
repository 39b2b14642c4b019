/*
 * Reads the platform's combined SMS/MMS conversation list, turns thread rows into display-ready
 * entries, and builds SQL selection strings that limit a backup to chosen threads. Listing first
 * loads the canonical-addresses table into an id-to-address map. It then queries conversation rows
 * newest first and resolves each space-separated recipient id through that map and a shared
 * contact-name helper. For RCS group addresses, the name falls back from a name decoded from the
 * address, to names found in the thread's MMS rows, to the sorted participants of the newest one.
 * Hidden threads are merged in only when shouldListHiddenThreads allows it. Thread selection comes
 * from shared preferences holding comma-separated thread ids, which the filter builders put
 * straight into "thread_id IN (...)" clauses.
 */
package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants;
import com.mirazo.SMSBackupRestore.utilities.ContactNameHelper;
import com.mirazo.SMSBackupRestore.utilities.DefaultSmsAppHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.RcsAddressHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class ConversationProcessor {

    private static final String MessageCountColumnName = "message_count";
    private static final String RecipientIdsColumnName = "recipient_ids";
    private static final String SnippetColumnName = "snippet";
    private static final Uri ConversationUri = Uri.parse("content://mms-sms/conversations/");
    /**
     * Every conversation query in this class uses this URI; ConversationUri serves only as the
     * base it is built from.
     */
    private static final Uri SimpleConversationUri = ConversationUri.buildUpon()
            .appendQueryParameter("simple", "true").build();
    /**
     * Maps each recipient id found in a thread's recipient_ids column to its address; read only by
     * getCanonicalAddresses.
     */
    private static final Uri CanonicalAddressesUri = Uri.parse("content://mms-sms/canonical-addresses");

    /**
     * Returns a selection on thread_id, or null for no restriction. Null is returned when
     * selected-only backup is off or no ids are stored. For stored ids "3,7" with the exclude flag
     * set, the result is thread_id NOT IN (3,7); without the flag it is thread_id IN (3,7).
     */
    public static String getConversationFilter(Context context, BackupOptions backupOptions) {
        if (!backupOptions.shouldBackUpSelectedConversationsOnly()) {
            return null;
        }

        String conversationIds = PreferenceHelper.getStringPreference(context, "selected_conversations");
        if (!TextUtils.isEmpty(conversationIds)) {
            String conditionCheck = PreferenceHelper.getBooleanPreference(context, "exclude_selected_conversations")
                    .booleanValue() ? " NOT" : "";
            return "thread_id" + conditionCheck + " IN (" + conversationIds + ")";
        }

        return null;
    }

    /**
     * Decides whether hidden threads are listed from the SDK check and default-SMS-app status,
     * then delegates to the overload below, which tests can call with that flag directly.
     */
    public static ArrayList<Conversation> getConversationList(Context context, boolean excludeEmptyConversations)
            throws CustomException {
        return getConversationList(context, excludeEmptyConversations,
                shouldListHiddenThreads(SdkHelper.hasAndroid17(), DefaultSmsAppHelper.isDefaultSmsApp(context)));
    }

    /**
     * Builds one Conversation per thread row, newest first, marking as selected those whose id is
     * in the selected_conversations preference. Every failure leaves as a CustomException, with
     * SecurityException mapped to the permissions message.
     */
    @VisibleForTesting
    static ArrayList<Conversation> getConversationList(Context context, boolean excludeEmptyConversations,
                                                       boolean includeHiddenThreads) throws CustomException {
        ArrayList<Conversation> conversations = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Canonical addresses load before the thread query so each recipient id resolves with
            // one map lookup; a failure here aborts the whole listing.
            HashMap<String, String> canonicalAddresses = getCanonicalAddresses(context);

            // The message_count > 0 selection drops threads with no messages. Both branches
            // request the same five columns, and the loop reads them by position: snippet 0, _id
            // 1, recipient_ids 2, message_count 3, date 4.
            if (excludeEmptyConversations) {
                cursor = context.getContentResolver().query(
                        SimpleConversationUri,
                        new String[] {SnippetColumnName, "_id", RecipientIdsColumnName, MessageCountColumnName,
                                "date"},
                        MessageCountColumnName + " > ?",
                        new String[] { "0"}, "date DESC");
            } else {
                cursor = context.getContentResolver().query(
                        SimpleConversationUri,
                        new String[] {SnippetColumnName, "_id", RecipientIdsColumnName, MessageCountColumnName,
                                "date"},
                        null,
                        null, "date DESC");
            }

            // A null cursor is reported as a CustomException rather than returned as an empty
            // list.
            if (cursor == null) {
                LogHelper.logDebug("Could not find any records.");
                String exceptionMessage = context.getString(R.string.could_not_find_records);
                throw new CustomException(exceptionMessage);
            }

            // get the selected conversations from preferences
            String preference = PreferenceHelper.getStringPreference(context, "selected_conversations");
            ArrayList<Long> selectedConversations = new ArrayList<>();
            // A non-numeric entry makes parseLong throw NumberFormatException, which the generic
            // handler below turns into an error_getting_conversations failure for the whole list.
            if (preference != null && preference.length() > 0) {
                String[] idStrings = preference.split(",");

                for (String idString : idStrings) {
                    selectedConversations.add(Long.parseLong(idString));
                }
            }

            // Initialized once before the loop, then shared by every recipient lookup and handed
            // to the hidden-thread loader.
            ContactNameHelper contactNameHelper = new ContactNameHelper();
            contactNameHelper.initialize(context);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(1);
                String snippet = cursor.getString(0);
                int messageCount = cursor.getInt(3);
                String recipientString = cursor.getString(2);

                // Threads with an empty recipient_ids value keep this placeholder name.
                String contactName = "(Unknown)";
                if (!TextUtils.isEmpty(recipientString)) {
                    // Each space-separated id resolves to one display name, and the names are
                    // joined with commas, e.g. ids "4 9" give "A, B". An id missing from the map
                    // passes a null address on.
                    String[] addresses = recipientString.split(" ");

                    StringBuilder stringBuilder = new StringBuilder();
                    for (String address : addresses) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append(", ");
                        }

                        String recipientAddress = canonicalAddresses.get(address);
                        stringBuilder.append(getRecipientDisplayName(context, id, recipientAddress, contactNameHelper));
                    }

                    contactName = stringBuilder.toString();
                }

                // The long id is boxed to Long here so it matches the Long values parsed from the
                // preference.
                boolean selected = selectedConversations.contains(id);
                long conversationDate = cursor.getLong(4);
                conversations.add(new Conversation(contactName, snippet, id, messageCount, selected, conversationDate));
            }

            // Hidden threads are fetched after the visible list so the loader receives the ids
            // already listed. The merged list is re-sorted by date descending to restore the
            // newest-first order of the query.
            if (includeHiddenThreads) {
                HashSet<Long> visibleThreadIds = new HashSet<>();
                for (Conversation conversation : conversations) {
                    visibleThreadIds.add(conversation.getThreadId());
                }

                List<Conversation> hiddenConversations = HiddenThreadsLoader.load(
                        context,
                        visibleThreadIds,
                        selectedConversations,
                        contactNameHelper);
                if (!hiddenConversations.isEmpty()) {
                    conversations.addAll(hiddenConversations);
                    Collections.sort(conversations, (left, right) ->
                            Long.compare(right.getDate(), left.getDate()));
                }
            }
        } catch (CustomException exception) {
            // Already carries a user-facing message, so it is logged as an error and rethrown
            // unchanged.
            LogHelper.logError(context, "Error occurred during conversation selection", exception);
            throw exception;
        } catch (SecurityException exception) {
            LogHelper.logDebug("Error occurred during conversation selection", exception);
            String exceptionMessage = context.getString(R.string.permissions_error_getting_conversations);
            throw new CustomException(exceptionMessage);
        } catch (Exception exception) {
            LogHelper.logDebug("Error occurred during conversation selection", exception);
            String exceptionMessage = context.getString(R.string.error_getting_conversations, exception.getMessage());
            throw new CustomException(exceptionMessage);
        } finally {
            // Runs on every path, including the rethrows above.
            if (cursor != null) {
                cursor.close();
            }
        }

        return conversations;
    }

    /**
     * Returns a thread_id IN clause for the ids in the archive preference that matches the current
     * include/exclude mode. Returns null when selected-only backup is off or that preference is
     * empty. Unlike getConversationFilter, the clause is never negated; the exclude flag only
     * picks which preference key is read.
     */
    public static String getNewThreadsFilterForArchive(Context context, BackupOptions backupOptions) {
        if (!backupOptions.shouldBackUpSelectedConversationsOnly()) {
            return null;
        }

        String prefName = PreferenceHelper.getBooleanPreference(context, "exclude_selected_conversations").booleanValue()
                ? "archive_conversations_not_backed_up_exclude"
                : "archive_conversations_not_backed_up";

        String conversationIds = PreferenceHelper.getStringPreference(context, prefName);
        if (!TextUtils.isEmpty(conversationIds)) {
            LogHelper.logDebug("Selected conversations have changed since last backup");
            return "thread_id IN (" + conversationIds + ")";
        }

        LogHelper.logDebug("No conversation changes since last backup");
        return null;
    }

    /**
     * Same steps as getNewThreadsFilterForArchive, but reads the incremental_ preference keys
     * instead of the archive_ ones.
     */
    public static String getNewThreadsFilterForIncremental(Context context, BackupOptions backupOptions) {
        if (!backupOptions.shouldBackUpSelectedConversationsOnly()) {
            return null;
        }

        String prefName = PreferenceHelper.getBooleanPreference(context, "exclude_selected_conversations").booleanValue()
                ? "incremental_conversations_not_backed_up_exclude"
                : "incremental_conversations_not_backed_up";

        String conversationIds = PreferenceHelper.getStringPreference(context, prefName);
        if (!TextUtils.isEmpty(conversationIds)) {
            LogHelper.logDebug("Selected conversations have changed since last backup");
            return "thread_id IN (" + conversationIds + ")";
        }

        LogHelper.logDebug("No conversation changes since last backup");
        return null;
    }

    /**
     * Counts comma-separated entries without parsing them, so "3,7,12" gives 3 and an empty or
     * missing preference gives 0.
     */
    public static int getSelectedConversationsCount(Context context) {
        String conversationIdString = PreferenceHelper.getStringPreference(context, "selected_conversations");
        if (!TextUtils.isEmpty(conversationIdString)) {
            return conversationIdString.split(",").length;
        }

        return 0;
    }

    /**
     * Maps each thread id to its recipients' canonical addresses, joined with "~" when there are
     * several, in date-descending insertion order. Unlike getConversationList, it catches every
     * exception, including CustomException. It logs the error and returns whatever it gathered,
     * possibly an empty map.
     */
    public static LinkedHashMap<String, String> getThreads(Context context) throws CustomException {
        LinkedHashMap<String, String> threads = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            HashMap<String, String> canonicalAddresses = getCanonicalAddresses(context);

            cursor = context.getContentResolver().query(SimpleConversationUri,
                    new String[] { "_id", RecipientIdsColumnName },
                    null,
                    null, "date DESC");

            if (cursor == null) {
                LogHelper.logDebug("Could not find any records.");
                String exceptionMessage = context.getString(R.string.could_not_find_records);
                throw new CustomException(exceptionMessage);
            }

            // One builder is reused across rows; setLength(0) before each multi-recipient thread
            // clears the previous thread's text.
            StringBuilder stringBuilder = new StringBuilder();

            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String recipientString = cursor.getString(1);

                String contactName = null;
                if (!TextUtils.isEmpty(recipientString)) {
                    // Ids that don't resolve, or resolve to an empty address, are skipped, so "4
                    // 9" with only 4 known gives just that address with no separator.
                    if (recipientString.contains(" ")) {
                        String[] addresses = recipientString.split(" ");
                        stringBuilder.setLength(0);

                        for (String address : addresses) {
                            String recipientName = canonicalAddresses.get(address);
                            if (!TextUtils.isEmpty(recipientName)) {
                                if (stringBuilder.length() > 0) {
                                    stringBuilder.append("~");
                                }

                                stringBuilder.append(recipientName);
                            }
                        }

                        contactName = stringBuilder.toString();
                    } else {
                        contactName = canonicalAddresses.get(recipientString);
                    }
                }

                // Threads whose recipients resolve to nothing are left out of the map.
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(contactName)) {
                    threads.put(id, contactName);
                }
            }
        } catch (Exception exception) {
            LogHelper.logError(context, "Could not retrieve threads", exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return threads;
    }

    /**
     * Reads the whole canonical-addresses table into an id-to-address map. Ids are kept as strings
     * to match the space-separated tokens of recipient_ids. A null cursor or a failed query
     * becomes a CustomException, with security failures mapped to the permissions message.
     */
    private static HashMap<String, String> getCanonicalAddresses(Context context) throws CustomException {
        HashMap<String, String> canonicalAddresses = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CanonicalAddressesUri,
                    new String[] { "_id", "address" },
                    null,
                    null, "_id ASC ");

            if (cursor == null) {
                LogHelper.logDebug("Could not find any records in canonical addresses.");
                String exceptionMessage = context.getString(R.string.could_not_find_records);
                throw new CustomException(exceptionMessage);
            }

            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                // A null address is stored as the text "null", so such ids are still present in
                // the map.
                String address = getColumnValue(cursor, 1);

                canonicalAddresses.put(id, address);
            }
        } catch (CustomException exception) {
            // Rethrown as is so the could-not-find-records message is not replaced by the generic
            // handler below.
            throw exception;
        } catch (SecurityException exception) {
            LogHelper.logDebug("Error occurred during canonical address lookup", exception);
            String exceptionMessage = context.getString(R.string.permissions_error_getting_conversations);
            throw new CustomException(exceptionMessage);
        } catch (Exception exception) {
            LogHelper.logDebug("Error occurred during canonical address lookup", exception);
            String exceptionMessage = context.getString(R.string.error_getting_conversations, exception.getMessage());
            throw new CustomException(exceptionMessage);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return canonicalAddresses;
    }

    private static String getColumnValue(Cursor dataCursor, int columnIndex) {
        String value = dataCursor.getString(columnIndex);
        return value == null ? "null" : value;
    }

    /**
     * Chooses the display text for one recipient. RCS group addresses get a group name; other
     * addresses get "Name (address)", or just the address when no contact name is known.
     */
    static String getRecipientDisplayName(Context context, long threadId, String address,
                                          ContactNameHelper contactNameHelper) {
        if (RcsAddressHelper.isGroupAddress(address)) {
            return getRcsGroupDisplayName(context, threadId, address, contactNameHelper);
        }

        return getNameOrNumberForDisplay(contactNameHelper.getContactForNumber(address, address).getName(), address);
    }

    /**
     * Tries, in order: the name encoded in the group address; the first non-empty group name
     * decoded from tr_id across the thread's MMS rows, newest first; then a contact lookup using
     * the participants of the newest MMS. If none of these yields a name, the raw group address is
     * returned.
     */
    private static String getRcsGroupDisplayName(Context context, long threadId, String address,
                                                 ContactNameHelper contactNameHelper) {
        String groupName = RcsAddressHelper.decodeGroupName(address);
        if (!TextUtils.isEmpty(groupName)) {
            return groupName;
        }

        RcsAddressHelper.RcsGroupAddress groupAddress = RcsAddressHelper.decodeGroupAddress(address);
        // The owner number is left out of the participant list. If the group address fails to
        // decode, this stays null and no participant is excluded.
        String ownerNumber = groupAddress == null ? null : groupAddress.getOwnerNumber();
        String participantsAddress = null;

        try (Cursor cursor = context.getContentResolver().query(
                BackupRestoreConstants.MMS_CONTENT_URI,
                new String[] {"_id", "tr_id"},
                "thread_id = ?",
                new String[] {String.valueOf(threadId)},
                "date DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                // The first row is the newest message, captured before the loop advances; its
                // participants are used only if no row has a group name.
                long messageId = cursor.getLong(0);

                do {
                    RcsAddressHelper.RcsGroupInfo groupInfo = RcsAddressHelper.decodeTransactionId(cursor.getString(1));
                    if (groupInfo != null && groupInfo.getName().length() > 0) {
                        return groupInfo.getName();
                    }
                } while (cursor.moveToNext());

                participantsAddress = getParticipantsFromAddrs(context, messageId, ownerNumber);
            }
        } catch (Exception exception) {
            // Read failures are only logged; participantsAddress then stays null, so the raw
            // address is returned.
            LogHelper.logDebug("Could not read the messages of RCS group thread " + threadId, exception);
        }

        // The contact lookup takes the group address as its first argument and the joined
        // participants as its second.
        return participantsAddress != null
                ? contactNameHelper.getContactForNumber(address, participantsAddress).getName()
                : address;
    }

    /**
     * Returns the distinct addresses on one MMS message, minus empty entries, the
     * insert-address-token literal and the owner number, sorted and joined with "~". For example,
     * "555", "222", "555" gives "222~555", and the result is null when none remain. Sorting makes
     * the string the same whatever the row order. Query exceptions propagate to the caller.
     */
    private static String getParticipantsFromAddrs(Context context, long messageId, String ownerNumber) {
        Uri addrUri = Uri.parse("content://mms/" + messageId + "/addr");
        ArrayList<String> participants = new ArrayList<>();

        try (Cursor cursor = context.getContentResolver().query(
                addrUri,
                new String[] {"address"},
                null,
                null,
                null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String participantNumber = cursor.getString(0);
                    if (!TextUtils.isEmpty(participantNumber)
                            && !participants.contains(participantNumber)
                            && !participantNumber.equals("insert-address-token")
                            && !participantNumber.equals(ownerNumber)) {
                        participants.add(participantNumber);
                    }
                }
            }
        }

        if (participants.isEmpty()) {
            return null;
        }

        Collections.sort(participants);
        return TextUtils.join("~", participants);
    }

    /**
     * An empty or "(Unknown)" name falls back to the address, or to "(Unknown)" when the address
     * is empty too. RCS bot and group addresses show the name alone; any other address shows "Name
     * (address)".
     */
    private static String getNameOrNumberForDisplay(String contactName, String address) {
        if (TextUtils.isEmpty(contactName) || contactName.equalsIgnoreCase("(Unknown)")) {
            return TextUtils.isEmpty(address) ? "(Unknown)" : address;
        }

        if (RcsAddressHelper.isBotAddress(address) || RcsAddressHelper.isGroupAddress(address)) {
            return contactName;
        }

        return contactName + " (" + address + ")";
    }

    /**
     * True only for (true, false): the newer-platform flag is set and the app is not the default
     * SMS app, so (true, true) gives false.
     */
    @VisibleForTesting
    static boolean shouldListHiddenThreads(boolean isAndroid17OrLater, boolean isDefaultSmsApp) {
        return isAndroid17OrLater && !isDefaultSmsApp;
    }
}
