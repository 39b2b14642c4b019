package com.mirazo.SMSBackupRestore.utilities;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;

/**
 * Custom output stream writer that takes care of closing zipfile entries.
 */
public class CustomOutputStreamWriter extends OutputStreamWriter
{
    /**
     * Kept so close() can reach the zip stream, which the base writer does not expose.
     */
    private final OutputStream mOutputStream;

    CustomOutputStreamWriter(@NonNull OutputStream outputStream)
    {
        super(outputStream);

        mOutputStream = outputStream;
    }

    /**
     * When closing, ensure that we also close any pending zip file entries
     */
    @Override
    public void close () throws IOException
    {
        // flush() must run before closeEntry(). Otherwise characters still buffered by the writer
        // would reach the stream after the entry is closed. A failing closeEntry() is reported as
        // an IOException.
        if (mOutputStream != null && mOutputStream instanceof ZipOutputStream)
        {
            // Flush first, to ensure we are not confusing the zip entries

            flush();

            ZipOutputStream zipOutputStream = (ZipOutputStream)mOutputStream;

            try
            {
                zipOutputStream.closeEntry();
            }
            catch (ZipException e)
            {
                throw new IOException("Could not close zip output stream", e);
            }
        }

        super.close();
    }
}
