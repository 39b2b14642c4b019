/*
 * Builds its message by putting a fixed prefix before the folder name as given; a null name shows
 * as the text null.
 */
package com.mirazo.SMSBackupRestore.exceptions;

/**
 * The cloud folder to list, or its parent, no longer exists.
 */
public class CloudFolderNotFoundException extends CustomException {
    private static final long serialVersionUID = 5530471958460162213L;

    public CloudFolderNotFoundException(String folderName) {
        super("Cloud folder not found: " + folderName);
    }
}
