/*
 * Contract for looking up headers by name, returning an integer count or the first matching d_2.
 */
package org.apache.a.a.a;

public interface o {

    int containsHeaders(String name);

    d_2 getFirstHeader(String name);

}
