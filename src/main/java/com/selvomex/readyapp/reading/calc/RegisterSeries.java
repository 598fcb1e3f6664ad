/*
 * Holds one register's logger records in read order; the list index equals the recordIndex that
 * BaseLogger assigns, and the list starts empty.
 */
package com.selvomex.readyapp.reading.calc;

import kmp.message.RegisterId;

import app.history.LogRecord;

import java.util.ArrayList;

public class RegisterSeries {
    RegisterId register;
    ArrayList<LogRecord> values;

    RegisterSeries(RegisterId registerId) {
        register = registerId;
        values = new ArrayList<>();
    }
}
