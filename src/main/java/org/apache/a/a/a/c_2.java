/*
 * Marker interface that adds nothing to the name and value pair of d_2.
 */
package org.apache.a.a.a;

public interface c_2 extends d_2 {
}
