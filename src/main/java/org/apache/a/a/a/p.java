/*
 * Contract for an object exposing a string name and value, shaped like d_2 but not related to it
 * by type.
 */
package org.apache.a.a.a;

public interface p {

    String getName();

    String getValue();
    
}
