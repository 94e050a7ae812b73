/*
 * IOException subtype that keeps its message in its own field and returns it from getMessage,
 * while the superclass is built without one.
 */
package org.apache.a.a.a;

import java.io.IOException;

public class n extends IOException {

    private static final long serialVersionUID = 6077207720446368695L;
    private final String message;

    public n(final String message) {
        super();
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

}
