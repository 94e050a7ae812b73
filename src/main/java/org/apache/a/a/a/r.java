package org.apache.a.a.a;

public class r extends t {

    private static final long serialVersionUID = 7929295893253266373L;

    public r() {
        super();
    }

    public r(final String message) {
        super(message);
    }


}
