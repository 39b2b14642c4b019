/*
 * Gson parses remote-config JSON into the annotated fields; the caller then checks isValid and
 * isActiveNow before showing the message. Gson fills fields by their SerializedName keys. A key
 * missing from the JSON leaves its String null, its long 0 and its boolean false.
 */
package com.mirazo.SMSBackupRestore.models;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

/**
 * A message for the home screen, served as JSON through remote config, for example
 * {"id":"m1","title":"…","message":"…","button1_text":"Open","button1_url":"https://…",
 * "warning":false,"start_date":1735689600000,"end_date":0}. Dates are in milliseconds; 0 or a
 * missing date leaves that side of the active window open.
 */
public class RemoteMessage {
    @SerializedName("id")
    private String mId;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("message")
    private String mMessage;
    @SerializedName("button1_text")
    private String mButton1Text;
    @SerializedName("button1_url")
    private String mButton1Url;
    @SerializedName("button2_text")
    private String mButton2Text;
    @SerializedName("button2_url")
    private String mButton2Url;
    /**
     * A missing "warning" key reads as false.
     */
    @SerializedName("warning")
    private boolean mWarning;
    @SerializedName("start_date")
    private long mStartDate;
    @SerializedName("end_date")
    private long mEndDate;

    /**
     * Null for empty or malformed JSON.
     */
    public static RemoteMessage fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            // Gson returns null for the JSON literal null. Text that is not JSON throws a
            // JsonSyntaxException, which is a JsonParseException and is caught below.
            return new Gson().fromJson(json, RemoteMessage.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * A message needs an id, so it can be dismissed, and a title or a text to show.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(mId) && (!TextUtils.isEmpty(mTitle) || !TextUtils.isEmpty(mMessage));
    }

    public boolean isActiveNow() {
        long now = System.currentTimeMillis();
        // Both ends are inclusive. For example, with start 1000 and end 0, any now of 1000 or
        // later is active. With end 2000 as well, 2000 is still active but 2001 is not.
        return (mStartDate <= 0 || now >= mStartDate) && (mEndDate <= 0 || now <= mEndDate);
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getButton1Text() {
        return mButton1Text;
    }

    public String getButton1Url() {
        return mButton1Url;
    }

    public String getButton2Text() {
        return mButton2Text;
    }

    public String getButton2Url() {
        return mButton2Url;
    }

    public boolean isWarning() {
        return mWarning;
    }
}
