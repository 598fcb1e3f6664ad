/*
 * Represents one Bluetooth reader. Its fixed address alone decides equality and hashing. The name
 * and device type are the fields ConnectedDevicesStore saves. Everything marked transient is
 * runtime-only and left out by Gson: connection state, the BluetoothDevice, a BcuStateHandler, BCU
 * firmware and battery readings, and keep-alive timing. getConnectDeviceType picks a type from a
 * device name, and the display helpers turn the type and the Bluetooth class into text and icons.
 */
package com.selvomex.androidutils.reader;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;

import com.selvomex.androidutils.bcumanager.BcuStateHandler;

import common.lib.app.AppConfig;
import com.selvomex.readyapp.R;

import java.util.Locale;

public class ReaderDevice {

    /**
     * Identity key: equals, hashCode and the store all match devices on this value only.
     */
    private final String mAddress;
    private ConnectDeviceType mDeviceType;
    private String mName;
    private transient BcuStateHandler mStateHandler;

    /**
     * Connection state code; 2 means connected, as tested by isConnected.
     */
    private transient int mState = 0;
    private transient BluetoothDevice mBluetoothDevice = null;

    //== HW and SW info about the BCU
    public transient int bcuFirmwareVersion = 0;
    public transient String bcuUnitType;
    public transient int bcuBatteryLevel = 0;
    public transient boolean chargingStatus = false;

    //== Keep alive control variables
    public transient long mFrameSendTimeStamp = 0;
    /**
     * Keep-alive bookkeeping: resetSendKeepAliveTimer stamps the send time, and
     * resetResponseTimeoutTimer zeroes the retry counter and clears the waiting flag.
     */
    public transient long mKeepAliveTimeOutInMilliSec;
    public transient long mKeepAliveRetryCounter;
    public transient boolean mWaitingForFrameReceived = false;


    public ReaderDevice(String name, String address, ConnectDeviceType deviceType) {
        mName = name;
        mAddress = address;
        mDeviceType = deviceType;
    }

    /**
     * Matching ignores case, and "selvomex" or "ready" wins over "k01-blue". The forced type from
     * AppConfig applies only when no pattern matches, including a null name.
     */
    public static ConnectDeviceType getConnectDeviceType(String deviceName) {

        if (deviceName != null) {
            // Example: "READY-123" lowercases to "ready-123" and maps to BCU; "K01-Blue" maps to
            // BTO.
            String lowerCase = deviceName.toLowerCase(Locale.getDefault());
            if (lowerCase.contains("selvomex") || lowerCase.contains("ready")) {
                return ConnectDeviceType.BCU;
            } else if (lowerCase.contains("k01-blue")) {
                return ConnectDeviceType.BTO;
            }
        }

        if (AppConfig.forceDeviceType) {
            return AppConfig.forcedDeviceType;
        }
        return ConnectDeviceType.Unknown;
    }


    /**
     * Two instances with the same address are equal even if name, type or state differ, and two
     * with null addresses are equal too.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (ReaderDevice.class != obj.getClass())
            return false;
        ReaderDevice other = (ReaderDevice) obj;
        if (mAddress == null) {
            if (other.mAddress != null)
                return false;
        } else if (!mAddress.equals(other.mAddress))
            return false;
        return true;
    }

    public String getAddress() {
        return mAddress;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public int getBluetoothDeviceClass() {
        // Returns -1 when no BluetoothDevice is attached or it reports no class, which matches
        // neither computer class in getIconId.
        if (mBluetoothDevice != null && mBluetoothDevice.getBluetoothClass() != null) {
            return mBluetoothDevice.getBluetoothClass().getDeviceClass();
        }
        return -1;
    }

    public ConnectDeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * Unknown falls back to the enum name, so it is shown untranslated as "Unknown".
     */
    public String getDeviceTypeString(Context ctx) {
        if (mDeviceType == ConnectDeviceType.BCU) {
            return ctx.getString(R.string.bcu_device_name);
        } else if (mDeviceType == ConnectDeviceType.BTO) {
            return ctx.getString(R.string.device_type_optical_probe);
        } else {
            return mDeviceType.toString();
        }
    }

    public int getIconId() {
        // Laptop and desktop computers get the generic icon whatever mDeviceType says.
        if ((getBluetoothDeviceClass() == BluetoothClass.Device.COMPUTER_LAPTOP) || (getBluetoothDeviceClass() == BluetoothClass.Device.COMPUTER_DESKTOP))
            return R.drawable.ic_bluetooth_device;

        switch (mDeviceType) {
            case BCU:
                return R.drawable.ic_ready_converter;
            case BTO:
                return R.drawable.ic_optical_eye;
            case Unknown:
            default:
                return R.drawable.ic_bluetooth_device;
        }
    }

    public String getName() {
        // Falls back to the address when no name is set, so the display name is null only if both
        // are.
        return mName == null ? mAddress : mName;
    }

    public int getOrder() {
        // The ordering key is the display name's hash, so devices with equal names share a key and
        // the order is not alphabetical.
        return getName().hashCode();
    }

    public int getState() {
        return mState;
    }

    public BcuStateHandler getStateHandler() {
        return mStateHandler;
    }

    /**
     * Hashes only mAddress to stay consistent with equals; a null address hashes to 31 (31 * 1 +
     * 0).
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAddress == null) ? 0 : mAddress.hashCode());
        return result;
    }

    public boolean isConnected() {
        return mState == 2;
    }

    protected void resetResponseTimeoutTimer() {
        mKeepAliveRetryCounter = 0;
        mWaitingForFrameReceived = false;
    }

    protected void resetSendKeepAliveTimer() {
        // elapsedRealtime is monotonic and keeps counting in deep sleep, so wall-clock changes do
        // not affect elapsed-time comparisons against this stamp.
        mFrameSendTimeStamp = SystemClock.elapsedRealtime();
    }

    public void setBluetoothDevice(BluetoothDevice device) {
        mBluetoothDevice = device;
    }


    public void setDeviceType(ConnectDeviceType deviceType) {
        mDeviceType = deviceType;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setState(int state) {
        mState = state;
    }

    public void setStateHandler(BcuStateHandler stateHandler) {
        mStateHandler = stateHandler;
    }

    @Override
    public String toString() {
        return getName();
    }
}
