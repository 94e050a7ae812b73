package com.priratia.usbaccessarylibrary.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.a.a.a.c.a.f;
import org.apache.a.a.a.c.a.h;
import org.apache.a.a.a.c.a.j;

public class HttpResponseUtil {


    /**
     * Returns the entity text only when getCode() is 200; otherwise, or after an IOException or
     * org.apache.a.a.a.h, returns null.
     */
    public static String parseResponse(byte[] response) {
        String data=null;
            Log.d("viwi","HttpResponseUtil = "+new String(response));
            InputStream in = new ByteArrayInputStream(response);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // out receives a copy of the same response bytes that in supplies.
                out.write(response);
            } catch (IOException e) {
                e.printStackTrace();
            }
            f conn = new f(65533, 1024, null, null, org.apache.a.a.a.a.a_2.a, org.apache.a.a.a.c.a_2.a,
                org.apache.a.a.a.c.a_2.a, h.a, j.a);
            try {
                org.apache.a.a.a.j request = null;
                // The response bytes reach conn only through this StreamSocket, not a network
                // connection.
                conn.c(new StreamSocket(in, out));
                request = conn.c();
                conn.b(request);
                if (request.getCode() == 200) {
                    data = org.apache.a.a.a.b.c.a(request.getEntity());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (org.apache.a.a.a.h e) {
                e.printStackTrace();
            }
            finally {
                try {
                    // Runs in finally, so conn is closed whether or not parsing threw.
                    conn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return data;

    }


}
