/*
 * Builds directory paths under the external storage root once, when the class is first loaded.
 * Each path ends with a separator, so file names can be appended directly; for example,
 * crashDirectory ends in "FVMEntryNavi/Crash/".
 */
package com.priratia.svwentrynaviapp.util;

import android.os.Environment;

import java.io.File;

public class StoragePaths {

    /**
     * the app's directory
     */
    public static String appDirectory = Environment.getExternalStorageDirectory().getPath() + "/svwentrynaviapp/";

    public static final String fvmEntryDirectory = Environment.getExternalStorageDirectory().getPath()+ File.separator+"FVMEntryNavi"+File.separator;

    public static final String allDirectory = Environment.getExternalStorageDirectory().getPath() + File.separator + "FVMEntryNavi"+File.separator+"All" + File.separator;
    public static final String crashDirectory = Environment.getExternalStorageDirectory().getPath() + File.separator + "FVMEntryNavi"+File.separator+"Crash" + File.separator;
}
