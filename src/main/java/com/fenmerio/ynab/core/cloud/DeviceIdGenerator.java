/*
 * Derives a stable device ID by hashing the device's identifiers and the package name into a
 * name-based UUID. The same device and app therefore always yield the same uppercase string.
 */
package com.fenmerio.ynab.core.cloud;

import android.content.Context;

import com.fenmerio.ynab.core.device.DeviceIdentity;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

/**
 * Generates a deterministic device ID from the device's identifiers.
 */
public class DeviceIdGenerator implements GuidGenerator {
    @Override
    public String generate(Context context) {
        DeviceIdentity identity = DeviceIdentity.getInstance(context);
        // Java string concatenation turns any null part into the text "null", so missing
        // identifiers still give a fixed seed.
        String seed = identity.getAndroidId() + identity.getDeviceId() + identity.getMacAddress()
                + identity.getSerial() + context.getPackageName();
        UUID newUUID;
        try {
            newUUID = UUID.nameUUIDFromBytes(seed.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this random fallback is not expected to run.
            newUUID = UUID.randomUUID();
        }

        String uuidString = newUUID.toString().toUpperCase(Locale.US);

        return uuidString;
    }
}
