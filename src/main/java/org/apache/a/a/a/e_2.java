/*
 * Contract with two string accessors, a and b, and an accessor returning an array of p.
 */
package org.apache.a.a.a;

public interface e_2 {

    String a();

    String b();

    p[] c();

}
