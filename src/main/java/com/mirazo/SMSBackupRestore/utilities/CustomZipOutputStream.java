package com.mirazo.SMSBackupRestore.utilities;

import java.io.IOException;
import java.io.OutputStream;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;

/**
 * Zip4j ZipOutputStream that changes only how entries are closed; everything else is inherited.
 */
public class CustomZipOutputStream extends ZipOutputStream {

    public CustomZipOutputStream(OutputStream outputStream) {
        super(outputStream);
    }

    // The entry is treated as coming from an external stream only while it is being closed
    @Override
    public void closeEntry() throws IOException, ZipException
    {
        zipParameters.setSourceExternalStream( true );
        super.closeEntry();
        // Reset so the parameters start out with the flag false.
        zipParameters.setSourceExternalStream( false );
    }
}
