/*
 * Factory contract that builds a j from a w and an f.a_2 context.
 */
package org.apache.a.a.a;

public interface k {

    j a(w statusLine, org.apache.a.a.a.f.a_2 context);

}
