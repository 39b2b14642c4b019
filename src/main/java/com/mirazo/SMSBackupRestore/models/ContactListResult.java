/*
 * Pairs the contacts of type T, stored by reference exactly as passed in, with a flag set when SIM
 * data was seen. Both fields are final.
 */
package com.mirazo.SMSBackupRestore.models;

import java.util.List;

/**
 * The contacts found in a backup file, and whether its records name the SIM they used.
 */
public class ContactListResult<T> {
    private final List<T> mContacts;
    private final boolean mHasSimInformation;

    public ContactListResult(List<T> contacts, boolean hasSimInformation) {
        mContacts = contacts;
        mHasSimInformation = hasSimInformation;
    }

    /**
     * Null when the file holds no contacts.
     */
    public List<T> getContacts() {
        return mContacts;
    }

    public boolean hasSimInformation() {
        return mHasSimInformation;
    }
}
