/*
 * Holds one contact's data for a backup. The copy constructor clones all four fields, appendName
 * joins several names into one, incrementCount tallies records, and compareTo orders contacts by
 * number for sorting and searching.
 */
package com.mirazo.SMSBackupRestore.models;

import android.text.TextUtils;

/**
 * A contact as found for a number: its address-book id and name, the number, and how many
 * records of a backup belong to it. The natural order is by number, so lists of contacts can be
 * searched by number.
 */
public class BackupContact implements Comparable<BackupContact> {
    /**
     * Names equal to this, in any letter case, count as missing in getNameOrNumber.
     */
    private static final String UNKNOWN_NAME = "(Unknown)";

    private String mId;
    private String mName;
    private String mNumber;
    private int mCount;

    public BackupContact() {
    }

    public BackupContact(BackupContact contact) {
        mId = contact.mId;
        mName = contact.mName;
        mNumber = contact.mNumber;
        mCount = contact.mCount;
    }

    public BackupContact(String name, String number) {
        mName = name;
        mNumber = number;
    }

    @Override
    public int compareTo(BackupContact another) {
        // A null number sorts as empty, so contacts without one come first and compare equal to
        // each other.
        String number = mNumber == null ? "" : mNumber;
        String otherNumber = another.mNumber == null ? "" : another.mNumber;
        // Plain character order, not numeric: "555" comes before "6".
        return number.compareTo(otherNumber);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Names of a group are joined with ", ".
     */
    public void appendName(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }

        // For example, "Ann" then "Bob" gives "Ann, Bob"; an empty or null name is skipped.
        mName = TextUtils.isEmpty(mName) ? name : mName + ", " + name;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public void incrementCount() {
        mCount++;
    }

    /**
     * The name, unless it is empty or unknown; then the number.
     */
    public String getNameOrNumber() {
        if (!TextUtils.isEmpty(mName) && !mName.equalsIgnoreCase(UNKNOWN_NAME)) {
            return mName;
        }

        // May still be null when neither a name nor a number is set.
        return mNumber;
    }
}
