/*
 * Contract for an object exposing a string name and a string value.
 */
package org.apache.a.a.a;

public interface d_2 {

    String getName();

    String getValue();

}
