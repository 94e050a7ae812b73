/*
 * Contract with accessors for a boolean, a long, two strings and an InputStream.
 */
package org.apache.a.a.a;

import java.io.InputStream;

public interface g {

    boolean a();

    long b();

    String c();

    String d();

    InputStream e();

}
