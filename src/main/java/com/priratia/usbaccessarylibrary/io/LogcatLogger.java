/*
 * Sends Logger output to Android logcat under the tag "MyLogger", at debug level for log and at
 * error level for error.
 */
package com.priratia.usbaccessarylibrary.io;

import android.util.Log;

import com.priratia.usbaccessarylibrary.transport.Logger;

public class LogcatLogger  extends Logger{
    @Override
    public void log(String message) {
        Log.d("MyLogger", message);
    }

    @Override
    public void error(String message) {
        // Runs the base Logger error handling before writing to logcat.
        super.error(message);
        Log.e("MyLogger", message);
    }
}
