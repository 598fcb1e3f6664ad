/*
 * Represents one meter inside an order together with the per-command status rows that track its
 * work. It is built from a cached meter, from a cached meter reached through its gateway, or from
 * an infrastructure draft. applyResult and setStatusOnUnprocessed add or update rows and then
 * derive the meter's JobState through computeStatus. An attempt counter with a fixed limit of 3
 * decides between retrying and giving up, while the ErrorCode and the last StatusBase result
 * record the outcome. COMPARATOR sorts meters by street, house number and serial number.
 */
package com.selvomex.readyapp.order.status;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.order.OrderUtils;
import com.selvomex.readyapp.util.TextHelper;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.InfrastructureDraft;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.db.model.OrderCommandStatus;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import app.util.AppLog;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class OrderMeter {

    public final String serialNumber;
    public final String consumptionType;
    public final String manufacturerDevice;
    public final String internalMeterType;
    public final String encryptionKey;
    public final String meterType;

    public final String note;
    public final String meterId;

    public final int gatewayId;
    /**
     * Location and address data taken at construction. Its address fields stay mutable so that
     * appendSuffix can change them.
     */
    public final MeterData2 meterData;

    /**
     * applyResult and setStatusOnUnprocessed add and edit rows in place. The list passed to the
     * constructor is stored by reference, so it must accept add.
     */
    public List<OrderCommandStatus> commandStatuses;
    /**
     * Number of rows needed before the meter can count as DONE; with fewer rows allDone is always
     * false.
     */
    private int expectedCount;
    private int attempts;
    private ErrorCode error;
    public StatusBase result;
    /**
     * Stays null until applyResult or setStatusOnUnprocessed assigns it, and isDone, isFailed and
     * isRetryable all dereference it.
     */
    public JobState status;

    public static class MeterData2 {
        public final String latitude;
        public final String longitude;
        /**
         * Filled differently per source: from a CachedMeter these are copied from fields, from a
         * draft streetName and houseNumber are derived from the address.
         */
        public final String streetName, houseNumber, city, postalCode, stateAbbreviation;
        public String address;
        public String addressSuffix;

        public String getFullAddress() {
            return TextHelper.joinNonEmpty(address, addressSuffix);
        }

        /**
         * Copies the cached meter's address fields one to one, with address2 as the suffix.
         */
        MeterData2(CachedMeter m) {
            this.latitude = m.latitude;
            this.longitude = m.longitude;
            this.address = m.address;
            this.addressSuffix = m.address2;
            this.streetName = m.streetName;
            this.houseNumber = m.houseNumber;
            this.city = m.city;
            this.postalCode = m.postalCode;
            this.stateAbbreviation = m.stateAbbreviation;
        }

        MeterData2(InfrastructureDraft infrastructureDraft) {
            this.latitude = infrastructureDraft.getLatitude();
            this.longitude = infrastructureDraft.getLongitude();
            this.address = infrastructureDraft.getAddress();
            this.addressSuffix = infrastructureDraft.address2;
            this.streetName = TextHelper.extractName(this.address);
            this.houseNumber = TextHelper.extractNumber(this.address);
            this.city = infrastructureDraft.getCity();
            this.postalCode = infrastructureDraft.getPostalCode();
            this.stateAbbreviation = null;
        }

        /**
         * The marker goes on the suffix if it has text, otherwise on the address. For example,
         * index 2 with address "Main 5" and a blank suffix gives address "Main 5 #2". A blank
         * address leaves both fields untouched.
         */
        public void appendSuffix(int index) {
            if(address != null && !TextUtils2.isNullOrBlank(address)){
                if(addressSuffix != null && !TextUtils2.isNullOrBlank(addressSuffix)){
                    addressSuffix = addressSuffix + " #" + index;
                } else {
                    address += " #" + index;
                }
            }
        }
    }

    /**
     * Direct form: the meter's own serial number serves as both serialNumber and meterId, and its
     * own encryption key is used.
     */
    public OrderMeter(CachedMeter cachedMeter, List<OrderCommandStatus> commandStatuses, int expected, ErrorCode error, int attempts) {
        if(cachedMeter == null){
            throw new IllegalArgumentException("Missing cachedMeter");
        }

        meterData = new MeterData2(cachedMeter);
        serialNumber = cachedMeter.serialNumber;
        meterId = serialNumber;
        encryptionKey = cachedMeter.encryptionKey;
        meterType = cachedMeter.meterType;
        note = cachedMeter.note;
        consumptionType = cachedMeter.consumptionType;
        manufacturerDevice = cachedMeter.manufacturerDevice;
        internalMeterType = cachedMeter.internalMeterType;
        // gatewayId is read from cachedMeter.meterId here and in the gateway form. It is passed to
        // OrderUtils.createStatus for every new status row.
        gatewayId = cachedMeter.meterId;

        this.commandStatuses = commandStatuses;
        expectedCount = expected;
        this.attempts = attempts;
        this.error = error;
        this.result = null;
    }

    /**
     * Gateway form: serialNumber and encryptionKey belong to the gateway, while meterId keeps the
     * meter's own serial.
     */
    public OrderMeter(CachedMeter cachedMeter, String gwEncryptionKey, List<OrderCommandStatus> commandStatuses, int expected, ErrorCode error, int attempts) {
        if (cachedMeter == null) {
            throw new IllegalArgumentException("Missing cachedMeter");
        }
        if (gwEncryptionKey == null) {
            throw new IllegalArgumentException("Missing gatewayEncryptionKey");
        }
        meterData = new MeterData2(cachedMeter);
        serialNumber = cachedMeter.gatewaySerialNumber;
        meterId = cachedMeter.serialNumber;
        encryptionKey = gwEncryptionKey;
        meterType = cachedMeter.meterType;
        note = cachedMeter.note;
        consumptionType = cachedMeter.consumptionType;
        manufacturerDevice = cachedMeter.manufacturerDevice;
        internalMeterType = cachedMeter.internalMeterType;
        gatewayId = cachedMeter.meterId;

        this.commandStatuses = commandStatuses;
        expectedCount = expected;
        this.attempts = attempts;
        this.error = error;
        this.result = null;
    }

    /**
     * Draft form: there is no gateway, so gatewayId is -1 and the meter type and device fields are
     * fixed defaults.
     */
    public OrderMeter(InfrastructureDraft infrastructureDraft, List<OrderCommandStatus> commandStatuses, int expected, ErrorCode error, int attempts) {
        if(infrastructureDraft == null){
            throw new IllegalArgumentException("Missing cachedInfrastructure");
        }

        meterData = new MeterData2(infrastructureDraft);
        serialNumber = infrastructureDraft.serialNumber;
        meterId = serialNumber;
        encryptionKey = infrastructureDraft.encryptionKey;
        meterType = null;
        note = infrastructureDraft.getNote();
        consumptionType = "Unknown";
        manufacturerDevice = "";
        internalMeterType = null;
        gatewayId = -1;

        this.commandStatuses = commandStatuses;
        expectedCount = expected;
        this.attempts = attempts;
        this.error = error;
        this.result = null;
    }

    /**
     * Records the outcome of one command. The error is always overwritten from the holder, even
     * with null; then the matching row is updated or a new one is created, and finally result and
     * status are refreshed.
     */
    public void applyResult(PersistenceManager pm, OrderCommand orderCommand, StatusHolder statusHolder){
        error = statusHolder.error;

        boolean found = false;
        // There is no break, so every row with the same commandId gets the new code, time and
        // modified flag.
        for (OrderCommandStatus existingOcs : commandStatuses) {
            if(existingOcs.orderCommand.commandId.equals(orderCommand.commandId)){
                // Stored as the JobState's integer code, which the allDone, anyFailed and
                // anyTimedOut checks compare against.
                existingOcs.status = statusHolder.state.convert();
                existingOcs.timeUtc = new Date();
                existingOcs.modified = true;
                found = true;
            }
        }
        if(!found){
            // If a status row cannot be created the failure is logged and skipped, so the row count stays
            // below expectedCount and the meter cannot reach DONE.
            try {
                OrderCommandStatus ocs = OrderUtils.createStatus(pm, statusHolder.state, orderCommand, gatewayId);
                commandStatuses.add(ocs);
            } catch (Exception e) {
                AppLog.logVerbose("OrderMeter", "Failed to create status for command " + orderCommand.commandId + ": " + e);
            }

        }

        this.result = statusHolder.result;
        this.status = computeStatus();
    }

    public void setFailedOnUnprocessed(PersistenceManager pm, List<OrderCommand> orderCommands){
        setStatusOnUnprocessed(pm, orderCommands, JobState.FAILED);
    }

    public void setCanceledOnUnprocessed(PersistenceManager pm, List<OrderCommand> orderCommands){
        setStatusOnUnprocessed(pm, orderCommands, JobState.CANCELED);
    }

    /**
     * Gives each command without a row a new row in newState, while commands that already have a
     * row keep it unchanged, whatever its state. For example, with a DONE row for A and commands A
     * and B under FAILED, one FAILED row is added for B and status becomes FAILED.
     */
    private void setStatusOnUnprocessed(PersistenceManager pm, List<OrderCommand> orderCommands, JobState newState){
        if(orderCommands != null){
            for (OrderCommand oc : orderCommands) {
                boolean found = false;

                for (OrderCommandStatus existingOcs : commandStatuses) {
                    if(existingOcs.orderCommand.commandId.equals(oc.commandId)){
                        found = true;
                    }
                }

                if(!found){
                    try {
                        OrderCommandStatus ocs = OrderUtils.createStatus(pm, newState, oc, gatewayId);
                        commandStatuses.add(ocs);
                    } catch (Exception e) {
                        AppLog.logVerbose("OrderMeter", "Failed to create status for command " + oc.commandId + ": " + e);
                    }
                }
            }
        } else {
            // With a null list nothing is added, but status is still recomputed below.
            AppLog.logVerbose("OrderMeter", "Failed to setStatusOnAllUnprocessedCommands, orderCommands was nulll");
        }

        this.status = computeStatus();
    }

    public int getAttempts() {
        return attempts;
    }

    /**
     * The "0.0" test is an exact string match, so values such as "0" or "0.00" pass.
     */
    public boolean hasValidCoordinates() {
        // Both coordinates must be non-null, non-empty and not "0.0".
        return this.meterData.latitude != null
                && this.meterData.longitude != null
                && !this.meterData.latitude.isEmpty()
                && !this.meterData.longitude.isEmpty()
                && !this.meterData.latitude.equals("0.0")
                && !this.meterData.longitude.equals("0.0");
    }

    public void incrementAttempts(){
        attempts++;
    }

    /**
     * Attempts 0, 1 and 2 allow a retry. After the third incrementAttempts, or after
     * markExhausted, the meter is no longer retryable.
     */
    public boolean canRetry(){
        return attempts < 3;
    }

    /**
     * isFailed and isRetryable split every meter that is not DONE by the attempt limit, and a DONE
     * meter is neither.
     */
    public boolean isFailed(){
        return !isDone() && !canRetry();
    }

    public boolean isRetryable(){
        return !isDone() && canRetry();
    }

    public boolean isDone(){
        return status.equals(JobState.DONE);
    }

    public void setError(ErrorCode error) {
        this.error = error;
    }

    public ErrorCode getError() {
        return error;
    }

    /**
     * Checks run in priority order. DONE needs at least expectedCount rows, all DONE; otherwise
     * any FAILED row wins over any TIMEOUT row, and anything else is RUNNING. For example,
     * expectedCount 3 with rows DONE, DONE gives RUNNING, while rows DONE, TIMEOUT, FAILED give
     * FAILED.
     */
    public JobState computeStatus() {
        if(allDone(commandStatuses)){
            return JobState.DONE;
        } else if(anyFailed(commandStatuses)){
            return JobState.FAILED;
        } else if(anyTimedOut(commandStatuses)){
            return JobState.TIMEOUT;
        } else {
            return JobState.RUNNING;
        }
    }

    public void clearError(){
        this.error = null;
    }

    public void resetAttempts(){
        attempts = 0;
    }

    public void markExhausted(){
        attempts = 3;
    }

    /**
     * Only the row codes change here. The status field keeps its previous value until applyResult
     * or setStatusOnUnprocessed recomputes it.
     */
    public void resetCommandStatuses(){
        for (OrderCommandStatus statusRow : commandStatuses) {
            statusRow.status = JobState.RUNNING.convert();
        }
    }

    private boolean allDone(List<OrderCommandStatus> commandStatuses) {
        if(commandStatuses.size() < expectedCount){
            return false;
        }

        for (OrderCommandStatus statusRow : commandStatuses) {
            if(statusRow.status != JobState.DONE.convert()){
                return false;
            }
        }

        return true;
    }

    private boolean anyFailed(List<OrderCommandStatus> commandStatuses) {
        if(commandStatuses.size() < 1){
            return false;
        }

        for (OrderCommandStatus statusRow : commandStatuses) {
            if(statusRow.status == JobState.FAILED.convert()){
                return true;
            }
        }

        return false;
    }

    private boolean anyTimedOut(List<OrderCommandStatus> commandStatuses) {
        if(commandStatuses.size() < 1){
            return false;
        }

        for(OrderCommandStatus statusRow : commandStatuses){
            if(statusRow.status == JobState.TIMEOUT.convert()){
                return true;
            }
        }

        return false;
    }

    /**
     * Orders by meterData.streetName, then meterData.houseNumber as an integer, then serialNumber as an
     * integer.
     */
    public static final Comparator<OrderMeter> COMPARATOR = new Comparator<OrderMeter>() {

        @Override
        public int compare(OrderMeter a, OrderMeter b) {
            // Street names compare in natural order with null first. House number and serial
            // number compare as parsed integers via sortKey.
            return ComparisonChain.start().compare(a.meterData.streetName, b.meterData.streetName, Ordering.natural().nullsFirst())
                    .compare(sortKey(a.meterData.houseNumber), sortKey(b.meterData.houseNumber))
                    .compare(sortKey(a.serialNumber), sortKey(b.serialNumber))
                    .result();
        }

        // Blank or non-numeric text maps to -1, so it sorts before any non-negative number and
        // ties with other unparsable values. For example, "12A" and "" both give -1 and sort ahead
        // of "3".
        private int sortKey(String value){
            if(TextUtils2.isNullOrBlank(value)) return -1;

            try {
                return Integer.parseInt(value);
            } catch (final NumberFormatException ignored) {
                return -1;
            }
        }
    };
}
