/*
 * Gathers up to four device identifiers (telephony device id, Wi-Fi MAC address, build serial and
 * Android ID) once, the first time getInstance is called, and caches them in a lazily created
 * singleton. Each non-null value is also added to the ids set.
 */
package com.fenmerio.ynab.core.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class DeviceIdentity {

    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static DeviceIdentity instance;

    private String deviceId;
    private String macAddress;
    private String serial;
    private String androidId;
    /**
     * Holds only the non-null identifiers; being a HashSet, equal values count once.
     */
    Set<String> ids = new HashSet<String>();

    private DeviceIdentity(Context context) {
        deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        if (deviceId != null) {
            ids.add(deviceId);
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                macAddress = info.getMacAddress();
                if (macAddress != null) {
                    ids.add(macAddress);
                }
            }
        }
        serial = Build.SERIAL;
        if (serial != null) {
            ids.add(serial);
        }

        androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            ids.add(androidId);
        }
    }

    private DeviceIdentity() {
    }

    public static DeviceIdentity getInstance(Context context) {
        if (instance == null) {
            // The application context is used so that the cached instance does not keep a
            // reference to the caller's context, such as an Activity.
            instance = new DeviceIdentity(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * This getter and the three below return null for any identifier that was unavailable when the
     * instance was built.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getSerial() {
        return serial;
    }

    public String getAndroidId() {
        return androidId;
    }
}
