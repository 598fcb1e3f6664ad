/*
 * Lists four device kinds; UNKNOWN is declared first and so has ordinal 0.
 */
package com.selvomex.readyapp.model;

public enum DeviceType {
    UNKNOWN, BTO, BCU, BUTTONS
}
