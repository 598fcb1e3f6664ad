/*
 * Keeps a persistent list of remembered reader devices as one Gson JSON string under the key
 * connectedDevices in the private bcuPrefs SharedPreferences. Each operation reloads the whole
 * list, changes it in memory and writes the whole list back. Entries are matched by address alone.
 * Gson skips transient fields, so only the name, address and device type of a ReaderDevice survive
 * the round trip.
 */
package com.selvomex.androidutils.reader;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ConnectedDevicesStore {

    public static List<ReaderDevice> loadConnectedDevices(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("bcuPrefs", Context.MODE_PRIVATE);
        // A missing key gives null, Gson returns null for it, and the return below swaps that for
        // an empty mutable list so callers can add to it.
        String deviceJson = prefs.getString("connectedDevices", null);
        Type type = new TypeToken<ArrayList<ReaderDevice>>() {}.getType();
        List<ReaderDevice> devices = new Gson().fromJson(deviceJson, type);
        return devices == null ? new ArrayList<>() : devices;
    }

    public static void removeConnectedDevice(Context context, ReaderDevice deviceToRemove) {
        List<ReaderDevice> devices = loadConnectedDevices(context);

        //Remove the passed device from the stored devices
        Iterator<ReaderDevice> iter = devices.iterator();
        while (iter.hasNext()) {
            ReaderDevice device = iter.next();
            // Every stored entry with this address is dropped, duplicates included; name and type
            // are not compared.
            if (device.getAddress().equals(deviceToRemove.getAddress())) {
                iter.remove();
            }
        }

        String json = new Gson().toJson(devices);
        context.getSharedPreferences("bcuPrefs", Context.MODE_PRIVATE).edit().putString("connectedDevices", json).apply();
    }

    public static void addConnectedDevice(Context context, ReaderDevice newDevice) {
        // Devices without an address, or whose address is already stored, are ignored, so this
        // method never adds a second entry for an address.
        if (newDevice == null || newDevice.getAddress() == null || isDeviceStored(context, newDevice)) {
            return;
        }

        List<ReaderDevice> devices = loadConnectedDevices(context);
        devices.add(newDevice);

        String json = new Gson().toJson(devices);
        context.getSharedPreferences("bcuPrefs", Context.MODE_PRIVATE).edit().putString("connectedDevices", json).apply();
    }

    private static boolean isDeviceStored(Context context, ReaderDevice newDevice) {
        List<ReaderDevice> devices = loadConnectedDevices(context);

        for (ReaderDevice device : devices) {
            if (device.getAddress().equals(newDevice.getAddress())) {
                return true;
            }
        }

        return false;
    }
}
