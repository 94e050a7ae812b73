package pl.droidsonroids.gif;

import java.io.IOException;

/**
 * IOException whose message is the formatted description of its reason.
 */
public class d extends IOException {
    private static final long serialVersionUID = 13038402904505L;
    /**
     * Reason of an exception. Useful alternative to parsing message.
     */
    public final c reason;

    private d(c reason) {
        // The reason must be non-null, since the message is built from it.
        super(reason.getFormattedDescription());
        this.reason = reason;
    }

    d(int code) {
        this(c.fromCode(code));
    }
}
