/*
 * Subtype of Closeable that adds no methods, so implementers need only supply close.
 */
package org.apache.a.a.a;

import java.io.Closeable;

public interface f_2 extends Closeable {

}
