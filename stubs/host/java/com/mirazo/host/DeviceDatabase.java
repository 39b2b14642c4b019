package com.mirazo.host;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the phone's telephony, call log and contacts databases (mmssms.db, calllog.db,
 * contacts2.db), which Robolectric does not have. One in-memory SQLite database holds the tables
 * that the provider stand-ins in this folder serve, with the columns of Android's Telephony,
 * CallLog and ContactsContract contracts. Threads and canonical addresses are kept the way the
 * telephony provider keeps them: a thread per set of recipients, its message count, date and
 * snippet recomputed whenever its messages change.
 */
public class DeviceDatabase extends SQLiteOpenHelper {
    private final File mPartsFolder;

    DeviceDatabase(Context context) {
        // A null name keeps the database in memory, so every registration starts empty.
        super(context, null, null, 1);
        mPartsFolder = new File(context.getFilesDir(), "device_mms_parts");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0,"
                + " creator TEXT, seen INTEGER DEFAULT 0, restricted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
                + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
                + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT,"
                + " retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER,"
                + " resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                + " seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0, restricted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER,"
                + " ctt_t TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                + " address TEXT, type INTEGER, charset INTEGER)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                + " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
                + " has_attachment INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " presentation INTEGER DEFAULT 1, post_dial_digits TEXT DEFAULT '', via_number TEXT DEFAULT '',"
                + " date INTEGER, duration INTEGER, data_usage INTEGER, type INTEGER, features INTEGER DEFAULT 0,"
                + " subscription_component_name TEXT, subscription_id TEXT, phone_account_address TEXT,"
                + " new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT, voicemail_uri TEXT,"
                + " is_read INTEGER, geocoded_location TEXT, lookup_uri TEXT, matched_number TEXT,"
                + " normalized_number TEXT, photo_id INTEGER DEFAULT 0, photo_uri TEXT, formatted_number TEXT,"
                + " transcription TEXT, last_modified INTEGER DEFAULT 0)");
        // Each contact is one row with a single number here, while contacts2.db spreads a contact
        // over raw contact and data rows and allows any number of phone numbers per contact.
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, number TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Where the data of an MMS part is kept, as the telephony provider keeps it under app_parts.
     */
    File getPartsFolder() {
        if (!mPartsFolder.exists()) {
            mPartsFolder.mkdirs();
        }
        return mPartsFolder;
    }

    /**
     * The thread of the recipients, created when there is none yet, as
     * Telephony.Threads.getOrCreateThreadId does. The recipient ids are the sorted canonical
     * address ids, separated by spaces.
     */
    long getOrCreateThreadId(List<String> recipients) {
        SQLiteDatabase db = getWritableDatabase();
        List<Long> ids = new ArrayList<>();
        for (String recipient : recipients) {
            if (TextUtils.isEmpty(recipient)) {
                continue;
            }
            long id = getOrCreateCanonicalAddressId(db, recipient);
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        Collections.sort(ids);
        String recipientIds = TextUtils.join(" ", ids);

        try (Cursor cursor = db.query("threads", new String[]{"_id"}, "recipient_ids = ?",
                new String[]{recipientIds}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }

        ContentValues values = new ContentValues();
        values.put("recipient_ids", recipientIds);
        values.put("date", System.currentTimeMillis());
        values.put("message_count", 0);
        return db.insert("threads", null, values);
    }

    private long getOrCreateCanonicalAddressId(SQLiteDatabase db, String address) {
        try (Cursor cursor = db.query("canonical_addresses", new String[]{"_id", "address"}, null, null,
                null, null, "_id")) {
            while (cursor.moveToNext()) {
                if (isSameAddress(address, cursor.getString(1))) {
                    return cursor.getLong(0);
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put("address", address);
        return db.insert("canonical_addresses", null, values);
    }

    /**
     * Phone numbers match when their digits match, or when one ends with the other and the
     * shorter has at least 7 digits (a country code written or not). Other addresses (email,
     * names) match exactly, ignoring case.
     */
    static boolean isSameAddress(String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        String firstDigits = digitsOf(first);
        String secondDigits = digitsOf(second);
        if (firstDigits == null || secondDigits == null) {
            return first.trim().equalsIgnoreCase(second.trim());
        }
        if (firstDigits.equals(secondDigits)) {
            return true;
        }
        String shorter = firstDigits.length() < secondDigits.length() ? firstDigits : secondDigits;
        String longer = shorter == firstDigits ? secondDigits : firstDigits;
        return shorter.length() >= 7 && longer.endsWith(shorter);
    }

    /**
     * The digits of a phone number, or null when the address is not a phone number.
     */
    private static String digitsOf(String address) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
            } else if (c != '+' && c != ' ' && c != '-' && c != '(' && c != ')' && c != '.') {
                return null;
            }
        }
        return digits.length() == 0 ? null : digits.toString();
    }

    /**
     * Recomputes message count, date (milliseconds; MMS dates are seconds) and snippet of every
     * thread from its SMS and MMS, as the telephony provider's triggers do.
     */
    void updateThreads() {
        // The read flag of a thread is never recomputed here, and a thread left without messages
        // stays with a count of 0. The phone's triggers clear read when an unread message arrives
        // and drop threads that have no messages.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE threads SET message_count ="
                + " (SELECT COUNT(*) FROM sms WHERE sms.thread_id = threads._id)"
                + " + (SELECT COUNT(*) FROM pdu WHERE pdu.thread_id = threads._id)");
        db.execSQL("UPDATE threads SET date = MAX("
                + " IFNULL((SELECT MAX(date) FROM sms WHERE sms.thread_id = threads._id), 0),"
                + " IFNULL((SELECT MAX(date) * 1000 FROM pdu WHERE pdu.thread_id = threads._id), 0))"
                + " WHERE message_count > 0");
        // The snippet comes only from SMS bodies, so a thread whose newest message is an MMS shows
        // an older SMS body or null. The phone's provider takes the MMS subject in that case.
        db.execSQL("UPDATE threads SET snippet ="
                + " (SELECT body FROM sms WHERE sms.thread_id = threads._id ORDER BY date DESC LIMIT 1)");
    }

    /**
     * Deletes the parts (with their data files) and addresses of the MMS that the selection of
     * the pdu table picks.
     */
    void deleteMmsChildren(String pduSelection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        String midSelection = "mid IN (SELECT _id FROM pdu" + (TextUtils.isEmpty(pduSelection) ? "" : " WHERE " + pduSelection) + ")";
        try (Cursor cursor = db.query("part", new String[]{"_data"}, midSelection, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                String data = cursor.getString(0);
                if (!TextUtils.isEmpty(data)) {
                    new File(data).delete();
                }
            }
        }
        db.delete("part", midSelection, selectionArgs);
        db.delete("addr", "msg_id IN (SELECT _id FROM pdu" + (TextUtils.isEmpty(pduSelection) ? "" : " WHERE " + pduSelection) + ")",
                selectionArgs);
    }
}
