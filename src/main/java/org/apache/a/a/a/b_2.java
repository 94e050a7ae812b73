/*
 * Single-method contract mapping an i to a long; it may throw t.
 */
package org.apache.a.a.a;

public interface b_2 {

    long a(i message) throws t;

}
