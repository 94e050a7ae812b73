package com.priratia.usbaccessarylibrary.transport;

/**
 * Handles logging on behalf of the {@link Transport}.
 */
public abstract class Logger {
    public abstract void log(String message);

    /**
     * Errors use the same sink and are marked only by the prefix.
     */
    public void error(String message) {
        log("ERROR: " + message);
    }
}
