package com.selvomex.readyapp.reading.calc;

import kmp.message.SignalWarningFragment;

import app.history.LogRecord;

import java.util.ArrayList;

/**
 * Values are held in arrival order, and list position 0 is logger entry 1.
 */
public class RegisterSeries {
    SignalWarningFragment register;
    ArrayList<LogRecord> values;

    RegisterSeries(SignalWarningFragment registerId) {
        register = registerId;
        values = new ArrayList<>();
    }
}
