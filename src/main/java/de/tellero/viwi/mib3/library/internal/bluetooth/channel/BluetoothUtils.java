/*
 * Decides whether a Bluetooth device is a MIB target, first by its service UUIDs and, failing
 * that, by its name.
 */
package de.tellero.viwi.mib3.library.internal.bluetooth.channel;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BluetoothUtils {

    public static final String BT_DEVICE_NAME_WT12 = "WT12";
    public static final String BT_DEVICE_NAME_LOGBOX = "LogBox";
    public static final UUID UUID_MIB_FEATURE = UUID.fromString("3728ed40-e416-11e4-80a0-0002a5d5c51b");
    public static final UUID UUID_MIB_FEATURE_6_0_1_FIX = UUID.fromString("1bc5d5a5-0200-a080-e411-16e440ed2837");

    public static boolean supportsMIBFeature(BluetoothDevice bluetoothDevice) {
        return supportsMIBFeature(bluetoothDevice, null);
    }

    /**
     * A null deviceUuids makes it ask the device for its cached UUIDs, while an empty array is
     * scanned as it is and matches nothing. When no UUID matches, the result depends only on the
     * name being exactly WT12 or LogBox, and StringUtils.equals turns a null name into false.
     */
    public static boolean supportsMIBFeature(BluetoothDevice bluetoothDevice, ParcelUuid[] deviceUuids) {
        if (deviceUuids == null) {
            deviceUuids = bluetoothDevice.getUuids();
        }
        if (deviceUuids != null) {
            for (ParcelUuid parcelUuid : deviceUuids) {
                // Either of the two UUIDs is enough, and compareTo returning 0 means the UUIDs are
                // equal.
                if (parcelUuid.getUuid().compareTo(UUID_MIB_FEATURE) == 0 || parcelUuid.getUuid().compareTo(UUID_MIB_FEATURE_6_0_1_FIX) == 0) {
                    return true;
                }
            }
        }
        // fall back to the known device names
        return StringUtils.equals((CharSequence) bluetoothDevice.getName(), (CharSequence) BT_DEVICE_NAME_WT12) || StringUtils.equals((CharSequence) bluetoothDevice.getName(), (CharSequence) BT_DEVICE_NAME_LOGBOX);
    }
}
