/*
 * Contract producing a string from an integer status and a Locale.
 */
package org.apache.a.a.a;

import java.util.Locale;

public interface v {

    String a(int status, Locale locale);

}
