/*
 * Base for a link to the vendor extension service: it holds the context and the listener for
 * connected, disconnected and data callbacks, while subclasses implement connect, disconnect and
 * write.
 */
package de.tellero.viwi.mib3.library.internal.vex.channel;

import android.content.Context;

public abstract class VexConnection {

    protected final Context context;

    protected VexConnectionListener vexConnectionListener;

    public VexConnection(Context context, VexConnectionListener vexConnectionListener) {
        this.context = context;

        this.vexConnectionListener = vexConnectionListener;
    }

    /**
     * Dropping the listener stops delivery from callbacks that check it for null.
     */
    public void clear() {
        vexConnectionListener = null;
    }

    public abstract void connect(boolean autoStartEnable);

    public abstract void disconnect();

    public abstract void write(byte[] bytes);
}
