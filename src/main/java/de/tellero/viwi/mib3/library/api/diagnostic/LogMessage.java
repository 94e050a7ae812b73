/*
 * Immutable log entry handed to DiagnosticListener instances, holding a Level, a short and a full
 * text, an optional Throwable and its creation time. All fields are final and set once in the
 * constructor.
 */
package de.tellero.viwi.mib3.library.api.diagnostic;

public class LogMessage {

    private final Level level;
    private final String shortMessage;
    private final String fullMessage;
    private final Throwable throwable;
    private final long timestamp;

    public LogMessage(Level level, String shortMessage, String fullMessage, Throwable throwable) {
        this.level = level;
        this.shortMessage = shortMessage;
        this.fullMessage = fullMessage;
        this.throwable = throwable;
        // Time is taken in epoch milliseconds when the entry is built, not when a listener
        // receives it.
        timestamp = System.currentTimeMillis();
    }

    public LogMessage(Level level, String shortMessage, String fullMessage) {
        this(level, shortMessage, fullMessage, null);
    }

    public Level getLevel() {
        return level;
    }

    public String getShortMessage() {
        return shortMessage;
    }

    public String getFullMessage() {
        return fullMessage;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public long getTimestamp() {
        return timestamp;
    }

    //--------------------------------------------------------------
    // ENUMS
    //--------------------------------------------------------------

    public enum Level {
        /**
         * Ordinals run from 0 for VERBOSE to 4 for ERROR.
         */
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }
}
