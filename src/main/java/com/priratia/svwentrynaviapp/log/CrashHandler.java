/*
 * Installs a process-wide uncaught exception handler that shows a toast, gathers package and Build
 * details, writes them with the stack trace to a timestamped file, and then kills the process.
 * init must run first, because it sets the crash directory and the context and saves the previous
 * default handler. uncaughtException hands the throwable to that previous handler only when
 * handleException returns false, which happens only for a null throwable. Every non-null throwable
 * ends with this process being killed.
 */
package com.priratia.svwentrynaviapp.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.priratia.svwentrynaviapp.util.DirUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The single instance is created eagerly when the class loads, and the constructor is private.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static CrashHandler getInstance(){
        return instance;
    }
    private CrashHandler(){}

    private static CrashHandler instance = new CrashHandler();

    private Context context;

    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Reused across calls, so a later collectDeviceInfo overwrites entries under the same keys
     * instead of adding new ones.
     */
    private Map<String, String> deviceInfo = new HashMap<String ,String>();

    /**
     * Names resolve to the second, so two crashes in the same second share a file name, and the
     * later write replaces the earlier file.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private String crashDir;

    public void init(Context context, String deviceName){
        Logger.logError("CrashHandler", "crash init");
        // The crash directory is the external storage root plus deviceName plus "/"; saveCrashInfo
        // writes into its "Crash/" subdirectory.
        crashDir = Environment.getExternalStorageDirectory().getPath() + "/"+ deviceName +"/";
        DirUtils.createDirectory(crashDir);

        this.context = context;
        // The previous handler is captured before this one replaces it, so that uncaughtException
        // can still delegate to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if(!handleException(ex) && defaultHandler != null){
            defaultHandler.uncaughtException(thread , ex);
        }else {
            try {
                // The 3000 ms pause gives the toast thread time to show before the process is
                // killed.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Logger.logError("CrashHandler", "error : " + e);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private boolean handleException(Throwable ex){
        boolean res = true;
        if(ex == null){
            res = false;
        }else {
            // A toast needs a Looper, so a fresh thread prepares one and loops; that loop does not
            // return, and the process kill ends the thread.
            new Thread(){
                @Override
                public void run(){
                    Looper.prepare();
                    Toast.makeText(context,"程序异常",Toast.LENGTH_LONG).show();
                    Looper.loop();
                }
            }.start();

            // Device info is gathered before saving so that the file starts with it.
            collectDeviceInfo(context);

            saveCrashInfo(ex);
        }

        return res;
    }

    public void collectDeviceInfo(Context context){
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null){
                // A null versionName is stored as the text "null".
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.logDebug("CrashHandler", "an error occured when collect package info " + e);
        }
        // Reads every declared Build field with a null receiver; a field that throws, such as one
        // whose value is null, is logged and skipped while the loop goes on.
        Field[] fields = Build.class.getDeclaredFields();
        for(Field field: fields){
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
                Logger.logDebug("CrashHandler", field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Logger.logDebug("CrashHandler", "an error occured when collect crash info " + e);
            }
        }
    }

    private String saveCrashInfo(Throwable ex){
        StringBuffer sb = new StringBuffer();
        // Entries come out in HashMap order, which is unspecified, one "key=value" pair per line.
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        // After the main trace, each cause's own trace is appended in turn, following getCause
        // until it returns null.
        Throwable cause = ex.getCause();
        while(cause != null){
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);

        String fileName = null;
        try {
            String time = this.dateFormat.format(new Date());
            fileName = "crash-" + time +".txt";
            // Nothing is written when crashDir is empty, and the Crash subdirectory is created
            // only when it is missing.
            if(!"".equals(crashDir)){
                String path = this.crashDir +"Crash/";
                File dir = new File(path);
                if (!dir.exists()){
                    dir.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(path+fileName);
                fos.write(sb.toString().getBytes());
                fos.close();
            }
        }catch (Exception e){
            // Any failure while writing leads to a null return; on success only the file name is
            // returned, not the full path.
            Logger.logError("CrashHandler", "an error occured while writing file... " + e);
            fileName = null;
        }
        return fileName;
    }
}
