/*
 * Adapts a ParcelFileDescriptor into a Transport. An input and an output stream both wrap the same
 * file descriptor, and reads go through the input stream. closeStream releases the descriptor and
 * drops all three references.
 */
package com.priratia.usbaccessarylibrary.io;

import android.os.ParcelFileDescriptor;

import com.priratia.usbaccessarylibrary.transport.Logger;
import com.priratia.usbaccessarylibrary.transport.Transport;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ParcelFileTransport extends Transport
{
    private ParcelFileDescriptor descriptor;
    private FileInputStream input;
    private FileOutputStream output;

    public ParcelFileTransport(Logger logger, ParcelFileDescriptor descriptor_, Transport.CloseListener closeListener_)
    {
        // Hands the logger and close listener to Transport, together with the fixed value 0x4000.
        super(logger, 0x4000, closeListener_);

        descriptor = descriptor_;
        input = new FileInputStream(descriptor_.getFileDescriptor());
        output = new FileOutputStream(descriptor_.getFileDescriptor());
    }

    @Override
    protected void closeStream()
    {
        try
        {
            // A close failure is ignored, so the fields below are still cleared.
            descriptor.close();
        }
        catch(IOException e)
        {
            /* do nothing */
        }

        descriptor = null;
        input = null;
        output = null;
    }

    @Override
    protected int read(byte[] buffer, int offset, int length) throws IOException {
        // After closeStream has nulled input, every read fails with this IOException instead of a
        // NullPointerException.
        if (input == null)
            throw new IOException("Stream was closed.");
        return input.read(buffer, offset, length);
    }
}
