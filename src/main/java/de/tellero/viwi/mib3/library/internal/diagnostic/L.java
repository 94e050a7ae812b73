package de.tellero.viwi.mib3.library.internal.diagnostic;

import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.api.diagnostic.LogMessage;

/**
 * Static logging helpers. Each level has a throwable-only, a format-only and a combined form, and
 * all of them go through log().
 */
public class L {

    /**
     * When false, only ERROR messages are passed on. All other levels are dropped before any work
     * is done.
     */
    public static boolean DEBUG_MODE = true;

    public static void v(Throwable throwable) {
        log(LogMessage.Level.VERBOSE, throwable, null);
    }

    public static void v(String format, Object... args) {
        log(LogMessage.Level.VERBOSE, null, format, args);
    }

    public static void v(Throwable throwable, String format, Object... args) {
        log(LogMessage.Level.VERBOSE, throwable, format, args);
    }

    public static void d(Throwable throwable) {
        log(LogMessage.Level.DEBUG, throwable, null);
    }

    public static void d(String format, Object... args) {
        log(LogMessage.Level.DEBUG, null, format, args);
    }

    public static void d(Throwable throwable, String format, Object... args) {
        log(LogMessage.Level.DEBUG, throwable, format, args);
    }

    public static void i(Throwable throwable) {
        log(LogMessage.Level.INFO, throwable, null);
    }

    public static void i(String format, Object... args) {
        log(LogMessage.Level.INFO, null, format, args);
    }

    public static void i(Throwable throwable, String format, Object... args) {
        log(LogMessage.Level.INFO, throwable, format, args);
    }

    public static void w(Throwable throwable) {
        log(LogMessage.Level.WARN, throwable, null);
    }

    public static void w(String format, Object... args) {
        log(LogMessage.Level.WARN, null, format, args);
    }

    public static void w(Throwable throwable, String format, Object... args) {
        log(LogMessage.Level.WARN, throwable, format, args);
    }

    public static void e(Throwable throwable) {
        log(LogMessage.Level.ERROR, throwable, null);
    }

    public static void e(String format, Object... args) {
        log(LogMessage.Level.ERROR, null, format, args);
    }

    public static void e(Throwable throwable, String format, Object... args) {
        log(LogMessage.Level.ERROR, throwable, format, args);
    }

    private static void log(LogMessage.Level level, Throwable throwable, String format, Object... args) {
        // log error always, and ignore other log levels if debug mode is not active
        if (level == LogMessage.Level.ERROR || DEBUG_MODE) {
            // The caller sits two frames after log(), which assumes the call came through exactly one
            // of the public wrappers above. Routing log() through any further helper would report
            // that helper as the caller. How many VM frames come before log() differs between ART
            // and a desktop JVM, so log() is looked up rather than counted.
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int logFrame = 0;
            while (!L.class.getName().equals(stack[logFrame].getClassName())) {
                logFrame++;
            }
            StackTraceElement caller = stack[logFrame + 2];
            String fullClassName = caller.getClassName();
            // For example, "de.tellero.viwi.mib3.library.internal.credentials.CredentialsProvider"
            // becomes "CredentialsProvider", giving a prefix like
            // "CredentialsProvider:154/loadCredentials(): ". A name with no dot is kept whole,
            // since lastIndexOf returns -1.
            String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
            int lineNumber = caller.getLineNumber();
            String methodName = caller.getMethodName();

            StringBuilder prefixBuilder = new StringBuilder();
            prefixBuilder.append(className)
                    .append(":")
                    .append(lineNumber)
                    .append("/")
                    .append(methodName)
                    .append("(): ");

            String message = "";
            // The throwable-only overloads pass a null format, so the message stays empty and only
            // the prefix is logged.
            if (format != null) {
                if (args != null) {
                    try {
                        // A format that does not match its arguments is logged as raw text rather
                        // than losing the message.
                        message = String.format(format, args);
                    } catch (Throwable ignored) {
                        // fall back to the unformatted text
                        message = format;
                    }
                } else {
                    message = format;
                }
                prefixBuilder.append(message);
            }

            // create log message
            LogMessage logMessage = new LogMessage(level, message, prefixBuilder.toString(), throwable);

            ((InternalDiagnosticFacility) ClientLibrary.getInstance().getDiagnosticFacility()).log(logMessage);
        }
    }

}
