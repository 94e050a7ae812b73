/*
 * Unbound background service that starts, when created, a thread which never leaves its loop.
 * Every two seconds the thread checks whether CalendarService and DownloadService are among the
 * running services and starts whichever one is missing. isServiceRunning matches exact class names
 * against the running-service list from ActivityManager. Nothing in this class stops the thread,
 * so it runs as long as the process does.
 */
package com.priratia.svwentrynaviapp.calendar.alwayshave;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.priratia.svwentrynaviapp.about.update.DownloadService;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.calendar.CalendarService;

import java.util.List;

public class ServiceDT extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // 每两秒钟判断一次，服务是否正在运行，若没有则启动此服务
                        Thread.sleep(2000);
                        // CalendarService is looked up by a literal class name, so this string
                        // must equal that class's fully qualified name for a match.
                        if (!isServiceRunning("com.priratia.svwentrynaviapp.calendar.CalendarService")) {
                            Logger.logDebug("Service1Demo", "not open");
                            Intent intent2 = new Intent(ServiceDT.this, CalendarService.class);
                            startService(intent2);
                        } else {
                            Logger.logDebug("Service1Demo", "open");
                        }
                        if (!isServiceRunning(DownloadService.class.getName())) {
                            Logger.logDebug("DownloadService", "not open");
                            Intent downloadServiceIntent = new Intent(ServiceDT.this, DownloadService.class);
                            startService(downloadServiceIntent);
                        } else {
                            Logger.logDebug("DownloadService", "open");
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only printed and the loop carries on, so interrupting
                        // the thread does not end it.
                        e.printStackTrace();
                    }
                    Logger.logDebug("Service1Demo", "serviceDT");

                }
            }
        }).start();
    }

    /**
     * Returns true at the first running service whose component class name equals clsname exactly.
     * Returns false if the manager is unavailable, the list is empty or no entry matches.
     */
    public boolean isServiceRunning(String clsname) {
        ActivityManager myManager = (ActivityManager) ServiceDT.this
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (myManager != null) {
            List<ActivityManager.RunningServiceInfo> runningService = myManager
                    .getRunningServices(100);
            if (runningService.size() > 0) {
                for (int i = 0; i < runningService.size(); i++) {
                    if (runningService.get(i).service.getClassName().toString()
                            .equals(clsname)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
