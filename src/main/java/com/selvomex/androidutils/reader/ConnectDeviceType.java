/*
 * Reader device kinds; ReaderDevice derives one from a device name.
 */
package com.selvomex.androidutils.reader;

public enum ConnectDeviceType {
    Unknown,
    BCU,
    BTO
}
