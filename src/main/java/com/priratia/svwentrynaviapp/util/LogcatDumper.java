/*
 * A background thread first clears the logcat buffer, then reads new logcat output line by line.
 * It appends each line containing the filter text to the file opened in the constructor. The
 * static running flag, shared by every instance, is the only way to stop the loop. On exit the
 * thread destroys the logcat process and closes both the reader and the file.
 */
package com.priratia.svwentrynaviapp.util;

import com.priratia.svwentrynaviapp.log.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatDumper extends Thread {
    /**
     * Shared by every instance; setting it to false stops all dumpers. The check runs only after
     * readLine returns, so a quiet log can keep the thread blocked.
     */
    public static boolean running = true;

    private Process process;
    private BufferedReader reader = null;
    private FileOutputStream output = null;
    private String logTag = "LogDumper";
    private String filter;

    public LogcatDumper(String filterPacageName,
                        String path) {
        filter = filterPacageName;
        try {
            Logger.logError(logTag, path);
            // Opens in append mode, so earlier content is kept. If opening fails, output stays
            // null and the thread reads lines but writes none.
            output = new FileOutputStream(path, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void run() {
        try {
            // Clears the existing buffer first, so only entries logged after the dump starts are
            // captured.
            process = Runtime.getRuntime().exec("logcat -c");
            process = Runtime.getRuntime().exec(
                    "logcat");
            reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()), 1024);
            String line = null;
            while (running && (line = reader.readLine()) != null) {
                if (!running) {
                    break;
                }
                if (line.length() == 0) {
                    continue;
                }
                // Plain substring match anywhere in the line.
                if (output != null && line.contains(filter)) {
                    output.write((line + "\n").getBytes());
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on normal end and after an IOException alike.
            if (process != null) {
                process.destroy();
                process = null;
            }
            if (reader != null) {
                try {
                    reader.close();
                    reader = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                output = null;
            }
        }
    }
}
