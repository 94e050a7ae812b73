/*
 * Watches for a USB accessory that reports itself as an Android automotive display sink, opens it
 * as a file-descriptor transport, and gives bound clients a local binder for sending POI, schedule
 * and last-mile data over WLAN. onStartCommand registers a receiver for attach, detach, permission
 * and USB-state broadcasts and also checks accessories already present. Both paths lead to
 * onAccessoryAttached, which connects only while nothing is connected. The fields
 * accessoryConnected, connectedAccessory and accessoryConnection are set together in
 * connectAccessory and cleared together in disconnectAccessory, which detach events and the
 * transport's close callback reach.
 */
package com.priratia.svwentrynaviapp.base;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.priratia.connect.state.ConnectActions;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.usbaccessarylibrary.io.LogcatLogger;
import com.priratia.usbaccessarylibrary.io.ParcelFileTransport;
import com.priratia.usbaccessarylibrary.transport.Transport;
import com.priratia.vwentrynaviapp.core.connect.ConnectManager;
import com.priratia.vwentrynaviapp.core.wlan.LastMileSenToCarService;
import com.priratia.vwentrynaviapp.core.wlan.PoiScheCallBack;
import com.priratia.vwentrynaviapp.core.wlan.PoiSendToCarWlanService;
import com.priratia.vwentrynaviapp.core.wlan.ScheduleSendToCarWlanService;

/**
 * Implements Transport.CloseListener so that the transport created in connectAccessory can report
 * its own closing through onClosed.
 */
public class ViwiService extends Service implements Transport.CloseListener {
    private final String tag = "ViwiService";

    private UsbManager usbManager;
    private UsbAccessory connectedAccessory;
    /**
     * True only between a successful openAccessory and the next disconnectAccessory;
     * onAccessoryAttached checks it so that a second accessory never replaces the current one.
     */
    private boolean accessoryConnected;
    /**
     * Owned by this service: created in connectAccessory, then closed and set to null in
     * disconnectAccessory, so a later connect starts from null.
     */
    private ParcelFileTransport accessoryConnection;
    private LocalBinder binder = new LocalBinder();
    /**
     * Kept so that the next start command and onDestroy can unregister the same instance that was
     * registered.
     */
    private AccessoryReceiver accessoryReceiver;

    /**
     * Created in onCreate before any start command uses it, and handed to each transport; the
     * numbered "aoa" messages trace how far a start or connect got.
     */
    private com.priratia.usbaccessarylibrary.transport.Logger aoaLog;

    public ViwiService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(tag, "onBind service" + this);
        // Every client gets the same binder instance, so all clients share the senders held by
        // this service.
        return binder;
    }

    /**
     * The senders live in fields of the enclosing service, so each one is created once by
     * whichever client call comes first and is then reused for all clients.
     */
    public class LocalBinder extends Binder {

        /**
         * POI传送
         */
        public void sendPoi(Context context, String poiInfo, PoiScheCallBack callBack) throws NullPointerException {
            // A null poiInfo or callBack fails here, before the WLAN check; the context is not
            // checked.
            if (poiInfo == null || callBack == null) {
                throw new NullPointerException("message or callBack");
            }

            // Unless isWlanConnected returns 102, the method returns without sending and without
            // touching the callback.
            if (ConnectManager.getInstantiation().isWlanConnected() == 102) {
                // The sender is built with the context of the first call only; contexts passed in
                // later calls are ignored for construction.
                if (poiSender == null) {
                    Log.e("ConnectUtil", "ViwiService:注册http回调");
                    poiSender = new PoiSendToCarWlanService(context);
                }

                poiSender.sendPoiToCar(poiInfo, callBack);
            }
        }

        /**
         * 日程传送
         */
        public void sendSchedule(Context context, String schedule, int flag, PoiScheCallBack callBack) throws NullPointerException {
            if (schedule == null || callBack == null) {
                throw new NullPointerException("message or callBack");
            }
            Log.d("测行程传输", "公共.......");
            if (ConnectManager.getInstantiation().isWlanConnected() == 102) {
                if (scheduleSender == null) {
                    Log.e("ConnectUtil", "ViwiService:注册http回调" + "WLAN " + schedule);
                    scheduleSender = new ScheduleSendToCarWlanService(context);
                }
                // A flag of 1 sends a schedule notification; any other value, such as 0 or 2,
                // sends the schedule itself.
                if (flag == 1) {
                    scheduleSender.sendScheduleNotificationToCar(schedule, callBack);
                } else {
                    scheduleSender.sendScheduleToCar(schedule, callBack);
                }
            }
        }

        /**
         * lastmile传送
         */
        public void sendLastMile(Context context) {
            if (ConnectManager.getInstantiation().isWlanConnected() == 102) {
                Log.e("ViwiService", "wlan 进行lastmile注册: ");
                // This sender is built without a context; the context is passed on every send call
                // instead.
                if (lastMileSender == null) {
                    lastMileSender = new LastMileSenToCarService();
                }
                Log.e("ViwiService", "sendLastMileToCar:mContext0" + context);
                lastMileSender.sendLastMileToCar(context);
            }
        }
    }

    /**
     * Created lazily by LocalBinder and kept for the life of this service instance.
     */
    private PoiSendToCarWlanService poiSender;
    private ScheduleSendToCarWlanService scheduleSender;
    private LastMileSenToCarService lastMileSender;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onStartCommand, which logs through it, and before any transport is
        // built.
        aoaLog = new LogcatLogger();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, "onStartCommand service" + this);

        // Fetched again on every start command; the receiver and the connect path read this field.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        // Along with the platform attach and detach actions, the filter takes the library's
        // permission action and the USB_STATE broadcast.
        filter.addAction("com.priratia.usbaccessarylibrary.source.ACTION_USB_ACCESSORY_PERMISSION");
        filter.addAction("android.hardware.usb.action.USB_STATE");
        // A later start command replaces the receiver of the one before.
        if (accessoryReceiver != null) {
            unregisterReceiver(accessoryReceiver);
        }
        accessoryReceiver = new AccessoryReceiver();
        // Stays registered until the next start command replaces it or onDestroy removes it.
        registerReceiver(accessoryReceiver, filter);
        aoaLog.log("aoa 1");

        // Check whether an accessory is already attached.
        if (null != intent) {
            Logger.logDebug(tag, "onStartCommand intent " + intent.getAction());
            // An attach intent carries the accessory as an extra; any other action, such as a
            // plain start, falls through to scanning the accessory list.
            if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction())) {
                aoaLog.log("aoa 2");
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (accessory != null) {
                    onAccessoryAttached(accessory);
                }
            } else {
                UsbAccessory[] accessories = usbManager.getAccessoryList();
                if (accessories != null) {
                    // Accessories are tried in list order, and the first display sink that opens
                    // sets accessoryConnected, so onAccessoryAttached skips the rest.
                    for (UsbAccessory accessory : accessories) {
                        onAccessoryAttached(accessory);
                    }
                }
            }
        } else {
            Logger.logDebug(tag, "onStartCommand intent = null");
        }

        // Returns the start mode that Service chooses by default.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (accessoryReceiver != null) {
            unregisterReceiver(accessoryReceiver);
        }
        super.onDestroy();
    }

    /**
     * Attach events that arrive while connected are logged and ignored.
     */
    private void onAccessoryAttached(UsbAccessory accessory) {
        Log.d(tag, "USB accessory attached: " + accessory);

        if (!accessoryConnected) {
            connectAccessory(accessory);
        }
    }

    private void onAccessoryDetached(UsbAccessory accessory) {
        Log.d(tag, "USB accessory detached: " + accessory);

        // Disconnects only when the detached accessory equals the connected one, so detaching some
        // other accessory leaves the connection open.
        if (accessoryConnected && accessory.equals(connectedAccessory)) {
            disconnectAccessory();
        }
    }

    private void connectAccessory(UsbAccessory accessory) {
        aoaLog.log("aoa 4");
        // Accessories that do not pass isDisplaySink are never opened.
        if (!isDisplaySink(accessory)) {
            Log.d(tag, "Not connecting to USB accessory because it is not an accessory display sink: " + accessory);
            return;
        }
        aoaLog.log("aoa 5");
        // onAccessoryAttached normally blocks this case; if it is reached anyway, the old
        // connection is torn down before the new one is opened.
        if (accessoryConnected) {
            aoaLog.log("aoa 6");
            disconnectAccessory();
        }
        // Without permission the method only logs, and a connection then depends on a later
        // permission-granted broadcast handled by AccessoryReceiver.
        if (!usbManager.hasPermission(accessory)) {
            Log.d(tag, "Prompting the user for access to the accessory.");
        } else {
            ParcelFileDescriptor descriptor = usbManager.openAccessory(accessory);
            if (descriptor == null) {
                Log.e(tag, "Could not obtain accessory connection.");
            } else {
                // The END broadcast is limited to this app's package and goes out before the
                // connection state is recorded.
                sendBroadcast(new Intent(ConnectActions.END).setPackage(getPackageName()));
                Log.d(tag, "Connected.");

                // State is recorded before the transport exists, so a close reported by the
                // transport finds the accessory and tears it down through onAccessoryDetached.
                accessoryConnected = true;
                connectedAccessory = accessory;


                // The transport gets this service as its close listener, which ties its closing to
                // onClosed.
                accessoryConnection = new ParcelFileTransport(aoaLog, descriptor, this);
                // Runs after the transport exists and before reading begins.
                prepareConnection();
                accessoryConnection.startReading();
            }
        }
    }


    @Override
    public void onClosed() {
        if (connectedAccessory != null) {
            onAccessoryDetached(connectedAccessory);
        } else {
            disconnectAccessory();
        }
    }

    private void prepareConnection() {

    }

    private void cleanupConnection() {

    }

    /**
     * Sends the FAILURE broadcast on every call, even when nothing was connected, as when onClosed
     * reaches it with no accessory recorded.
     */
    private void disconnectAccessory() {
        Log.d(tag, "Disconnecting from accessory: " + connectedAccessory);

        cleanupConnection();

        sendBroadcast(new Intent(ConnectActions.FAILURE).setPackage(getPackageName()));

        Log.d(tag, "Disconnected.");

        accessoryConnected = false;
        connectedAccessory = null;

        // The transport is closed last, after the flags are cleared, and then dropped.
        if (accessoryConnection != null) {
            accessoryConnection.close();
            accessoryConnection = null;
        }
    }

    /**
     * Both strings must match exactly; for example, manufacturer "Android" with any other model
     * gives false.
     */
    private static boolean isDisplaySink(UsbAccessory accessory) {
        return "Android".equals(accessory.getManufacturer())
                && "Android Open Automotive Protocol".equals(accessory.getModel());
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread, the same thread as the
     * service's lifecycle callbacks that share these fields.
     */
    class AccessoryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.logDebug(tag, "Accessory excute AccessoryReceiver 1 " + action + " " + intent.getExtras().toString());

            if (action.equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
                Logger.logDebug(tag, "Accessory ACTION_USB_ACCESSORY_ATTACHED");

                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (accessory != null) {
                    onAccessoryAttached(accessory);
                }
            } else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)) {
                Logger.logDebug(tag, "Accessory ACTION_USB_ACCESSORY_DETACHED");

                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (accessory != null) {
                    onAccessoryDetached(accessory);
                }
            } else if (action.equals("com.priratia.usbaccessarylibrary.source.ACTION_USB_ACCESSORY_PERMISSION")) {
                // A missing EXTRA_PERMISSION_GRANTED extra counts as denied, because the default
                // is false.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Logger.logDebug(tag, "Accessory permission granted");
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    // After permission is granted, the accessory still goes through the connected
                    // check in onAccessoryAttached and the sink check in connectAccessory.
                    onAccessoryAttached(accessory);
                } else {
                    Logger.logDebug(tag, "Accessory permission denied");
                }
            } else if (intent.getAction().equals("android.hardware.usb.action.USB_STATE")) {
                Logger.logDebug(tag, "Begin check usb action");
                // The connected, configured and accessory extras must all be true, and each one
                // defaults to false when absent.
                if (intent.getBooleanExtra("connected", false) && intent.getBooleanExtra("configured", false)) {
                    if (intent.getBooleanExtra("accessory", false)) {
                        Logger.logDebug(tag, "USB_STATE connected configured accessory");
                        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                        UsbAccessory[] accessories = usbManager.getAccessoryList();
                        if (accessories != null) {
                            // Only the first listed accessory is looked at, and only its model is
                            // compared here; connectAccessory then checks the manufacturer as
                            // well.
                            if ("Android Open Automotive Protocol".equals(accessories[0].getModel())) {
                                Logger.logDebug(tag, "USB_STATE connected accessory same");
                                onAccessoryAttached(accessories[0]);
                            }
                        }
                    }
                }
            }
        }
    }
}
