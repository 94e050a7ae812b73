/*
 * Reacts to Bluetooth ACL-connected broadcasts by starting ProxyService for the connected device.
 * A device qualifies when it reports no cached service UUIDs or when
 * BluetoothUtils.supportsMIBFeature accepts it. Every other intent is only logged.
 */
package de.tellero.viwi.mib3.library.internal.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.util.Log;

import de.tellero.viwi.mib3.library.internal.bluetooth.channel.BluetoothUtils;
import de.tellero.viwi.mib3.library.internal.proxy.ProxyService;

import org.apache.commons.lang3.ArrayUtils;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    /**
     * Shared log tag, also used by A2dpProxyHolder.
     */
    public static final String TAG = "viwiclient";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, String.format("BluetoothBroadcastReceiver: Received intent '%s' from bluetooth system.", intent));
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The UUIDs are passed on so that supportsMIBFeature does not query the device again.
            // A null or empty array skips the MIB check entirely and the service is started
            // anyway.
            ParcelUuid[] uuids = device.getUuids();
            if (ArrayUtils.isEmpty(uuids) || BluetoothUtils.supportsMIBFeature(device, uuids)) {
                /*
                    If no device UUIDs are cached, the connection is established anyway.
                    Otherwise the device has to support the MIB feature.
                 */
                Log.i(TAG, String.format("BluetoothBroadcastReceiver: No cached UUIDs for remote device '%s' found.", device.getName()));
                triggerProxyService(context, device);
            }
        }
    }

    private void triggerProxyService(Context context, BluetoothDevice bluetoothDevice) {
        Log.v(TAG, String.format("BluetoothBroadcastReceiver: Remote device '%s' supports SPP Secure connection. Trigger SPP proxy service.", bluetoothDevice.getName()));
        // Explicit intent to ProxyService. It carries the action name and the device under
        // EXTRA_DEVICE, the same key the broadcast used, as a Parcelable extra.
        Intent proxyService = new Intent(context, ProxyService.class);
        proxyService.setAction("de.tellero.viwi.mib3.library.internal.proxy.ACTION_BT_DEVICE_CONNECTED");
        proxyService.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
        context.startService(proxyService);
    }
}
