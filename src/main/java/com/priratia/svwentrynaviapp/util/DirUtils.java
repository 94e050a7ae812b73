/*
 * Makes sure a directory path exists before files are written into it.
 */
package com.priratia.svwentrynaviapp.util;

import com.priratia.svwentrynaviapp.log.Logger;

import java.io.File;

/**
 * 目录工具
 */
public class DirUtils {

    /**
     * Creates the directory and any missing parents. Returns it, or null when it cannot be made.
     */
    public static File createDirectory(String path) {
        File dir = new File(path);
        // An existing path returns at once without calling mkdirs; callers must handle the null
        // result.
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.logError("DirUtils", "create dir failed: " + path);
            return null;
        }
        return dir;
    }
}
