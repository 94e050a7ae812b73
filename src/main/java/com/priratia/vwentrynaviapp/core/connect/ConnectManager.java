/*
 * Process-wide holder of connection state and of the bound ViwiService binder. Callers read and
 * set a boolean connection flag and an integer WLAN state. Each setter stores the value, logs it
 * and pushes both current values to every registered ConnectListenerInterface. bindViwiService
 * remembers the context and binds the service. Once connected, the binder is kept and used to
 * start record resending, trip sending, LMN and retry registration. unBindViwiService shows the
 * LMN dialog, unbinds the service and clears the binder.
 */
package com.priratia.vwentrynaviapp.core.connect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.priratia.svwentrynaviapp.base.ViwiService;
import com.priratia.svwentrynaviapp.log.Logger;
import com.priratia.svwentrynaviapp.fromhu.CarRetryManager;
import com.priratia.svwentrynaviapp.fromhu.CarSendManager;
import com.priratia.svwentrynaviapp.fromhu.LMNManager;
import com.priratia.svwentrynaviapp.fromhu.TripSendManager;
import com.priratia.vwentrynaviapp.core.udpconncet.ConnectUtil;

import java.util.ArrayList;
import java.util.List;

public class ConnectManager {
    private String Tag="ConnectManager";

    private boolean isConnected = false;
    /**
     * The starting value 104 is reported until setWlanConnected is first called.
     */
    private int isWlanConnected = 104;
    private boolean isCommonWlan = false;

    /**
     * addConnectListener keeps duplicates out; listeners are notified in registration order.
     */
    private List<ConnectListenerInterface> connectListenerInterfaceList = new ArrayList();

    private static ConnectManager connectManager = null;

    public boolean isCommonWlan() {
        return isCommonWlan;
    }

    public void setCommonWlan(boolean commonWlan) {
        isCommonWlan = commonWlan;
    }

    public int isWlanConnected() {
        Logger.logError(Tag,"isWlanConnected"+isWlanConnected);
        return isWlanConnected;
    }

    /**
     * Stores the value before notifying, so listeners see the new WLAN state together with the
     * current isConnected flag. With no listeners, only a log line is written.
     */
    public void setWlanConnected(int wlanConnected) {
        this.isWlanConnected = wlanConnected;
        Logger.logError(Tag,"setWlanConnected "+isWlanConnected);
        if (connectListenerInterfaceList==null||connectListenerInterfaceList.size()==0){
            Logger.logError(Tag,"setWlanConnected connectListenerInterfaceList == null");
        }else {
            for (int i = 0; i < connectListenerInterfaceList.size(); i++) {
                // Null list entries are skipped, but the log line below still runs for each index.
                if (connectListenerInterfaceList!=null&&connectListenerInterfaceList.get(i)!=null){
                    connectListenerInterfaceList.get(i).isConnect(isConnected, this.isWlanConnected);
                }
                    Logger.logError(Tag,"setWlanConnected connectListenerInterfaceList "+isConnected+" || isWlanConnected "+this.isWlanConnected);
            }
        }

    }

    public boolean isConnected() {
        Logger.logError(Tag,"isConnected"+isConnected);

        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
        Logger.logError(Tag,"setConnected "+isConnected);
        if (connectListenerInterfaceList==null||connectListenerInterfaceList.size()==0){
            Logger.logError(Tag,"setConnected connectListenerInterfaceList == null");
        }else {

            // Entries are called without a null check, so a null listener throws
            // NullPointerException and ends the loop.
            for (int i = 0; i < connectListenerInterfaceList.size(); i++) {

                    connectListenerInterfaceList.get(i).isConnect(isConnected, isWlanConnected);

                    Logger.logError(Tag, "setConnected connectListenerInterfaceList " + isConnected + " || isWlanConnected " + isWlanConnected);
            }
        }

    }

    /**
     * Creates the single instance on the first call and returns that same instance on every later
     * call.
     */
    public static ConnectManager getInstantiation() {
        if (connectManager == null) {
            connectManager = new ConnectManager();
        }

        return connectManager;
    }

    /**
     * Recreates the list if it is null. contains uses equals, so adding an equal listener twice
     * leaves a single entry.
     */
    public void addConnectListener(ConnectListenerInterface listener) {
        if (connectListenerInterfaceList==null){
            connectListenerInterfaceList=new ArrayList<>();
            Logger.logError(Tag,"addConnectListener connectListenerInterfaceList=null");
        }
        if (!connectListenerInterfaceList.contains(listener)) {
            connectListenerInterfaceList.add(listener);
            Logger.logError(Tag,"addConnectListener add connectListenerInterfaceList");
        }
    }

    /**
     * Removes the listener only if it is present. An empty list only logs, and an unknown listener
     * changes nothing.
     */
    public void removeConnectListener(ConnectListenerInterface listener) {
        if (connectListenerInterfaceList==null||connectListenerInterfaceList.size()==0){
            Logger.logError(Tag,"removeConnectListener connectListenerInterfaceList = null");
        }else {
            if (connectListenerInterfaceList.contains(listener)){
                connectListenerInterfaceList.remove(listener);
                Logger.logError(Tag,"removeConnectListener listener"+listener);
            }
        }

    }

    /**
     * Receives the connection flag first and the WLAN state integer second, the order both setters
     * pass them.
     */
    public interface ConnectListenerInterface {
        void isConnect(boolean isWlan, int isTCPIP);
    }

    private ViwiService.LocalBinder binder=null;

    /**
     * Returns the binder stored by onServiceConnected. It is null before the service connects and
     * after unBindViwiService.
     */
    public ViwiService.LocalBinder getBinder(Context context) {
        if (binder!=null) {
            Logger.logError(Tag, "getBinder " + binder);
        }else {
            Logger.logError(Tag, "getBinder = null");

        }
        return binder;
    }

    private ServiceConnection conn = new ServiceConnection() {

        // Nothing is cleared here, so binder keeps its last value after the service disconnects.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects a ViwiService.LocalBinder; any other IBinder type throws
            // ClassCastException.
            binder = (ViwiService.LocalBinder) service;
            Logger.logError(Tag,"binder success"+ connectContext+ ConnectUtil.getInstance().getCodingValue());

            // These four start-ups run on each service connection and use connectContext, which
            // bindViwiService sets before binding.
            CarSendManager.getInstance().resendRecords(connectContext, binder,false,null);
            TripSendManager.getInstance().sendAllTrips(connectContext, binder);
            LMNManager.getInstance().start(connectContext, binder);
            CarRetryManager.getInstance(connectContext).register();
        }
    };

   private Context connectContext=null;

    /**
     * Stores the context before binding so onServiceConnected can use it. Returns the result of
     * bindService; BIND_AUTO_CREATE creates the service if it is not running.
     */
    public boolean bindViwiService(Context context) {
        Logger.logError(Tag,"bindViwiService");
       connectContext=context;
        Intent intent = new Intent(context.getApplicationContext(), ViwiService.class);
        return context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    public void unBindViwiService(Context context) {
        Logger.logError(Tag,"unBindViwiService");
        // Unbinding happens only once onServiceConnected has set binder; if called earlier,
        // nothing is unbound. The LMN dialog is shown before the binding is released.
        if (conn != null&&binder!=null&&context!=null) {
            LMNManager.getInstance().showDialog(context);
            Logger.logError(Tag,"unBindViwiService conn != null && binder != null");
            context.unbindService(conn);
            // Clearing binder makes getBinder return null and stops a second call from unbinding
            // again.
            binder=null;
        }
    }
}
