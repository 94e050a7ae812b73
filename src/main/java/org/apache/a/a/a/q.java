/*
 * IOException subtype with a single message constructor passed straight to IOException.
 */
package org.apache.a.a.a;

import java.io.IOException;

public class q extends IOException {

    private static final long serialVersionUID = -7658940387386078766L;

    public q(final String message) {
        super(message);
    }

}
