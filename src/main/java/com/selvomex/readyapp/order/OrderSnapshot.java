/*
 * Holds one order in memory: the Order row, its commands and its meters keyed by serial number,
 * with queries that sort meters into pending, failed, done, sendable and active sets. Each query
 * walks the map once and asks the OrderMeter for its own state (isRetryable, isFailed, isDone,
 * hasValidCoordinates), so the counts stay consistent with the lists. OrderUtils fills the fields
 * directly through loadOrder, createSingleCommandOrder and createOrderForDevice. The meters field
 * must be set before any query is called, and orderCommands must be set before toString is called.
 */
package com.selvomex.readyapp.order;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Order;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.order.status.OrderMeter;
import com.selvomex.readyapp.order.status.StatusHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderSnapshot {

    public Order order;

    /**
     * Keyed by OrderMeter serial number, so a later put for the same serial replaces the earlier
     * meter.
     */
    public HashMap<String, OrderMeter> meters;
    List<OrderCommand> orderCommands;


    /**
     * Returns null for a serial number that is not in the order.
     */
    OrderMeter getMeter(String serialNumber) {
        return meters.get(serialNumber);
    }


    List<OrderMeter> getFailedMeters() {
        List<OrderMeter> output = new ArrayList<>();
        for (OrderMeter meter : meters.values()) {
            if (meter.isFailed()) {
                output.add(meter);
            }
        }

        return output;
    }


    int getFinishedCount() {
        // Counts meters, not commands; the result never goes below zero because countPending
        // counts a subset of the same map.
        return getMeterCount() - countPending();
    }


    List<String> getPendingMeterNames() {
        List<OrderMeter> pendingMeters = getPendingMeters();
        List<String> output = new ArrayList<>();
        for (OrderMeter meter : pendingMeters) {
            output.add(meter.serialNumber);
        }

        return output;
    }

    /**
     * A meter counts as pending when it is retryable, the same test getPendingMeters uses, so this
     * always equals getPendingMeters().size().
     */
    public int countPending() {
        int pending = 0;
        for (OrderMeter meter : meters.values()) {
            if (meter.isRetryable()) {
                pending++;
            }
        }

        return pending;
    }


    List<OrderMeter> getPendingMeters() {
        List<OrderMeter> output = new ArrayList<>();
        for (OrderMeter meter : meters.values()) {
            if (meter.isRetryable()) {
                output.add(meter);
            }
        }

        return output;
    }


    /**
     * Meters without valid coordinates are left out whatever their state.
     */
    public List<OrderMeter> getSendableMeters() {
        List<OrderMeter> output = new ArrayList<>();
        for (OrderMeter meter : meters.values()) {
            if (!meter.hasValidCoordinates()) {
                continue;
            }

            // Retryable and failed meters are both sendable, but done meters are not; with A
            // retryable, B failed and C done, all with valid coordinates, the result is [A, B] in
            // map iteration order.
            if (meter.isRetryable() || meter.isFailed()) {
                output.add(meter);
            }
        }

        return output;
    }

    /**
     * As in getSendableMeters, meters without valid coordinates are never counted.
     */
    public int countActive() {
        int completed = 0;
        for (OrderMeter meter : meters.values()) {
            if (!meter.hasValidCoordinates()) {
                continue;
            }

            // Unlike getSendableMeters, this counts done meters and skips failed ones; for the
            // same A, B and C it returns 2.
            if (meter.isRetryable() || meter.isDone()) {
                completed++;
            }
        }

        return completed;
    }

    int countDone() {
        int completed = 0;
        for (OrderMeter meter : meters.values()) {
            if (meter.isDone()) {
                completed++;
            }
        }

        return completed;
    }


    int getMeterCount() {
        return meters.size();
    }


    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("OrderObj: {");

        b.append("Meters: {");
        // Meter order follows HashMap iteration, and each entry leaves a trailing separator, e.g.
        // "Meters: {A, B, }".
        for (OrderMeter meter : meters.values()) {
            b.append(meter.serialNumber);
            b.append(", ");
        }
        b.append("}, ");

        b.append("OrderCommands: {");
        for (OrderCommand command : orderCommands) {
            b.append(command.optionName);
            b.append(", ");
        }
        b.append("}");

        b.append("}");

        return b.toString();
    }


    int countFailed() {
        int failed = 0;
        for (OrderMeter meter : meters.values()) {
            if (meter.isFailed()) {
                failed++;
            }
        }

        return failed;
    }


    void applyResult(PersistenceManager dbManager, String serialNumber, OrderCommand command, StatusHolder statusHolder) {
        // Throws NullPointerException when the serial number has no meter; otherwise the
        // OrderMeter updates its own state from the command result.
        meters.get(serialNumber).applyResult(dbManager, command, statusHolder);
    }
}
