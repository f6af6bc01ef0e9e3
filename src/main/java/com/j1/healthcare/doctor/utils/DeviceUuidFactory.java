package com.j1.healthcare.doctor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's UUID. It is made once and kept in SharedPreferences, so the server sees the same
 * uuid at every launch.
 */
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    private UUID uuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id != null) {
            // A stored value that is not a valid UUID makes fromString throw
            // IllegalArgumentException.
            uuid = UUID.fromString(id);
        } else {
            uuid = UUID.randomUUID();
            // commit writes the value at once, so a second factory built later reads the same
            // uuid.
            prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
