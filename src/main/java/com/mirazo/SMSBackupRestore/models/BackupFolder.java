/*
 * Pairs a fixed id and display name with a parent link that can change, and the links form a chain
 * upward. A folder whose parent was never set returns null, which ends the chain.
 */
package com.mirazo.SMSBackupRestore.models;

import java.io.Serializable;

/**
 * A folder to back up to or to list: its id (a local path, a document tree URI or a cloud id) and
 * its display name. The parent is filled in when a listing looks it up, so the user can go up.
 */
public class BackupFolder implements Serializable {
    private static final long serialVersionUID = 6311949318357049712L;

    private final String mId;
    private final String mName;
    /**
     * This is the only field that can change after construction.
     */
    private BackupFolder mParent;

    public BackupFolder(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public BackupFolder getParent() {
        return mParent;
    }

    public void setParent(BackupFolder parent) {
        mParent = parent;
    }
}
