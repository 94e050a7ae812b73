/*
 * Generic contract extending o with a getter and setter for an entity of type T and a varargs
 * header setter.
 */
package org.apache.a.a.a;

public interface i<T> extends o {

    T getEntity();

    void setEntity(T entity);

    void setHeaders(d_2... headers);

}
