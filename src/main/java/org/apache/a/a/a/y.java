/*
 * Subtype of t with no-argument and message constructors that only delegate to t.
 */
package org.apache.a.a.a;

public class y extends t {

    private static final long serialVersionUID = -1348448090193107031L;

    public y() {
        super();
    }

    public y(final String message) {
        super(message);
    }

}
