/*
 * Streams an InputStream as a multipart file part, reporting its length from available() or zero
 * once the upload deadline has been reached. writeTo copies the stream in 4 KB chunks and
 * refreshes the connection heartbeat after each chunk, so long transfers keep the link marked
 * alive. The stream is closed at the end of writeTo. MapUploadClient.buildMultipartEntity creates
 * this body, passing the upload time as the deadline.
 */
package com.priratia.svwentrynaviapp.mapupload.connection;

import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;
import com.priratia.vwentrynaviapp.core.udpconncet.TransPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 *            用于上传文件
 */
public class InputStreamUploadBody extends cz.msebera.android.httpclient.entity.mime.content.InputStreamBody {

    private InputStream stream;
    private String fileName;
    /**
     * Compared against MapConnectionManager.getUploadTime(); once that value is equal or greater,
     * the body reports no content.
     */
    private long deadline; // time to stop.

    public InputStreamUploadBody(InputStream stream, String fileName, long deadline) {
        super(stream, fileName);

        this.stream = stream;
        this.fileName = fileName;
        this.deadline = deadline;
    }

    @Override
    public long getContentLength() {
        MapConnectionManager.logDebug("FIleInputStreamBody getContentLength");

        // Example: deadline 100 and getUploadTime() 100 gives 0 without touching the stream;
        // deadline 101 goes on to read available().
        if (deadline <= MapConnectionManager.getUploadTime()) {
            MapConnectionManager.logDebug("response has Stoped currently");
            return 0;
        }

        long length = 0;

        if (stream != null) {
            try {
                // For a FileInputStream that was skipped ahead, this is the bytes left after the
                // skip; an IOException leaves the length at 0.
                length = stream.available();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return length;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        MapConnectionManager.logDebug("FIleInputStreamBody writeTo");
        cz.msebera.android.httpclient.util.Args.notNull(out, "Output stream");
        try {
            byte[] tmp = new byte[4096];
            int l;
            // Only the l bytes actually read are written, since the last read can fill the buffer
            // partly.
            while ((l = this.stream.read(tmp)) != -1) {
                out.write(tmp, 0, l);
                // The heartbeat is reset only while a TransPort instance exists.
                if (TransPort.getInstanceOrigin() != null) {
                    // update heartbeat time.
                    ConnectViwiMananger.getInstantiation().resetHeart();
                }
            }
            out.flush();
        } finally {
            // Closing here means the body can be written only once.
            this.stream.close();
        }
    }
}
