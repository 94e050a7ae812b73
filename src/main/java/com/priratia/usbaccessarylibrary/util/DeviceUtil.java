/*
 * Small static helpers: a hex dump of a buffer's first bytes, the current local time as text, and
 * the device model and manufacturer from Build.
 */
package com.priratia.usbaccessarylibrary.util;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceUtil {

    /**
     * Prints prefix to stdout but returns only the hex: two lowercase digits per byte for exactly
     * the first 10 bytes. A buffer shorter than 10 throws ArrayIndexOutOfBoundsException.
     */
    public static String logHexDump(String prefix, byte[] buffer)
    {
        System.out.print(prefix);
        String resutl = "";
        for(int i = 0; i < 10; i++)
        {
            String value = null;
            // Masking with 0xFF keeps negative bytes positive. For example, byte -1 becomes 255
            // and prints as "ff", and byte 10 becomes "a", padded to "0a".
            value = Integer.toHexString(buffer[i]&0xFF);
            if(value.length()==1){
                value="0"+value;}
            resutl += value;
        }

        return resutl;
    }


    public static String currentTimestamp(){
        Date currentTime = new Date();
        // Formats year-month-day with a 24-hour time in the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }




}
