/*
 * Decodes a deflate-encoded body whether or not it starts with a zlib header. The constructor
 * peeks at the first two bytes, chooses the inflater mode from them, puts them back and wraps the
 * stream in an InflaterInputStream. Every InputStream method then forwards to that wrapper.
 */
package de.tellero.viwi.mib3.library.core.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

public class PatchedDeflateInputStream  extends InputStream {

    private InputStream sourceStream;

    public PatchedDeflateInputStream(InputStream sourceStream) throws IOException {
        // A pushback capacity of 2 is exactly enough to return the two header bytes read next.
        PushbackInputStream en = new PushbackInputStream(sourceStream, 2);
        int cmf = en.read();
        int flg = en.read();
        // A body shorter than two bytes fails here, so construction itself can throw.
        if (cmf == -1 || flg == -1) {
            throw new ZipException("Unexpected end of stream");
        }
        // Bytes are unread in reverse so cmf comes out first again; in zlib mode the inflater must
        // see the header itself.
        en.unread(flg);
        en.unread(cmf);

        // raw deflate (no zlib header) unless the first two bytes form a valid zlib header
        cmf = cmf & 0xff;
        flg = flg & 0xff;
        // A zlib header needs compression method 8 in the low nibble, a window value of at most 7
        // in the high nibble, and cmf*256+flg divisible by 31. For example, 0x78 0x9C gives 8, 7
        // and 30876 = 31*996, so nowrap is false.
        boolean nowrap = (cmf & 0xf) != 8 || ((cmf >> 4 & 0xf) > 7) ||
                ((((cmf << 8) | flg) % 31) != 0);

        this.sourceStream = new DeflateStream(en, new Inflater(nowrap));
    }

    @Override
    public int read() throws IOException {
        return sourceStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return sourceStream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return sourceStream.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return sourceStream.skip(n);
    }

    @Override
    public int available() throws IOException {
        return sourceStream.available();
    }

    @Override
    public void mark(int readlimit) {
        sourceStream.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        sourceStream.reset();
    }

    @Override
    public boolean markSupported() {
        return sourceStream.markSupported();
    }

    @Override
    public void close() throws IOException {
        sourceStream.close();
    }


    /**
     * The inflater is passed in from outside, so InflaterInputStream.close does not end it; this
     * subclass ends it itself.
     */
    private static class DeflateStream  extends InflaterInputStream {
        private boolean closed = false;

        DeflateStream(InputStream in, Inflater inflater) {
            super(in, inflater);
        }

        @Override
        public void close() throws IOException {
            // The flag stops a second close from ending the inflater twice.
            if (closed) {
                return;
            }
            closed = true;
            inf.end();
            super.close();
        }

    }
}
