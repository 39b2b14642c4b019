package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.models.BackupContact;

/**
 * Resolves phone numbers to address-book names through the phone_lookup provider. Lookup failures
 * are logged and treated as "no contact".
 */
public class ContactsHelper
{
    private static final String CONTACT_NAME_COLUMN_NAME = ContactsContract.PhoneLookup.DISPLAY_NAME;
    private static final String CONTACT_ID_COLUMN_NAME = ContactsContract.PhoneLookup._ID;
    private static final Uri CONTACT_URI = Uri.parse("content://com.android.contacts/phone_lookup");

    /**
     * Return a contact for the specified number, looking up the address book if needed
     *
     * @param context        context
     * @param number         number to look for
     * @param contactFilter if true, return null unless a matching contact is found
     * @return a BackupContact object, or null
     */
    public static @Nullable BackupContact getContactForNumber(Context context, String number, boolean contactFilter)
    {
        return getContactForNumber(context, number, contactFilter, true);
    }

    /**
     * Return a contact for the specified number
     *
     * @param context        context
     * @param number         number to look for
     * @param contactFilter if true, return null unless a matching contact is found
     * @param isLookupContacts whether to look up the address book
     * @return a BackupContact object, or null
     */
    public static @Nullable BackupContact getContactForNumber(Context context, String number, boolean contactFilter, boolean isLookupContacts)
    {
        // With contactFilter false, every call returns a contact. With it true, only a successful
        // lookup of a single plain number sets hasMatch, so "~"-joined, bucket, bot and group
        // addresses always yield null under the filter.
        boolean hasMatch = !contactFilter;
        BackupContact contact = new BackupContact();

        // Default values for numbers not found in the address book
        contact.setId("(Unknown)" + number);
        contact.setName("(Unknown)");
        contact.setNumber(number);

        if (!TextUtils.isEmpty(number))
        {
            // "~" joins several numbers. The name becomes the appended names of the matched
            // entries, and the id keeps the "(Unknown)" default.
            if (number.contains("~"))
            {
                // Cleared so appended names do not follow "(Unknown)". If isLookupContacts is
                // false, the name stays empty.
                contact.setName("");
                if (isLookupContacts)
                {
                    String[] numbers = number.split("~");
                    for (String modifiedNumber : numbers)
                    {
                        BackupContact tempContact = lookupContactForNumber(context, modifiedNumber);

                        if (tempContact != null)
                        {
                            contact.appendName(tempContact.getName());
                        }
                    }
                }
            }
            else if (BucketAddressHelper.isBucketAddress(number))
            {
                contact.setName(BucketAddressHelper.getDisplayName(context, number));
            }
            else if (RcsAddressHelper.isBotAddress(number))
            {
                String botName = RcsAddressHelper.decodeBotName(number);
                // An empty decoded name keeps "(Unknown)".
                if (!TextUtils.isEmpty(botName))
                {
                    contact.setName(botName);
                }
            }
            else if (RcsAddressHelper.isGroupAddress(number))
            {
                String subject = RcsAddressHelper.decodeGroupName(number);
                if (!TextUtils.isEmpty(subject))
                {
                    contact.setName(subject);
                }
            }
            else if (isLookupContacts)
            {
                BackupContact lookupContact = lookupContactForNumber(context, number);
                if (lookupContact != null)
                {
                    contact.setName(lookupContact.getName());
                    contact.setId(lookupContact.getId());
                    hasMatch = true; // We have a contact
                }
            }
        }

        contact.setCount(1);

        return (hasMatch ? contact : null);
    }

    /**
     * Lookup a contact for the specified number
     *
     * @param context        context
     * @param number         number to lookup
     * @return a BackupContact object, or null if not found
     */
    private static @Nullable BackupContact lookupContactForNumber(Context context,String number)
    {
        // A number made only of separators, such as "--", strips to empty and has nothing to look
        // up.
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(PhoneNumberUtils.stripSeparators(number)))
        {
            // Nothing to look up
            return null;
        }

        Cursor cursor = null;
        try
        {
            // Encoded so characters like '#' or '/' stay inside the single path segment.
            Uri contactSearchUri = Uri.withAppendedPath(CONTACT_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(contactSearchUri, new String[]{CONTACT_NAME_COLUMN_NAME, CONTACT_ID_COLUMN_NAME},null,null,null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    BackupContact contact = new BackupContact();
                    // Index 0 is DISPLAY_NAME because it is first in the projection above.
                    String name = cursor.getString(0);
                    contact.setName(TextUtils.isEmpty(name) ? "(Unknown)" : name);

                    int idIndex = cursor.getColumnIndex(CONTACT_ID_COLUMN_NAME);
                    // getColumnIndex returns -1 for a missing column, which gives the id "-1".
                    if (idIndex >= 0)
                    {
                        contact.setId(cursor.getString(idIndex));
                    }
                    else
                    {
                        contact.setId("-1");
                    }

                    return contact;
                }
            }
        }
        catch (SQLiteException e)
        {
            LogHelper.logError(context, "Could not find contact for a number", e);
        }
        catch (SecurityException e)
        {
            // Thrown without the contacts permission. The caller gets null instead of a failure.
            LogHelper.logWarn("Security exception when looking up for a contact. We might not have been given permission to access contacts.");
        }
        finally
        {
            // The cursor is also null when query threw, so the info line is logged on those paths
            // too.
            if (cursor != null)
            {
                cursor.close();
            }
            else
            {
                LogHelper.logInfo("Could not find contact for: a number, cursor was null");
            }
        }

        return null;
    }
}
