package org.apache.a.a.a;

/**
 * Checked exception base with no-argument, message, and message-plus-cause constructors; the cause
 * is attached by initCause after the message-only super call.
 */
public class h extends Exception {

    private static final long serialVersionUID = -5437299376222011036L;

    public h() {
        super();
    }

    public h(final String message) {
        super(message);
    }

    public h(final String message, final Throwable cause) {
        super(message);
        initCause(cause);
    }

}
