/*
 * Pairs a meter's persisted order status with its cached meter data and derives from them the
 * state that the session queries: read when the status has a read time, failed after more than two
 * failed attempts, and notification text for read meters with info codes to report. A display
 * label is built once at construction, and only for meters with valid coordinates. The
 * notification text is built lazily by ensureExtraText and kept once it exists. The comparator
 * orders meters for display by street and house number.
 */
package com.selvomex.readyapp.orderexecution;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.ui.map.InfoTextBuilder;

import java.util.Comparator;

/**
 * Represents a meter that is part of an order execution
 */
public class OrderMeter {
    /**
     * Sorts by street name with nulls first, then by house number parsed as an integer. Blank or
     * non-numeric numbers such as "12A" become -1 and sort before numbered houses.
     */
    public static final Comparator<OrderMeter> ORDER_COMPARATOR = new Comparator<OrderMeter>() {
        @Override
        public int compare(OrderMeter a, OrderMeter b) {
            return ComparisonChain.start()
                    .compare(a.meter.streetName, b.meter.streetName, Ordering.natural().nullsFirst())
                    .compare(parseHouseNumber(a.meter.houseNumber), parseHouseNumber(b.meter.houseNumber))
                    .compare(parseHouseNumber(a.meter.houseNumber), parseHouseNumber(b.meter.houseNumber))
                    .result();
        }

        private int parseHouseNumber(String arg) {
            if (TextUtils2.isNullOrBlank(arg)) return -1;
            try {
                return Integer.parseInt(arg);
            } catch (NumberFormatException err) {
                return -1;
            }
        }
    };

    final MeterOrderStatus status;
    final CachedMeter meter;

    private final String label;

    private String extraText;

    private Exception lastException;
    private int retryCount = 0;

    public OrderMeter(MeterOrderStatus status, CachedMeter meter) {
        // Both parts are required; a null for either throws IllegalArgumentException.
        if (status == null) throw new IllegalArgumentException("MeterOrderStatus was null");
        if (meter == null) throw new IllegalArgumentException("CachedMeter was null");

        this.status = status;
        this.meter = meter;

        InfoTextBuilder txt = new InfoTextBuilder();

        // Meters without valid coordinates get no label, so getFullLabel shows only their
        // notification text, if there is any.
        if (meter.hasValidCoordinates()) {
            label = txt.buildDescription(meter.address, meter.address2, meter.stateAbbreviation, meter.postalCode, meter.city, meter.meterType, meter.note);
            if (ensureExtraText()) {
                extraText = txt.buildInfoCodesText(meter.measurePoints);
            }
        } else {
            label = null;
        }
    }

    public void markFailed(Exception error) {
        // Setting the attempts to 3 makes isFailed true at once, since it needs more than two.
        status.failedAttempts = 3;
        lastException = error;
    }

    public String getDisplayName() {
        // Example: with retryCount 2 the name is the formatted address followed by " #2"; with 0
        // the suffix is left off.
        return retryCount > 0 ? meter.getFormattedAddress() + " #" + retryCount : meter.getFormattedAddress();
    }

    public String getEncryptionKey() {
        return meter.encryptionKey;
    }

    public Exception getFailure() {
        return lastException;
    }

    public String getInternalMeterType() {
        return meter.internalMeterType;
    }

    public double getLatitude() {
        // Throws NullPointerException or NumberFormatException when the stored value is null or
        // not a number.
        return Double.parseDouble(meter.latitude);
    }

    public double getLongitude() {
        return Double.parseDouble(meter.longitude);
    }

    public String getManufacturerDevice() {
        return meter.manufacturerDevice;
    }

    public MeterOrderStatus getStatus() {
        return status;
    }

    public String getId() {
        return meter.serialNumber;
    }

    public String getFullLabel() {
        return (label == null ? "" : label) + (extraText == null ? "" : extraText);
    }

    public String getStreetName() {
        return meter.streetName;
    }

    /**
     * Builds the text at most once. The meter must be read, have measure points, have been read at
     * exactly the meter's lastRead time, and carry a code from the notify list. Returns whether
     * text exists, including text set earlier or through setExtraText.
     */
    public boolean ensureExtraText() {
        if (status.readTime != null && extraText == null) {
            if (meter != null && meter.measurePoints != null && meter.measurePoints.size() > 0) {
                if (status.readTime.equals(meter.lastRead)) {
                    if (OrderExecutionUtil.hasInfoCodesToNotify(meter)) {
                        extraText = new InfoTextBuilder().buildInfoCodesText(meter.measurePoints);
                    }
                }
            }
        }

        return extraText != null;
    }

    boolean hasValidCoordinates() {
        return meter.hasValidCoordinates();
    }

    public boolean isFailed() {
        return status.failedAttempts > 2;
    }

    boolean hasValidEncryptionKey() {
        return meter.encryptionKey != null && meter.encryptionKey.length() > 0 && !meter.encryptionKey.equals("00000000000000000000000000000000");
    }

    @Override
    public String toString() {
        return meter != null ? meter.serialNumber : "null";
    }

    /**
     * An unread meter is never done. A read meter without notification text is always done; one
     * with text is done only when onlyPendingNotifications is false, so listing notification
     * meters keeps it.
     */
    boolean isReadDone(boolean onlyPendingNotifications) {
        if (status.readTime != null) {
            return ensureExtraText() ? !onlyPendingNotifications : true;
        } else return false;
    }

    void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public String getConsumptionType() {
        return meter.consumptionType;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
