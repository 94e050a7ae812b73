/*
 * Subtype of t with no-argument and message constructors that only delegate upward.
 */
package org.apache.a.a.a;

public class s extends t {

    private static final long serialVersionUID = -7288819855864183578L;

    public s() {
        super();
    }

    public s(final String message) {
        super(message);
    }

}
