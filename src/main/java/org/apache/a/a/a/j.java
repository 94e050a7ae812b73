/*
 * Specialization of i whose entity type is g, adding an integer code accessor.
 */
package org.apache.a.a.a;

public interface j extends i<g> {

    int getCode();

}
