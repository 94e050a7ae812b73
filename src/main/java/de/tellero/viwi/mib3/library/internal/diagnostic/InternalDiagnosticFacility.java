/*
 * Routes the library's log messages either to registered DiagnosticListeners or, when none are
 * registered, to Android's Log under one fixed tag. It also holds four proxy debugging flags set
 * through DiagnosticFacility. L builds each LogMessage and passes it to log(). The listener list
 * is guarded by a read-write lock, so several threads can deliver messages at once while adding or
 * removing a listener waits for them.
 */
package de.tellero.viwi.mib3.library.internal.diagnostic;

import android.util.Log;

import de.tellero.viwi.mib3.library.api.diagnostic.DiagnosticFacility;
import de.tellero.viwi.mib3.library.api.diagnostic.DiagnosticListener;
import de.tellero.viwi.mib3.library.api.diagnostic.LogMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class InternalDiagnosticFacility implements DiagnosticFacility {

    private static final String TAG = "MIB3-Client-Library";

    /**
     * Duplicates are allowed: a listener added twice receives each message twice, and one remove
     * call takes away only one of those entries.
     */
    private final List<DiagnosticListener> diagnosticListeners = new ArrayList<>();
    private final ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();

    /**
     * Each flag defaults to false and is only stored and returned here; nothing in this class
     * reads it.
     */
    private boolean dumpProxyMessages;
    private boolean dumpProxyHeartbeatMessages;
    private boolean disableProxyHeartbeatVerification;
    private boolean disableProxyHeartbeatSending;

    @Override
    public void addDiagnosticListener(DiagnosticListener listener) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        try {
            diagnosticListeners.add(listener);
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void removeDiagnosticListener(DiagnosticListener listener) {
        ReentrantReadWriteLock.WriteLock writeLock = reentrantReadWriteLock.writeLock();
        writeLock.lock();
        try {
            diagnosticListeners.remove(listener);
        } finally {
            writeLock.unlock();
        }
    }

    public boolean isDumpProxyMessages() {
        return dumpProxyMessages;
    }

    @Override
    public void setDumpProxyMessages(boolean dumpProxyMessages) {
        this.dumpProxyMessages = dumpProxyMessages;
    }

    public boolean isDumpProxyHeartbeatMessages() {
        return dumpProxyHeartbeatMessages;
    }

    @Override
    public void setDumpProxyHeartbeatMessages(boolean dumpProxyHeartbeatMessages) {
        this.dumpProxyHeartbeatMessages = dumpProxyHeartbeatMessages;
    }

    public boolean isDisableProxyHeartbeatVerification() {
        return disableProxyHeartbeatVerification;
    }

    public boolean isDisableProxyHeartbeatSending() {
        return disableProxyHeartbeatSending;
    }

    @Override
    public void setDisableProxyHeartbeatVerification(boolean disableProxyHeartbeatVerification) {
        this.disableProxyHeartbeatVerification = disableProxyHeartbeatVerification;
    }

    @Override
    public void setDisableProxyHeartbeatSending(boolean disableProxyHeartbeatSending) {
        this.disableProxyHeartbeatSending = disableProxyHeartbeatSending;
    }

    /**
     * Package-private entry point used by L. A listener must not call addDiagnosticListener or
     * removeDiagnosticListener from inside its log callback: that thread holds the read lock, and
     * ReentrantReadWriteLock cannot upgrade it to the write lock, so the call would block.
     */
    void log(LogMessage logMessage) {
        // This check chooses the path: with at least one listener registered, Android Log is not
        // written at all.
        if (!diagnosticListeners.isEmpty()) {
            ReentrantReadWriteLock.ReadLock readLock = reentrantReadWriteLock.readLock();
            readLock.lock();
            try {
                for (DiagnosticListener listener : diagnosticListeners) {
                    listener.log(logMessage);
                }
            } finally {
                readLock.unlock();
            }
        } else {
            // When a throwable is present, the Log overload taking it is used so its stack trace
            // is printed as well.
            Throwable t = logMessage.getThrowable();
            String msg = logMessage.getFullMessage();
            // Each of the five levels maps to the Log method of the same name; a level not matched
            // here prints nothing.
            switch (logMessage.getLevel()) {
                case VERBOSE:
                    if (t != null) {
                        Log.v(TAG, msg, t);
                    } else {
                        Log.v(TAG, msg);
                    }
                    break;
                case DEBUG:
                    if (t != null) {
                        Log.d(TAG, msg, t);
                    } else {
                        Log.d(TAG, msg);
                    }
                    break;
                case INFO:
                    if (t != null) {
                        Log.i(TAG, msg, t);
                    } else {
                        Log.i(TAG, msg);
                    }
                    break;
                case WARN:
                    if (t != null) {
                        Log.w(TAG, msg, t);
                    } else {
                        Log.w(TAG, msg);
                    }
                    break;
                case ERROR:
                    if (t != null) {
                        Log.e(TAG, msg, t);
                    } else {
                        Log.e(TAG, msg);
                    }
                    break;
            }
        }
    }
}
