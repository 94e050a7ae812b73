/*
 * IOException subtype with no-argument and message constructors, both delegating directly to
 * IOException; x extends it.
 */
package org.apache.a.a.a;

import java.io.IOException;

public class m extends IOException {

    private static final long serialVersionUID = 2158560246948994524L;

    public m() {
        super();
    }

    public m(final String message) {
        super(message);
    }

}
