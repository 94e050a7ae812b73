/*
 * Runs for as long as it is started or bound and listens for the minute time-tick broadcast. On
 * each tick it reloads every schedule from the database into a static cache, picks the reminders
 * due at the current minute, and hands that batch to dispatchReminders. dispatchReminders tries
 * the routes in a fixed order: TripSendManager when the connection check returns 102, then
 * notifications while the screen is locked, then the reminder dialog while the app is in the
 * foreground, and notifications otherwise. DialogActivity binds through ServiceBinder and
 * registers itself as the OnRemindListener, so batches that arrive while the dialog is open go to
 * it. At exactly 09:00:00 a tick also sends a version-check broadcast.
 */
package com.priratia.svwentrynaviapp.calendar;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.svwentrynaviapp.database.NaviDatabaseHelper;
import com.priratia.svwentrynaviapp.model.ReminderModel;
import com.priratia.svwentrynaviapp.fromhu.TripSendManager;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.DateUtil;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarService extends Service {
    /**
     * Local binder returned by onBind; a client in the same process casts it to reach this
     * instance.
     */
    private ServiceBinder binder = new ServiceBinder();
    private NotificationManager notificationManager;
    private String logTag = "Wanglb_CalendarService";
    /**
     * Time of the latest tick. checkReminders and dispatchReminders depend on the receiver setting
     * it first.
     */
    private Calendar now = null;

    /**
     * Batch due at the current minute, rebuilt on every check; showNotification indexes into it by
     * position.
     */
    List<ReminderModel> pendingReminders;
    /**
     * Static, so the last query result outlives this service instance; each tick replaces it with
     * a fresh query.
     */
    private static List<ReminderModel> cachedReminders = null;
    private NotificationCompat.Builder builder = null;

    /**
     * now is set before anything else because both the version check and checkReminders read it.
     * Reloading the schedules on every tick means edits made in the database are picked up within
     * a minute.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                now = Calendar.getInstance();
                sendVersionCheckBroadcast(context, now);
                cachedReminders = NaviDatabaseHelper.getInstance(context).queryAllSchedules();
                checkReminders();
            }
        }
    };

    /**
     * Compares each cached reminder with the current minute and collects matches into
     * pendingReminders. It dispatches only when the cache holds at least one reminder, even if
     * nothing matched.
     */
    public void checkReminders() {
        if (pendingReminders != null) {
            pendingReminders.clear();
            pendingReminders = null;
        }
        // A new list, not a cleared one, so a list already handed to the dialog or to an Intent is
        // not emptied.
        pendingReminders = new ArrayList<>();
        if (cachedReminders != null && cachedReminders.size() != 0) {
            for (int i = 0; i < cachedReminders.size(); i++) {
                int remindNum = cachedReminders.get(i).getRemindNum();
                // Actual alert time for this reminder, derived from its remindNum; it drives both
                // the repeat checks and the minute comparison.
                long time = CalendarUtils.getInstance().getRemindTime(remindNum, cachedReminders.get(i));
                boolean isConformRepeat = CalendarUtils.getInstance().isRepeatDue(this, cachedReminders, i,
                        cachedReminders.get(i).getRepeatNum(), time);
                boolean isConformStopRepeat = CalendarUtils.getInstance().isNotStopped(this, cachedReminders, i, time);
                Logger.logDebug(logTag, "isConformRepeat:" + isConformRepeat + ",isConformStopRepeat:"
                        + isConformStopRepeat + "真正的提醒时间" + DateUtil.formatMillis(time, "yyyy-MM-dd HH:mm"));
                // Taken when isRepeatDue is true and isNotStopped is false. Only hours and minutes
                // are compared, so a reminder at 08:30 matches at 08:30 on any day that passes the
                // repeat check.
                if (isConformRepeat && !isConformStopRepeat) {
                    String sNowTime = DateUtil.formatMillis(now.getTimeInMillis(), "HH:mm");
                    String sRemindTime = DateUtil.formatMillis(time, "HH:mm");
                    Logger.logDebug(logTag, "time compare:" + sNowTime + "-" + sRemindTime);
                    if (sNowTime.equals(sRemindTime)) {
                        pendingReminders.add(cachedReminders.get(i));
                    }
                } else if (cachedReminders.get(i).getRepeatNum() == 0) {
                    String sNowTime = DateUtil.formatMillis(now.getTimeInMillis(), "yyyy-MM-dd HH:mm");
                    String sRemindTime = DateUtil.formatMillis(time, "yyyy-MM-dd HH:mm");
                    Logger.logDebug(logTag, "now time:" + sNowTime + ",remind time：" + sRemindTime);
                    if (sNowTime.equals(sRemindTime)) {
                        pendingReminders.add(cachedReminders.get(i));
                    }
                }
            }
            dispatchReminders();
        } else {
            Logger.logDebug(logTag, "no data");
        }
    }

    /**
     * Lets a bound client in the same process get this service instance directly.
     */
    public class ServiceBinder extends Binder {
        CalendarService getService() {
            return CalendarService.this;
        }
    }

    public void setOnRemindListener(OnRemindListener remindListener) {
        this.remindListener = remindListener;
    }

    /**
     * Routes are tried in priority order and exactly one is taken per batch. An empty or null
     * batch does nothing.
     */
    public void dispatchReminders() {
        // 根据连接和屏幕状态，把提醒发给hu、通知栏或弹出框
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (pendingReminders != null && pendingReminders.size() != 0) {
            for (int i = 0; i < pendingReminders.size(); i++) {
                Logger.logDebug(logTag, "ALL NEED REMIND TIME:" + DateUtil.formatMillis(pendingReminders.get(i).getStarttime(), "yyyy-MM-dd HH:mm"));
            }
            if (ConnectManager.getInstantiation().isWlanConnected() == 102) {
                Logger.logDebug(logTag, "on hu");
                // Each due reminder is sent on its own through TripSendManager, using the binder
                // from ConnectManager.
                for (int i = 0; i < pendingReminders.size(); i++) {
                    TripSendManager.getInstance().sendSingleTrip(this,
                            ConnectManager.getInstantiation().getBinder(this), 1, pendingReminders.get(i));
                }

            } else if (km != null && km.inKeyguardRestrictedInputMode()) {
                Logger.logDebug(logTag, "lock screen");
                PowerManager pm = (PowerManager) this.getSystemService(this.POWER_SERVICE);
                if (pm != null) {
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on while the notifications are
                    // posted, and ON_AFTER_RELEASE keeps it lit for a while after the release
                    // below.
                    PowerManager.WakeLock screenWakeLock = pm.newWakeLock(
                            PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    | PowerManager.ON_AFTER_RELEASE, "SimpleTimer");
                    screenWakeLock.acquire();
                    for (int i = 0; i < pendingReminders.size(); i++) {
                        // The cast keeps only the low 32 bits of the creation time. That value
                        // becomes both the notification id and the request code.
                        showNotification((int) pendingReminders.get(i).getCreatTime(), i);
                    }
                    screenWakeLock.release();
                }
                Logger.logDebug(logTag, "lock");

            } else if (!CommonUtils2.isAppInBackground(this)) {
                // An open dialog gets the batch through the listener it registered on binding;
                // otherwise a new dialog is started with the batch.
                if (DialogActivity.isShowing) {
                    Logger.logDebug(logTag, "had show");
                    remindListener.onReminders(pendingReminders);
                } else {
                    Logger.logDebug(logTag, "no showing");
                    Intent intent = new Intent(this, DialogActivity.class);
                    // A service is not an Activity context, so starting an activity from it needs
                    // a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("CalendarList", (Serializable) pendingReminders);
                    // DialogActivity binds back to this service so later batches append to it.
                    intent.putExtra("origin", 20);
                    getApplication().startActivity(intent);
                }
            } else {
                Logger.logDebug(logTag, "background");
                for (int i = 0; i < pendingReminders.size(); i++) {
                    showNotification((int) pendingReminders.get(i).getCreatTime(), i);
                }
            }
        }
    }

    /**
     * id is the notification id and also the PendingIntent request code; position indexes
     * pendingReminders.
     */
    public void showNotification(int id, int position) {
        // Fetched here as well because a service that is only bound never runs onStartCommand.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_applogo);
        // A new builder for each notification, so no title, text or intent carries over from the
        // previous reminder.
        builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.upcar_state_pic).setLargeIcon(largeIcon)
                .setContentTitle(pendingReminders.get(position).getTitle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentText(
                        DateUtil.formatMillis(pendingReminders.get(position).getStarttime(), "yyyy-MM-dd HH:mm"));

        builder.setTicker(pendingReminders.get(position).getNote());
        builder.setAutoCancel(true);
        Logger.logDebug("Notification:1", position + "," + pendingReminders.get(position).getCreatTime() + "");
        Intent intent_schedule = new Intent(this, CalendarDetailActivity.class);
        intent_schedule.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent_schedule.putExtra("CreateTime", pendingReminders.get(position).getCreatTime());
        // PendingIntents that differ only in extras are treated as the same, so the request code
        // keeps each reminder's CreateTime apart; FLAG_UPDATE_CURRENT refreshes the extras when
        // a code is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent_schedule,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The same PendingIntent serves as the tap action and as the full-screen intent, which
        // opens the detail screen directly where the system allows it.
        builder.setContentIntent(pendingIntent).setFullScreenIntent(pendingIntent, true);

        Logger.logDebug("Notification:2", position + "," + pendingReminders.get(position).getCreatTime() + "");
        Notification note = builder.build();
        // Posting again with an id that is already shown replaces that notification rather than
        // adding a second one.
        notificationManager.notify(id, note);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the whole life of the service and removed in onDestroy.
        registerTimeReceiver();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // START_STICKY asks the system to recreate the service after it is killed, and a recreated
        // service registers the tick receiver again in onCreate.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterTimeReceiver();
    }

    /**
     * 注册时间广播
     */
    private void registerTimeReceiver() {
        IntentFilter timeTickFilter = new IntentFilter();

        timeTickFilter.addAction(Intent.ACTION_TIME_TICK);
        // ACTION_TIME_TICK reaches only receivers registered at runtime, which is why registration
        // happens here rather than in the manifest.
        this.registerReceiver(timeTickReceiver, timeTickFilter);
    }

    /**
     * 反注册时间广播
     */
    private void unregisterTimeReceiver() {
        if (timeTickReceiver != null) {
            this.unregisterReceiver(timeTickReceiver);
        }
    }

    /**
     * 每天定时，给自己发送广播用于检测新版本
     *
     * @param context
     */
    private void sendVersionCheckBroadcast(Context context, Calendar calendar) {
        // Fires only when the tick is handled while the clock still reads 09:00:00, so at most
        // once per day.
        if (9 == calendar.get(Calendar.HOUR_OF_DAY)) {
            if (0 == calendar.get(Calendar.MINUTE)) {
                if (0 == calendar.get(Calendar.SECOND)) {
                    Intent intent = new Intent("action.com.priratia.svwentrynaviapp.about.update.check_new_version");
                    context.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Set by a bound DialogActivity and read when a batch arrives while the dialog is showing.
     */
    public OnRemindListener remindListener;

    /**
     * Callback that receives each batch of due reminders while the dialog is open.
     */
    interface OnRemindListener {
        public void onReminders(List<ReminderModel> pendingReminders);
    }
}
