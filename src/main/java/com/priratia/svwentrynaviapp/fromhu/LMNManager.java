/*
 * Receives last-mile route messages over the connection in state 102, parses an auto position and
 * a car position out of each one, saves them through the preference store, and shows them either
 * as a dialog activity or as a background notification. A single shared instance keeps the latest
 * cached positions, the mode taken from the message label (type) and the display kind (showType).
 * start must run before any message arrives because it creates the store that receiveData and
 * handleType write to. Raw text flows from log to receiveData to handleType, and showDialog
 * replays handleType with the disconnected flag so cached positions are saved, shown and cleared
 * after the link drops.
 */
package com.priratia.svwentrynaviapp.fromhu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.priratia.fvwentrynaviapp.R;
import com.priratia.message.RouteSegment;
import com.priratia.svwentrynaviapp.about.update.MyApp;
import com.priratia.svwentrynaviapp.base.MainActivity;
import com.priratia.svwentrynaviapp.base.ViwiService;
import com.priratia.svwentrynaviapp.lastmile.LastMileActivity;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.util.CommonUtils2;
import com.priratia.svwentrynaviapp.util.PreferenceStore;
import com.priratia.usbaccessarylibrary.io.TransportCallback;
import com.priratia.vwentrynaviapp.core.connect.ConnectViwiMananger;
import com.priratia.vwentrynaviapp.core.udpconncet.JsonMake;

/**
 * Registered as the transport callback for state 102, so every raw message for that state reaches
 * log.
 */
public class LMNManager implements TransportCallback {

    private String TAG = "LMNManager";

    private PreferenceStore store;
    private AutoInformation autoPosition;
    private CarInformation carPosition;

    private Context context;
    /**
     * Holds the label of the last parsed message as an int: -1 before any message and after
     * cleanData, and 0 to 3 for the cases handleType switches on.
     */
    private int type = -1;  //lastmile model
    /**
     * showAuto sets this to 1, while showCar, showDouble, cleanData and the disconnected and
     * arrival branches of handleType set it to 2; the dialog extras 3 and 4 are passed only in
     * intents and never stored here.
     */
    private int showType = 2;  //show type; default 2  1:auto position shown  2:car position shown

    /**
     * Used as the PendingIntent request code and incremented after each posted notification, so
     * every notification's pending intent gets its own request code.
     */
    private int notificationId = 0;

    private static LMNManager instance = null;
    private LastmileListener lastmileListener;



    private boolean dialogShowing;

    /**
     * Lazily creates the single instance on the first call, and every member reaches the shared
     * cache through it, so instance fields and getInstance() fields are the same storage.
     */
    public static LMNManager getInstance() {
        if (instance == null) {
            instance = new LMNManager();
        }
        return instance;
    }

    /**
     * The display paths call this listener to tell an open LastMileActivity that showType changed
     * when they post a notification instead of starting the dialog.
     */
    public void setLastmileListener(LastmileListener lastmileListener) {
        Logger.logError(TAG, "setLastmileListener");
        this.lastmileListener = lastmileListener;
    }

    public LastmileListener getLastmileListener() {
        return lastmileListener;
    }

    private LMNManager() {
    }

    /**
     * Registers this object for state 102 before requesting data, so the reply already has a
     * receiver. The store is created only on the first call and kept afterwards. With a null
     * binder, nothing is requested and only the registration happens.
     */
    public void start(Context context, ViwiService.LocalBinder binder){
        ConnectViwiMananger.getInstantiation().addWebsocketResonse(102,this);
        if (store==null) {
            store = new PreferenceStore(context);
        }
            Logger.logError(TAG, "getLMN开始执行");
            if(binder!=null) {
                binder.sendLastMile(context);
            }
    }


    @Override
    public void log(String info) {
        Logger.logError("HttpViwiResponse返回的数据：",info);
        if (ConnectViwiMananger.ConnectSate == 102){
            if (!CommonUtils2.isNullOrEmpty(info)){
                if ("subscribe".equals(info)){//订阅返回
                    Logger.logError(TAG,"订阅");
                    LMNManager.getInstance().cleanData();
                }else {
                    LMNManager.getInstance().receiveData(JsonMake.jsonReserveLast(info));
                }
            }
        }else{
            Logger.logError(TAG,"已断开连接 不接收lastmile消息");
        }
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onReset() {

    }

    /**
     * True while a dialog activity is open. The show methods then finish that dialog through
     * LMNDialogActivity.instance before they start a new one.
     */
    public boolean isDialogShowing() {
        return dialogShowing;
    }

    public void setDialogShowing(boolean dialogShowing) {
        this.dialogShowing = dialogShowing;
    }

    /**
     * Reads the application context from MyApp on every call and also stores it in the field.
     * Callers skip displaying anything when this returns null.
     */
    public Context getContext() {
        context = MyApp.getAppContext();
        if (context != null){
            Logger.logError(TAG, "getContext "+context.toString());
            return context;
        }
        return null;
    }

    /**
     * Returns the mode, not showType, even though the log line prints showType.
     */
    public int getType(){
        Logger.logError(TAG,"getType "+showType);
        return type;
    }

    public int getShowType() {
        Logger.logError(TAG,"getShowType "+showType);
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
        Logger.logError(TAG,"setShowType "+showType);
    }

    /**
     * Restores the state the instance starts with: no cached positions, mode -1 and showType 2.
     */
    public void cleanData(){
        Logger.logError(TAG,"cleanData");
        LMNManager.getInstance().autoPosition = null;
        LMNManager.getInstance().carPosition = null;
        LMNManager.getInstance().type = -1;
        LMNManager.getInstance().showType = 2;
    }

    /**
     * The label is turned into the mode with Integer.valueOf, so a label that is not numeric
     * throws NumberFormatException back into log. handleType returns true only for modes 0 and 1
     * while connected, and only then are both positions parsed here. Modes 2 and 3 do their own
     * saving inside handleType.
     */
    public void receiveData(RouteSegment message) {
        if (message == null) {
            Logger.logError(TAG, "receiveData 过滤订阅消息 over");
        }else{
            LMNManager.getInstance().type = Integer.valueOf(message.getLabel());
            if (handleType(LMNManager.getInstance().type, false,message)) {
                Logger.logError(TAG, "receiveData 开始解析数据");
                String auto1 = message.getDetail().getAutoPosition().getPoi().getName();
                String addr1 = message.getDetail().getAutoPosition().getPoi().getAddress();
                // The location string is split as "lat,lng". For example, "39.9,116.3" gives lat1
                // "39.9" and lng1 "116.3", while a string with no comma throws
                // ArrayIndexOutOfBoundsException at index 1.
                String lat1 = message.getDetail().getAutoPosition().getPoi().getLocation().split(",")[0];
                String lng1 = message.getDetail().getAutoPosition().getPoi().getLocation().split(",")[1];
                // This check only decides whether to log. The object below is built either way,
                // and Double.valueOf throws NumberFormatException on an empty or non-numeric
                // coordinate.
                if (!CommonUtils2.isNullOrEmpty(auto1) && !CommonUtils2.isNullOrEmpty(addr1) &&
                        !CommonUtils2.isNullOrEmpty(lat1) && !CommonUtils2.isNullOrEmpty(lng1)) {
                    Logger.logError(TAG, "saveData1 auto1:" + auto1 + " " + addr1 + " " + lat1 + " " + lng1);
                }
                // The timestamp is taken when the message is parsed, not when the position was
                // recorded.
                AutoInformation auto = new AutoInformation(auto1, addr1, Double.valueOf(lat1), Double.valueOf(lng1), System.currentTimeMillis());
                // The car half is parsed the same way as the auto half, split on the comma of its
                // own location string.
                String car1 = message.getDetail().getCarPosition().getPoi().getName();
                String addrcar1 = message.getDetail().getCarPosition().getPoi().getAddress();
                String latcar1 = message.getDetail().getCarPosition().getPoi().getLocation().split(",")[0];
                String lngcar1 = message.getDetail().getCarPosition().getPoi().getLocation().split(",")[1];
                if (!CommonUtils2.isNullOrEmpty(car1) && !CommonUtils2.isNullOrEmpty(addrcar1) &&
                        !CommonUtils2.isNullOrEmpty(latcar1) && !CommonUtils2.isNullOrEmpty(lngcar1)) {
                    Logger.logError(TAG, "saveData1 car1:" + car1 + " " + addrcar1 + " " + latcar1 + " " + lngcar1);
                }
                CarInformation car = new CarInformation(car1, addrcar1, Double.valueOf(latcar1), Double.valueOf(lngcar1), System.currentTimeMillis());

                // Exact double comparison with the cached auto position. For example, a cached
                // 39.9,116.3 against a new 39.9,116.3 counts as the same place, so no dialog is
                // shown, and only in mode 0 is the car position saved.
                if (LMNManager.getInstance().autoPosition != null) {
                    if (auto.getAutoLatitude() == LMNManager.getInstance().autoPosition.getAutoLatitude() && auto.getAutoLongitude() == LMNManager.getInstance().autoPosition.getAutoLongitude()) {
                        Logger.logError(TAG, "saveData2 经纬度相同 为同一个地点 不需要弹窗");
                        if (LMNManager.getInstance().type == 0) {
                            Logger.logError(TAG, "saveData2.1 经纬度相同 手动时保存当前车辆位置数据");
                            if (car != null) {
                                store.saveCarLoc(car);
                                Logger.logError(TAG, "saveData2.2 经纬度相同 手动时保存当前车辆位置数据 over");
                            }
                        }
                    } else {
                        // The auto position changed. Only mode 0 saves both positions and shows
                        // the auto dialog, while mode 1 just caches them for a later disconnect.
                        if (LMNManager.getInstance().type == 0) {
                            Logger.logError(TAG, "saveData3 motoType:"+LMNManager.getInstance().type);
                            store.saveAuto(auto);
                            if (car != null) {
                                store.saveCarLoc(car);
                                Logger.logError(TAG, "saveData3.1 motoType 手动时保存当前车辆位置数据 over");
                            }
                            Context context = getContext();
                            if (context!=null) {
                                showAuto(context, auto);
                            }else {
                                Logger.logError(TAG, "saveData3.2 motoType 获取context为空 不做显示");
                            }
                        }
                    }
                } else {
                    // No cached auto position yet, after the first message or after a reset. This
                    // is handled like a changed location, so mode 0 saves both positions and shows
                    // the dialog.
                    if (LMNManager.getInstance().type == 0) {
                        Logger.logError(TAG, "saveData4 motoType:"+LMNManager.getInstance().type);
                        store.saveAuto(auto);
                        if (car != null) {
                            store.saveCarLoc(car);
                            Logger.logError(TAG, "saveData4.1 motoType 手动时保存当前车辆位置数据 over");
                        }
                        Context context = getContext();
                        if (context != null) {
                            showAuto(context, auto);
                        }else {
                            Logger.logError(TAG, "saveData4.2 motoType 获取context为空 不做显示");
                        }
                    }
                }
                // The cache is replaced in both modes, so the next message is compared against
                // this position and showDialog has data to show after a disconnect.
                LMNManager.getInstance().autoPosition = auto;
                LMNManager.getInstance().carPosition = car;
            }
        }
    }

    /**
     * Passes the disconnected flag and no message. Modes 0 and 1 then save, show and clear the
     * cached positions, and modes 2 and 3 only log. The context argument is not used, because
     * handleType fetches its own.
     */
    public void showDialog( Context context) {
        Logger.logError(TAG, "showDialog: "+LMNManager.getInstance().type);
        handleType(LMNManager.getInstance().type,true,null);
    }

    /**
     * Returns true only for modes 0 and 1 with disconnectornot false, which tells receiveData to
     * parse the message. Mode -1 clears the cache, and any other value returns false without side
     * effects.
     */
    private boolean handleType(int type, boolean disconnectornot,RouteSegment message) {
        boolean finalnavi = false;//最终是否在导航 true 在导航 false 不在导航
        Logger.logError(TAG, "typeSort " + type +" "+ disconnectornot);
        switch (type) {
            case -1://取消
                LMNManager.getInstance().autoPosition = null;
                LMNManager.getInstance().carPosition = null;
                Logger.logError(TAG, "cancle~");
                break;
            // Mode 1 while disconnected saves both cached positions, shows them together, clears
            // them and resets showType to 2. While connected, it only reports that a route is
            // still active.
            case 1://lastmile 自动
                if (disconnectornot) {//已断开连接
                    store.saveAuto(LMNManager.getInstance().autoPosition);
                    store.saveCarLoc(LMNManager.getInstance().carPosition);
                    Context context = LMNManager.getInstance().getContext();
                    if (context != null) {
                        showDouble(context);
                    }else{
                        Logger.logError(TAG, "断开连接 showDouble 获取context为空 不做显示");
                    }
                    Logger.logError(TAG, "showDouble 清除缓存数据");
                    LMNManager.getInstance().carPosition = null;
                    LMNManager.getInstance().autoPosition = null;
                    LMNManager.getInstance().showType = 2;
                    Logger.logError(TAG, "自动模式 断开连接 false");
                } else {//连接中
                    finalnavi = true;
                    Logger.logError(TAG, "自动模式 连接中 true");
                }
                break;
            // Mode 0 while disconnected saves the cache and shows only the car position, with the
            // disconnected flag passed on to showCar.
            case 0://手动
                if (disconnectornot) {//已断开连接
                    store.saveAuto(LMNManager.getInstance().autoPosition);
                    store.saveCarLoc(LMNManager.getInstance().carPosition);
                    Context context = LMNManager.getInstance().getContext();
                    if (context != null) {
                        showCar(context,true, LMNManager.getInstance().carPosition);
                    }else{
                        Logger.logError(TAG, "断开连接 showCar 获取context为空 不做显示");
                    }
                    Logger.logError(TAG, "showCar 清除缓存数据");
                    LMNManager.getInstance().carPosition = null;
                    LMNManager.getInstance().autoPosition = null;
                    Logger.logError(TAG, "手动模式 断开连接 false");
                    LMNManager.getInstance().showType = 2;
                } else {//连接中
                    Logger.logError(TAG, "手动模式 连接中 true");
                    finalnavi = true;
                }
                break;
            // Stop-navigation while connected takes the car position from the message and keeps
            // the auto position cached by earlier messages. It saves both, shows the car with the
            // extra showType 4 and clears the cache. When disconnected, it only logs.
            case 2://导航停止
                if (!disconnectornot) {
                    if (message!=null) {
                        // This writes the same field as LMNManager.getInstance().carPosition,
                        // because this object is the single instance.
                        carPosition = parseCarPosition(message);
                    }
                    store.saveAuto(LMNManager.getInstance().autoPosition);
                    store.saveCarLoc(LMNManager.getInstance().carPosition);
                    Context context = LMNManager.getInstance().getContext();
                    if (context != null) {
                        showCar(context,false, LMNManager.getInstance().carPosition);
                    }else{
                        Logger.logError(TAG, "停止导航 showCar 获取context为空 不做显示");
                    }
                    Logger.logError(TAG, "showCar 清除缓存数据 false");
                    LMNManager.getInstance().carPosition = null;
                    LMNManager.getInstance().autoPosition = null;
                } else {
                    Logger.logError(TAG, "停止导航 断开连接 false");
                }
                break;
            // Arrival saves the positions but shows nothing, then resets showType and the cache.
            case 3://抵达目的地
                if (!disconnectornot) {
                    Logger.logError(TAG, "arrive 保存数据");
                    if (message!=null) {
                        carPosition = parseCarPosition(message);
                    }
                    store.saveAuto(LMNManager.getInstance().autoPosition);
                    store.saveCarLoc(LMNManager.getInstance().carPosition);
                    LMNManager.getInstance().showType = 2;
                    Logger.logError(TAG, "arrive 清除缓存数据");
                    LMNManager.getInstance().autoPosition = null;
                    LMNManager.getInstance().carPosition = null;
                    Logger.logError(TAG, "到达目的地 连接中 false");
                } else {
                    Logger.logError(TAG, "到达目的地 断开连接 false");
                }
                break;
        }
        return finalnavi;
    }

    /**
     * Returns early only when both positions are null. Nothing is shown while MainActivity is not
     * in the foreground. In the foreground, the locked-screen or background case posts a
     * notification, and otherwise the dialog starts with showType 3 and both positions.
     */
    private void showDouble(Context context) {
        if (LMNManager.getInstance().autoPosition == null && LMNManager.getInstance().carPosition == null) {
            Logger.logError(TAG, "showDouble autoInformation and carInformation are null!");
            return;
        }
        Logger.logError(TAG, "showDouble type:" + LMNManager.getInstance().type +" "+context);
        Intent intent = new Intent();
        // The application context starts the activities, so each needs its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Set before the branches, so showType becomes 2 even when nothing ends up being shown.
        getInstance().showType = 2;
        if (!MainActivity.isForeground) {
            Logger.logError(TAG, "showCar type:" + LMNManager.getInstance().type + " 主页已退出");
        }else {
            if (CommonUtils2.isScreenLocked(context) || CommonUtils2.isAppInBackground(context)) {//弹出通知
                Logger.logError(TAG, "showDouble 后台");
                intent.setClass(context, LastMileActivity.class);
                // Casting the millisecond clock to int keeps only its low 32 bits. These still
                // differ between calls a millisecond apart, so a new notification does not replace
                // the previous one.
                postNotification(context, intent, (int) System.currentTimeMillis());
                Logger.logError(TAG, "setNotification over "+LastMileActivity.isForeground());
                // The listener is told only when LastMileActivity is already in the foreground,
                // because the notification alone would not refresh a screen that is already open.
                if (LastMileActivity.isForeground() && LMNManager.getInstance().lastmileListener!=null) {
                    LMNManager.getInstance().lastmileListener.onShowTypeChanged(2,false);
                }
                Logger.logError(TAG, "lastmileListener reflash over");
            } else {
                Logger.logError(TAG, "showDouble 前台");
                if (isDialogShowing()){
                    Logger.logError(TAG, "showDouble 前台 已显示");
                    LMNDialogActivity.instance.finish();
                }else{
                    Logger.logError(TAG, "showDouble 前台 未显示");
                }
                intent.putExtra("showType", 3);
                intent.putExtra("autoInformation", LMNManager.getInstance().autoPosition);
                intent.putExtra("carInformation", LMNManager.getInstance().carPosition);
                intent.setClass(context, LMNDialogActivity.class);
                context.startActivity(intent);
            }
            // The cache is cleared here only when MainActivity is in the foreground, and
            // handleType clears it again after this returns.
            LMNManager.getInstance().carPosition = null;
            LMNManager.getInstance().autoPosition = null;
        }
    }

    /**
     * Sets showType to 1 and shows only the auto position. A null argument is logged but still put
     * into the intent, because the check does not return.
     */
    private void showAuto(Context context, AutoInformation autoInformation) {
        if(autoInformation == null) {
            Logger.logError(TAG, "showAuto autoInformation is null!");
        }
        Logger.logError(TAG, "showAuto type:"+LMNManager.getInstance().type);
        getInstance().showType = 1;
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //弹出前台弹窗或后台通知
        if (CommonUtils2.isScreenLocked(context) || CommonUtils2.isAppInBackground(context)) {//弹出通知
            Logger.logError(TAG, "showAuto 后台");
            intent.setClass(context, LastMileActivity.class);
            postNotification(context, intent, (int) System.currentTimeMillis());
            Logger.logError(TAG, "setNotification over "+LastMileActivity.isForeground());
            if (LastMileActivity.isForeground()  && LMNManager.getInstance().lastmileListener!=null) {
                LMNManager.getInstance().lastmileListener.onShowTypeChanged(1,false);
            }
            Logger.logError(TAG, "lastmileListener reflash over");
        } else {
            Logger.logError(TAG, "showAuto 前台");
            if (isDialogShowing()){
                Logger.logError(TAG, "showAuto 前台 已显示");
                LMNDialogActivity.instance.finish();
            }else{
                Logger.logError(TAG, "showAuto 前台 未显示");
            }
            intent.putExtra("autoInformation", autoInformation);
            intent.putExtra("showType", 1);
            intent.setClass(context, LMNDialogActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Nothing happens for a null car position or while MainActivity is not in the foreground, and
     * in those cases showType is left unchanged. The disconnected path displays only while
     * LastMileActivity is in the foreground, using dialog extra 2. The connected stop-navigation
     * path always displays, using extra 4.
     */
    private void showCar(Context context, boolean disconnectornor,CarInformation carInformation) {
        if(carInformation == null) {
            Logger.logError(TAG, "showCar carInformation is null! "+disconnectornor);
        }else {
            Logger.logError(TAG, "showCar type:" + LMNManager.getInstance().type +" "+disconnectornor);
            getInstance().showType = 2;
            if (!MainActivity.isForeground) {
                Logger.logError(TAG, "showCar type:" + LMNManager.getInstance().type +" "+disconnectornor + " 主页已退出");
            }else {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //弹出前台弹窗或后台通知
                if (disconnectornor) {//已断开连接
                    // When disconnected and LastMileActivity is not in the foreground, neither a
                    // notification nor a dialog is produced.
                    if (LastMileActivity.isForeground()) {

                        if (CommonUtils2.isScreenLocked(context) || CommonUtils2.isAppInBackground(context)) {//弹出通知
                            Logger.logError(TAG, "showCar 断开连接 显示车辆位置 后台");
                            intent.setClass(context, LastMileActivity.class);
                            postNotification(context, intent, (int) System.currentTimeMillis());
                            Logger.logError(TAG, "setNotification over "+LastMileActivity.isForeground());
                            if (LastMileActivity.isForeground()) {
                                LMNManager.getInstance().lastmileListener.onShowTypeChanged(2,false);
                            }

                            Logger.logError(TAG, "lastmileListener reflash over");
                        } else {
                            Logger.logError(TAG, "showCar 断开连接 显示车辆位置 前台");
                            if (isDialogShowing()){
                                Logger.logError(TAG, "showCar 断开连接 显示车辆位置 前台 已显示");
                                LMNDialogActivity.instance.finish();
                            }else{
                                Logger.logError(TAG, "showCar 断开连接 显示车辆位置 前台 未显示");
                            }
                            intent.putExtra("carInformation", carInformation);
                            intent.putExtra("showType", 2);
                            intent.setClass(context, LMNDialogActivity.class);
                            context.startActivity(intent);
                        }
                    }
                } else {
                    // The connected stop-navigation case uses the same notification-or-dialog
                    // choice as the other show methods, checking the listener for null before
                    // calling it.
                    if (CommonUtils2.isScreenLocked(context) || CommonUtils2.isAppInBackground(context)) {//弹出通知
                        Logger.logError(TAG, "showCar 正常连接接收到停止导航 后台");
                        intent.setClass(context, LastMileActivity.class);
                        postNotification(context, intent, (int) System.currentTimeMillis());
                        Logger.logError(TAG, "setNotification over "+LastMileActivity.isForeground());
                        if (LastMileActivity.isForeground() && LMNManager.getInstance().lastmileListener!=null) {
                            LMNManager.getInstance().lastmileListener.onShowTypeChanged(2,false);
                        }
                        Logger.logError(TAG, "lastmileListener reflash over");
                    } else {
                        Logger.logError(TAG, "showCar 正常连接接收到停止导航 前台");
                        if (isDialogShowing()){
                            Logger.logError(TAG, "showCar 正常连接接收到停止导航 前台 已显示");
                            LMNDialogActivity.instance.finish();
                        }else{
                            Logger.logError(TAG, "showCar 正常连接接收到停止导航 前台 未显示");
                        }
                        intent.putExtra("carInformation", carInformation);
                        intent.putExtra("showType", 4);
                        intent.setClass(context, LMNDialogActivity.class);
                        context.startActivity(intent);
                    }
                }
            }
        }
    }


    /**
     * Returns without posting when the notification service lookup gives null, and in that case
     * notificationId does not advance. The id argument identifies the notification, while
     * notificationId becomes the pending intent's request code.
     */
    private void postNotification(Context context, Intent intent, int id) {
        Logger.logError(TAG, "setNotification " + id+" "+notificationId);
        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mManager == null) {
            return;
        }
        Notification.Builder nb = new Notification.Builder(context);
        nb.setSmallIcon(R.drawable.icon_applogo);//设置小图标
        nb.setContentTitle(CommonUtils2.getString2(context,R.string.LANG_BACKGROUND_NOTICE_POPUP_Title));
        nb.setContentText(CommonUtils2.getString2(context,R.string.LANG_BACKGROUND_NOTICE_POPUP_Text));
        // FLAG_UPDATE_CURRENT would overwrite the extras of a matching pending intent. Because the
        // request code advances with each post, every notification keeps its own intent.
        nb.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Auto-cancel removes the notification once the user taps it.
        nb.setAutoCancel(true);
        mManager.notify(id, nb.build());
        notificationId++;
    }

    /**
     * Parses only the car half of a message, the same way receiveData does, with the same
     * exceptions for a missing comma or a non-numeric coordinate.
     */
    private CarInformation parseCarPosition(RouteSegment message ){
        Logger.logError(TAG, "analysisData 解析车辆位置");
        String car1 = message.getDetail().getCarPosition().getPoi().getName();
        String addrcar1 = message.getDetail().getCarPosition().getPoi().getAddress();
        String latcar1 = message.getDetail().getCarPosition().getPoi().getLocation().split(",")[0];
        String lngcar1 = message.getDetail().getCarPosition().getPoi().getLocation().split(",")[1];
        if (!CommonUtils2.isNullOrEmpty(car1) && !CommonUtils2.isNullOrEmpty(addrcar1) &&
                !CommonUtils2.isNullOrEmpty(latcar1) && !CommonUtils2.isNullOrEmpty(lngcar1)) {
            Logger.logError(TAG, "analysisData car1:" + car1 + " " + addrcar1 + " " + latcar1 + " " + lngcar1);
        }
        CarInformation car = new CarInformation(car1, addrcar1, Double.valueOf(latcar1), Double.valueOf(lngcar1), System.currentTimeMillis());
        return car;
    }

    /**
     * Implemented by the screen that displays last-mile data. The calls in this document pass
     * showType 1 or 2 and always pass clear as false.
     */
    public interface LastmileListener {
        void onShowTypeChanged(int showType,boolean clear);
    }
}
