/*
 * Checked exception extending h, with no-argument, message and message-plus-cause constructors; r,
 * s and y extend it.
 */
package org.apache.a.a.a;

public class t extends h {

    private static final long serialVersionUID = -2143571074341228994L;

    public t() {
        super();
    }

    public t(final String message) {
        super(message);
    }

    public t(final String message, final Throwable cause) {
        super(message, cause);
    }

}
