/*
 * Reads the Android mms-sms content provider to map conversation threads to recipient addresses,
 * to build a list of conversations for the user to pick from, and to turn the saved choice into a
 * SQL filter. Thread rows hold recipient ids separated by spaces, and those ids only resolve
 * through the canonical-addresses table. So getThreads (on SDK above 6) and getConversationList
 * load that table into a map first, then look up each row's ids in it. The comma-separated
 * "Selected Conversations" preference sets each conversation's selected flag and also forms the
 * thread_id IN clause. Each cursor is closed in a finally block.
 */
package com.mirazo.SMSBackupRestoreBase;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.mirazo.BackupRestoreCommon.ContactsHelper;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.SdkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ConversationProcessor {

    private static final Uri ConversationUri = Uri
            .parse("content://mms-sms/conversations/");
    /**
     * Queried below with the _id, recipient_ids, snippet and message_count columns.
     */
    private static final Uri SimpleConversationUri = ConversationUri.buildUpon()
            .appendQueryParameter("simple", "true").build();
    private static final Uri CanonicalAddressesUri = Uri
            .parse("content://mms-sms/canonical-addresses");

    /**
     * Puts the literal text "null" in place of a null column value. A missing address therefore
     * becomes a non-empty string and passes TextUtils.isEmpty checks.
     */
    private static String getColumnValue(Cursor cursor, int columnIndex) {
        String value = cursor.getString(columnIndex);
        if (value == null) {
            value = "null";
        }

        return value;
    }

    /**
     * Returns a map from canonical address id to address text. A null cursor raises
     * CustomException with the could_not_find_records message. Any other failure is logged and
     * rewrapped with the error_during_backup message.
     */
    private static HashMap<String, String> getCanonicalAddresses(Context context)
            throws CustomException {
        HashMap<String, String> addresses = new HashMap<>();
        Cursor virtualThreads = null;

        try {
            virtualThreads = context.getContentResolver().query(
                    CanonicalAddressesUri, new String[]{"_id", "address"},
                    null, null, "_id ASC ");

            // Indexes follow the projection order: _id first, address second.
            int idColumnIndex = 0;
            int addressColumnIndex = 1;

            if (virtualThreads == null) {
                LogHelper.logDebug("Could not find any records in canonical addresses.");
                throw new CustomException(context.getString(R.string.could_not_find_records));
            }

            while (virtualThreads.moveToNext()) {
                addresses.put(virtualThreads.getString(idColumnIndex),
                        getColumnValue(virtualThreads, addressColumnIndex));
            }

            return addresses;
        } catch (CustomException ex) {
            // Rethrown unchanged so the not-found message is not wrapped again by the generic
            // handler below.
            throw ex;
        } catch (Exception ex) {
            LogHelper.logDebug("Error occurred during canonical address lookup: ", ex);
            throw new CustomException(String.format(context
                    .getString(R.string.error_during_backup), ex.getMessage()));
        } finally {
            if (virtualThreads != null) {
                virtualThreads.close();
            }
        }
    }

    /**
     * Maps thread id to an address string, joining several recipients with "~". Every exception
     * inside the try, including CustomException from a null cursor or the canonical lookup, is
     * caught and logged. The caller then gets whatever rows were collected, possibly an empty
     * table, instead of an exception.
     */
    public static Hashtable<String, String> getThreads(Context context) throws CustomException {
        ContactsHelper.setupContactNameSettings();

        Hashtable<String, String> threads = new Hashtable<>();
        HashMap<String, String> addresses = null;

        Cursor virtualThreads = null;

        try {
            int threadIdColumnIndex = 0;
            int addressColumnIndex = 1;

            // SDK above 6 resolves recipient_ids through the canonical map. Older versions read
            // thread_id and address straight from the conversations URI.
            if (SdkHelper.getSdkVersion() > 6) {
                addresses = getCanonicalAddresses(context);
                virtualThreads = context.getContentResolver().query(
                        SimpleConversationUri, new String[]{"_id",
                                "recipient_ids"}, null, null,
                        "date DESC");
            } else {
                virtualThreads = context.getContentResolver().query(ConversationUri,
                        new String[]{"thread_id", "address"},
                        null, null, "date DESC");
            }

            if (virtualThreads == null) {
                LogHelper.logDebug("Could not find any records.");
                throw new CustomException(context.getString(R.string.could_not_find_records));
            }

            // One builder shared across rows; setLength(0) clears it before each multi-recipient
            // row.
            StringBuilder numbers = new StringBuilder();

            while (virtualThreads.moveToNext()) {
                String number = null;
                String threadId = null;

                if (SdkHelper.getSdkVersion() > 6) {
                    threadId = virtualThreads.getString(0);
                    String tempRecipientIds = virtualThreads.getString(1);

                    if (tempRecipientIds != null) {
                        if (tempRecipientIds.contains(" ")) {
                            // Several recipients: join their addresses with "~".
                            String[] recipients = tempRecipientIds.split(" ");
                            if (recipients != null && recipients.length > 0) {
                                numbers.setLength(0);

                                // Example: recipient_ids "3 7" with {3:"555-1234", 7:"555-9876"}
                                // gives "555-1234~555-9876". Ids that are missing or have an empty
                                // address are skipped, so "3 9" with 9 absent gives "555-1234".
                                for (int i = 0; i < recipients.length; i++) {
                                    String address = addresses.get(recipients[i]);
                                    if (!TextUtils.isEmpty(address)) {
                                        // Puts the separator only between entries, so the result
                                        // never starts or ends with "~".
                                        if (numbers.length() > 0) {
                                            numbers.append("~");
                                        }
                                        numbers.append(address);
                                    }
                                }

                                number = numbers.toString();
                            }

                        } else {
                            String recipientId = tempRecipientIds;
                            if (recipientId != null && recipientId.length() > 0) {
                                // An unknown id yields null, and the row is then dropped by the
                                // check below.
                                number = addresses.get(recipientId);
                            }
                        }
                    }

                } else {
                    threadId = virtualThreads.getString(threadIdColumnIndex);
                    // On this path a null address arrives as "null" from getColumnValue and is
                    // stored.
                    number = getColumnValue(virtualThreads, addressColumnIndex);
                }

                // Hashtable rejects null keys and values, which this check prevents. It also drops
                // threads whose recipients all failed to resolve to an empty string.
                if (!TextUtils.isEmpty(threadId) && !TextUtils.isEmpty(number)) {
                    threads.put(threadId, number);
                }
            }
        } catch (Exception ex) {
            // Swallowed on purpose in effect: the method still returns the partial table.
            LogHelper.logError("Could not retrieve threads", ex);
        } finally {
            if (virtualThreads != null) {
                virtualThreads.close();
            }
        }

        return threads;
    }

    /**
     * Builds one Conversation per thread row, newest first, with its snippet, message count and
     * selected flag. Only the first recipient id picks the contact. Unlike getThreads, failures
     * reach the caller as CustomException.
     */
    public static ArrayList<Conversation> getConversationList(Context context,
            boolean excludeZeroMessageCount) throws CustomException {
        ContactsHelper.setupContactNameSettings();

        ArrayList<Conversation> conversations = new ArrayList<>();
        Cursor virtualThreads = null;

        try {
            // Indexes follow the projection order: snippet, _id, recipient_ids, message_count.
            int snippetColumnIndex = 0;
            int idColumnIndex = 1;
            int recipientIdsColumnIndex = 2;
            int messageCountColumnIndex = 3;

            HashMap<String, String> addresses = getCanonicalAddresses(context);

            // When set, the selection message_count > ? with "0" bound leaves out threads that
            // have no messages.
            if (excludeZeroMessageCount) {
                virtualThreads = context.getContentResolver()
                    .query(
                        SimpleConversationUri,
                        new String[]{"snippet", "_id",
                            "recipient_ids", "message_count"}, "message_count > ?",
                        new String[]{"0"}, "date DESC");
            } else {
                virtualThreads = context.getContentResolver()
                    .query(
                        SimpleConversationUri,
                        new String[]{"snippet", "_id",
                            "recipient_ids", "message_count"},
                            null, null, "date DESC");
            }

            if (virtualThreads == null) {
                LogHelper.logDebug("Could not find any records.");
                throw new CustomException(context.getString(R.string.could_not_find_records));
            }

            // The preference is a comma-separated list of thread ids, so "12,40" gives [12, 40]. A
            // non-numeric entry makes Long.parseLong throw, and the generic catch turns that into
            // CustomException.
            String selectedConversationsPreference = PreferenceHelper
                    .getStringPreference(context, "Selected Conversations");
            ArrayList<Long> selectedConversations = new ArrayList<>();
            if (selectedConversationsPreference != null
                    && selectedConversationsPreference.length() > 0) {
                String[] tmpSelected = selectedConversationsPreference.split(",");
                for (int i = 0; i < tmpSelected.length; i++) {
                    selectedConversations.add(Long.parseLong(tmpSelected[i]));
                }
            }

            while (virtualThreads.moveToNext()) {
                String number = null;
                // A boxed Long, so contains(threadId) compares with Long.equals against the parsed
                // ids.
                Long threadId = virtualThreads.getLong(idColumnIndex);
                String body = virtualThreads.getString(snippetColumnIndex);
                int messageCount = virtualThreads.getInt(messageCountColumnIndex);

                String tempRecipientIds = virtualThreads.getString(recipientIdsColumnIndex);
                if (tempRecipientIds != null) {
                    String recipientId;
                    if (tempRecipientIds.contains(" ")) {
                        // Keeps the text before the first space, so "3 7" becomes "3".
                        recipientId = tempRecipientIds.substring(0,
                                tempRecipientIds.indexOf(" "));
                    } else {
                        recipientId = tempRecipientIds;
                    }

                    if (recipientId != null && recipientId.length() > 0) {
                        number = addresses.get(recipientId);
                    }
                }

                // number stays null when recipient_ids is null or the id is missing from the map,
                // and is passed on unchanged.
                conversations.add(new Conversation(ContactsHelper.getContactForNumber(
                        context, number, false), body,
                        threadId, messageCount, selectedConversations
                                .contains(threadId)));
            }

            return conversations;
        }
        catch (CustomException ex) {
            // Logged here and then rethrown as is, keeping its message.
            LogHelper.logError("Error occurred during conversation selection", ex);
            throw ex;
        }
        catch (Exception ex) {
            LogHelper.logError("Error occurred during conversation selection", ex);
            throw new CustomException(String.format(context
                    .getString(R.string.error_during_backup), ex.getMessage()));
        }
        finally {
            if (virtualThreads != null) {
                virtualThreads.close();
            }
        }
    }

    /**
     * Returns null unless "Selected Conversations Only" is on and the stored list is non-empty.
     * For example, "12,40" yields "thread_id IN (12,40)". The stored text is inserted into the
     * clause unchanged.
     */
    public static String getConversationFilter(Context context)
            throws CustomException {
        String filter = null;

        if (PreferenceHelper.getBooleanPreference(context, "Selected Conversations Only")) {
            String selectedConversationsPreference = PreferenceHelper
                    .getStringPreference(context, "Selected Conversations");
            if (!TextUtils.isEmpty(selectedConversationsPreference)) {
                LogHelper.logDebug("Backing up selected conversations only.");
                filter = "thread_id IN ("
                        + selectedConversationsPreference + ")";
            } else {
                LogHelper.logDebug("No conversations selected");
            }
        }

        return filter;
    }
}
