/*
 * IOException subtype carrying only a message, passed straight to the superclass.
 */
package org.apache.a.a.a;

import java.io.IOException;

public class a_2 extends IOException {

    private static final long serialVersionUID = 617550366255636674L;

    public a_2(final String message) {
        super(message);
    }

}
