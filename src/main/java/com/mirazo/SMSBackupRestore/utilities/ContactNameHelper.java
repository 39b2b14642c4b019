/*
 * Caches one address-book contact per lookup number, so a listing with many rows from the same
 * sender looks each one up only once. initialize must run before lookups, and again for each new
 * listing, because it sets the context, rechecks the contacts permission and empties the cache.
 * fixNumber turns a phone number into the digit-only form in which numbers are compared.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;

import com.mirazo.SMSBackupRestore.models.BackupContact;

import java.util.HashMap;

/**
 * Looks up the address-book names for the contacts of one listing, once per number. Without the
 * contacts permission no lookup is made and contacts keep the default name.
 */
public class ContactNameHelper {
    /**
     * Numbers with more digits are compared by their last ten, so that a number with and without
     * its country code or trunk prefix compares the same.
     */
    private static final int COMPARED_DIGITS = 10;

    /**
     * Keyed by lookupNumber, with null stored under the empty string; it lives until the next
     * initialize.
     */
    private final HashMap<String, BackupContact> mContacts = new HashMap<>();
    private Context mContext;
    private boolean mLookupContacts;

    /**
     * The permission is checked once here, so a permission granted later takes effect only at the
     * next initialize.
     */
    public void initialize(Context context) {
        mContext = context;
        mLookupContacts = PermissionManager.checkPermissionsForReadingContacts(context);
        mContacts.clear();
    }

    /**
     * A contact for the conversation address number, named after the address-book entry of
     * lookupNumber. That is usually the same number; for a group chat it is the participants
     * ("~"-joined), whose names are then joined.
     */
    public BackupContact getContactForNumber(String number, String lookupNumber) {
        // A null and an empty lookup number share one cache entry.
        String key = lookupNumber == null ? "" : lookupNumber;
        BackupContact found = mContacts.get(key);
        if (found == null) {
            // The permission flag goes to ContactsHelper, which decides whether to search
            // contacts; whatever it returns is cached.
            found = ContactsHelper.getContactForNumber(mContext, lookupNumber, false, mLookupContacts);
            mContacts.put(key, found);
        }

        // A new contact is built from the cached one, so setting the number never touches the
        // cache; for example, the same group lookup gives each address its own contact.
        BackupContact contact = new BackupContact(found);
        contact.setNumber(number);
        return contact;
    }

    /**
     * The form in which phone numbers are compared: its digits only, at most the last ten. Null
     * for an address that is not a phone number (letters, "@" and other signs) or has no digits.
     */
    public static String fixNumber(String number) {
        // Only digits, parentheses, "+", "-", "." and spaces are allowed; "john@example" or "Bank"
        // gives null.
        if (number == null || !number.matches("[0-9()+\\-. ]*")) {
            return null;
        }
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return null;
        }
        // For example "+1 (555) 123-4567" has eleven digits, "15551234567", and keeps the last
        // ten, "5551234567".
        return digits.length() > COMPARED_DIGITS ? digits.substring(digits.length() - COMPARED_DIGITS) : digits;
    }
}
