/*
 * Carries one reading for an order meter: its register values and read time, plus an optional
 * source model, label, DeviceType and status text. Its status and id are taken from the order
 * meter.
 */
package com.selvomex.readyapp.orderexecution;

import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.RegisterValue;

import app.devices.MeterModel;
import app.telegram.decode.DeviceType;

import java.util.Date;
import java.util.List;

public class PendingMeterReading {
    public String statusText = null;
    public String detail = null;
    public List<RegisterValue> registerValues;

    DeviceType telegram = null;
    MeterModel source;
    String label;
    Date readTime = null;
    int timeMinutes;

    private final OrderMeter meter;

    public PendingMeterReading(OrderMeter meter, MeterModel source, String label, List<RegisterValue> registerValues, Date readTime) {
        // The meter, register values and read time are required, and a null for any of them throws
        // IllegalArgumentException; source and label may be null.
        if (meter == null) throw new IllegalArgumentException("Missing orderExecutionRequestMeter");
        if (registerValues == null) throw new IllegalArgumentException("Missing registerValues");
        if (readTime == null) throw new IllegalArgumentException("Missing readTime");

        this.meter = meter;
        this.source = source;
        this.label = label;
        this.registerValues = registerValues;
        this.readTime = readTime;
    }

    public MeterOrderStatus getStatus() {
        return meter.getStatus();
    }

    public OrderMeter getMeter() {
        return meter;
    }

    public String getMeterId() {
        return meter.getId();
    }
}
