/*
 * Subtype of m carrying only a message, passed to m's constructor.
 */
package org.apache.a.a.a;

public class x extends m {

    private static final long serialVersionUID = -23506263930279460L;


    public x(final String message) {
        super(message);
    }
}
