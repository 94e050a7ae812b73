/*
 * Callback hooks for transport closure, reset and log messages.
 */
package com.priratia.usbaccessarylibrary.io;

public interface TransportCallback
{
    void onClosed();

    void onReset();

    void log(String msg);
}
