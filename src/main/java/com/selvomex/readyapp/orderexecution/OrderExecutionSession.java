/*
 * Holds one order execution together with its meters, keyed by meter serial number when built by
 * getLatestFinishedOrder, and answers which meters are pending, readable, read or failed. The read
 * and notification counts are computed once from the stored statuses at construction, and after
 * that they change only through the increment methods, which the simulated-read path calls after
 * it persists a read. Most queries walk the meter map and ask each OrderMeter for its read time,
 * failure state and notification text, so their answers follow any change made to those objects.
 */
package com.selvomex.readyapp.orderexecution;

import com.selvomex.readyapp.db.model.OrderExecution;
import com.selvomex.readyapp.db.model.RegisterValue;

import f.b.b.match.ObisCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderExecutionSession {
    public final OrderExecution orderExecution;
    public final HashMap<String, OrderMeter> meters;
    private int readCount = 0;
    private int notificationCount = 0;

    public OrderExecutionSession(OrderExecution orderExecution, HashMap<String, OrderMeter> meters) {
        this.orderExecution = orderExecution;
        this.meters = meters;
        initializeCounts();
    }

    /**
     * A meter counts as read when its status has a read time. For each of its register values that
     * is an info code with a non-zero value, the notification count rises by one if the meter has,
     * or can now build, notification text. Example: a read meter with two such registers and with
     * text adds 1 read and 2 notifications.
     */
    private void initializeCounts() {
        HashMap<String, OrderMeter> idToMeter = meters;

        // A null map leaves both counts at zero.
        if (idToMeter == null)
            return;

        for (HashMap.Entry<String, OrderMeter> e : idToMeter.entrySet()) {
            OrderMeter m = e.getValue();
            if (m.getStatus().readTime != null) {
                // read
                incrementReadCount();

                // check notifications
                if (m.getStatus().registerValues != null) {
                    for (RegisterValue v : m.getStatus().registerValues) {
                        if (ObisCodes.isInfoCode(v.obisCode) && v.value.signum() != 0) {
                            if (m.ensureExtraText()) {
                                incrementNotificationCount();
                            }
                        }
                    }
                }
            }
        }
    }

    public List<OrderMeter> getMeters(boolean onlyNotificationMeters) {
        return listMeters(onlyNotificationMeters, false);
    }

    /**
     * Returns the meter only while it is unread and not failed; an unknown id, a read meter or a
     * failed meter gives null.
     */
    public OrderMeter getReadableMeter(String meterId) {
        OrderMeter orderMeter = meters.get(meterId);

        if (orderMeter != null && orderMeter.getStatus().readTime == null && !orderMeter.isFailed()) {
            return orderMeter;
        }

        return null;
    }

    public List<String> getFailedMeterIds() {
        List<String> failedMeters = new ArrayList<>();
        for (HashMap.Entry<String, OrderMeter> e : meters.entrySet()) {
            OrderMeter m = e.getValue();
            if (m.isFailed()) {
                failedMeters.add(m.getId());
            }
        }

        return failedMeters;
    }

    public List<OrderMeter> getAllMeters() {
        return new ArrayList<>(meters.values());
    }

    public List<OrderMeter> getPendingMeters() {
        return getMeters(false);
    }

    public List<String> getPendingMeterIds() {
        List<String> meterIds = new ArrayList<>();
        for (HashMap.Entry<String, OrderMeter> e : meters.entrySet()) {
            OrderMeter m = e.getValue();
            if (m.status.readTime == null && !m.isFailed()) {
                meterIds.add(m.getId());
            }
        }

        return meterIds;
    }

    public List<OrderMeter> getReadableMeters() {
        return getReadableMeters(false);
    }

    public int getMeterCount() {
        if (meters == null) return 0;

        return meters.size();
    }

    public int getFailedMeterCount() {
        return getFailedMeterIds().size();
    }

    public int getReadCount() {
        return readCount;
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    /**
     * Collects the gateway serial number of each read meter, not its map key.
     */
    public List<String> getReadMeterIds() {
        List<String> meterIds = new ArrayList<>();
        for (HashMap.Entry<String, OrderMeter> e : meters.entrySet()) {
            OrderMeter m = e.getValue();
            if (m.status.readTime != null) {
                meterIds.add(m.meter.gatewaySerialNumber);
            }
        }

        return meterIds;
    }

    public void incrementNotificationCount() {
        notificationCount++;
    }

    public void incrementReadCount() {
        readCount++;
    }

    /**
     * Null and failed entries are always dropped. A read meter stays listed only when
     * onlyNotificationMeters is true and it carries notification text (see OrderMeter.isReadDone).
     * When excludeFailed is true, meters without valid coordinates are dropped as well.
     */
    private List<OrderMeter> listMeters(boolean onlyNotificationMeters, boolean excludeFailed) {
        List<OrderMeter> pendingMeters = new ArrayList<>();
        for (HashMap.Entry<String, OrderMeter> e : meters.entrySet()) {
            OrderMeter m = e.getValue();
            if (m != null && !m.isReadDone(onlyNotificationMeters) && !m.isFailed() && (!excludeFailed || m.hasValidCoordinates())) {
                pendingMeters.add(m);
            }
        }
        return pendingMeters;
    }

    public List<OrderMeter> getReadableMeters(boolean onlyNotificationMeters) {
        return listMeters(onlyNotificationMeters, true);
    }

    /**
     * An empty pending list counts as all readable.
     */
    public boolean allPendingMetersReadable() {
        for (OrderMeter om : getPendingMeters()) {
            if (!OrderExecutionUtil.isOrderMeterReadable(om)) {
                return false;
            }
        }

        return true;
    }

    public boolean isMeterRead(String meterSerialNumber) {
        OrderMeter meter = meters.get(meterSerialNumber);
        return meter != null && meter.getStatus().readTime != null;
    }

    public OrderMeter getMeter(String meterSerialNumber) {
        return meters.get(meterSerialNumber);
    }

    /**
     * Unlike getReadableMeter, this does not check whether the meter has failed.
     */
    public boolean canReadMeter(String meterId, boolean onlyNotificationMeters) {
        OrderMeter meter = meters.get(meterId);
        return meter != null && !meter.isReadDone(onlyNotificationMeters);
    }

    /**
     * Checks every meter, read or not; an empty map gives true.
     */
    public boolean allMetersReadable() {
        for (OrderMeter om : meters.values()) {
            if (!OrderExecutionUtil.isOrderMeterReadable(om)) {
                return false;
            }
        }

        return true;
    }
}
