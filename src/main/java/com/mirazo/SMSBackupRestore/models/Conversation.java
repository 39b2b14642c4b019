/*
 * Holds one thread's display name, latest snippet, thread id, message count, date and selection
 * flag. Everything is fixed at construction except the flag, which callers flip through
 * setSelected.
 */
package com.mirazo.SMSBackupRestore.models;

/**
 * One conversation thread of the phone, as listed for choosing which conversations to back up.
 */
public class Conversation {
    private final String mName;
    private final String mBody;
    private final long mThreadId;
    private final int mMessageCount;
    /**
     * The only field that is not final, so a Conversation can stay in a list while it is ticked
     * and unticked.
     */
    private boolean mSelected;
    private final long mDate;

    /**
     * @param name    the display name of the recipients
     * @param snippet the text of the latest message, may be null
     */
    public Conversation(String name, String snippet, long threadId, int messageCount, boolean selected, long date) {
        mName = name;
        mBody = snippet;
        mThreadId = threadId;
        mMessageCount = messageCount;
        mSelected = selected;
        mDate = date;
    }

    /**
     * The thread id, boxed for comparing.
     */
    public Long getId() {
        return mThreadId;
    }

    public long getThreadId() {
        return mThreadId;
    }

    public String getNameOrNumberForHeader() {
        return mName;
    }

    public String getBody() {
        return mBody;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public boolean getSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public long getDate() {
        return mDate;
    }
}
