/*
 * The steps a check passes through; DeviceCheckManager starts at IDLE and returns to it on reset.
 */
package com.selvomex.readyapp.model;

public enum DeviceCheckState {
    IDLE,
    SETTING_INSTALLATION_MODE,
    POLLING_DEVICE_INSTALL_FRAME,
    SUCCESS,
    ERROR
}
