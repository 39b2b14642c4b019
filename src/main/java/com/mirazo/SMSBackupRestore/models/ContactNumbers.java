/*
 * Collects a contact's distinct numbers and the sum of their record counts, decides whether a
 * given number belongs to the contact, and gives names for sorting and display. Numbers keep the
 * order they were added in, and the first one stands for the contact when no usable name exists.
 * The cached key set is a snapshot built from the number list; addNumber does not update it.
 */
package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.BucketAddressHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.MissingMmsAddressResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * One contact (or conversation) with all its numbers and the number of records they have.
 * containsNumber always matches a number exactly. After preparePartialMatches it also matches the
 * same number written another way: phone numbers compare by their last ten digits, and group
 * addresses ("~"-joined) by their members in any order.
 */
public class ContactNumbers implements Serializable {
    private static final long serialVersionUID = -1793409251856434052L;
    /**
     * Compared ignoring case, so "(unknown)" also means there is no name.
     */
    private static final String UNKNOWN_NAME = "(Unknown)";

    private String mName;
    private final ArrayList<String> mNumbers = new ArrayList<>();
    private int mCount;
    /**
     * Not transient, so a serialized copy keeps the keys that were prepared.
     */
    private HashSet<String> mPartialMatches;

    /**
     * Leaves the name null and the list empty, so getNumber returns "" and the count is 0 until
     * addNumber is called.
     */
    public ContactNumbers() {
    }

    public ContactNumbers(String name, String number, int count) {
        mName = name;
        addNumber(number, count);
    }

    /**
     * A number already held only adds its count. Partial matches must be prepared again after
     * adding a number.
     */
    public void addNumber(String number, int count) {
        // A null number is not stored, but its count is still added. For example, addNumber("555",
        // 3) followed by addNumber("555", 2) keeps one entry with a count of 5.
        if (number != null && !mNumbers.contains(number)) {
            mNumbers.add(number);
        }

        mCount += count;
    }

    public boolean containsNumber(String number) {
        if (number == null) {
            return false;
        }

        if (mNumbers.contains(number)) {
            return true;
        }

        // The queried number goes through the same getGroupComparisonKey as the stored numbers, so
        // both sides are compared as keys.
        return mPartialMatches != null
                && mPartialMatches.contains(MissingMmsAddressResolver.getGroupComparisonKey(number));
    }

    public void preparePartialMatches() {
        // A new set is built and only then assigned, so it replaces all earlier keys, including
        // those of numbers no longer present.
        HashSet<String> partialMatches = new HashSet<>();
        for (String number : mNumbers) {
            partialMatches.add(MissingMmsAddressResolver.getGroupComparisonKey(number));
        }

        mPartialMatches = partialMatches;
    }

    /**
     * The name or number in lower case, for sorting.
     */
    public String getComparisonName() {
        String nameOrNumber = getNameOrNumber();
        // Lower-cased in the default locale, so ordering by this key ignores case.
        return nameOrNumber == null ? "" : nameOrNumber.toLowerCase(Locale.getDefault());
    }

    /**
     * The first number added.
     */
    public String getNumber() {
        // Never null: addNumber never stores a null number, so the list holds none, and "" stands
        // for an empty list.
        return mNumbers.isEmpty() ? "" : mNumbers.get(0);
    }

    public int getCount() {
        return mCount;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * The name, unless it is empty or unknown; then the first number.
     */
    public String getNameOrNumber() {
        if (!TextUtils.isEmpty(mName) && !mName.equalsIgnoreCase(UNKNOWN_NAME)) {
            return mName;
        }

        return getNumber();
    }

    /**
     * As getNameOrNumber, but a bucket address shows its display name, an unknown number shows
     * "Unknown", and the members of a group number are separated by ", ".
     */
    public String getNameOrNumberForDisplay(Context context) {
        String number = getNumber();
        // Bucket addresses are checked before the name, so they show their display name even when
        // the contact has a name.
        if (BucketAddressHelper.isBucketAddress(number)) {
            return BucketAddressHelper.getDisplayName(context, number);
        }

        if (!TextUtils.isEmpty(mName) && !mName.equalsIgnoreCase(UNKNOWN_NAME)) {
            return mName;
        }

        // Reached only when there is no usable name.
        if (Common.isUnknownNumber(number)) {
            return context.getString(R.string.unknown);
        }

        // For example, the group number "111~222" is shown as "111, 222".
        return number.replace("~", ", ");
    }
}
