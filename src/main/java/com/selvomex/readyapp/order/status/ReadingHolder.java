/*
 * Result that collects serialized registers in a list that callers append to.
 */
package com.selvomex.readyapp.order.status;

import kmp.message.SerializedRegister;

import java.util.ArrayList;
import java.util.List;

public class ReadingHolder extends StatusBase {
    public List<SerializedRegister> readings = new ArrayList<>();
}
