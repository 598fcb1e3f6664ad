/*
 * Lists two connection events, OnDeviceDisconnected and onNotConverterConnectedFault, with no
 * attached data.
 */
package com.selvomex.readyapp.operation;

public enum ConnectionEvent {
    OnDeviceDisconnected, onNotConverterConnectedFault
}
