/*
 * Holds a device's reported settings, its wM-Bus extended identities and three connection
 * timestamps, and renders them as a multi-line text report in toString. Callers fill the public
 * fields, and the report reads them as they stand at the moment it is built.
 */
package com.selvomex.readyapp.order.status;

import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusExtendedIdentity;
import com.selvomex.readyapp.util.DateUtils;

import meter.base.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceStatus extends StatusBase {

    /**
     * Starts at -1 until a caller assigns it, and toString prints the raw number.
     */
    public int operationState = -1;
    public long dataTransportInterval = 0;
    public long dataSampleIntervalDefault = 0;
    public String serialNumber;
    public List<WMBusExtendedIdentity> wMBusExtendedIdentities = new ArrayList<>();
    /**
     * These three times are epoch seconds, since toString multiplies each by 1000 before building
     * a Date. With both start and internet time at their default 0, the report says the connection
     * has not started.
     */
    public long connectionStartTime;
    public long internetTime;
    public long ackTime;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtil.NEWLINE);
        sb.append("SerialNumber: ");
        sb.append(serialNumber);
        sb.append(StringUtil.NEWLINE);
        sb.append("OperationState: ");
        sb.append(operationState);
        sb.append(StringUtil.NEWLINE);
        sb.append("DataTransportInterval: ");
        sb.append(dataTransportInterval);
        sb.append(StringUtil.NEWLINE);
        sb.append("DataSampleIntervalDefault: ");
        sb.append(dataSampleIntervalDefault);
        sb.append(StringUtil.NEWLINE);
        sb.append(" WMBusExtendedIdentities: ");
        sb.append(StringUtil.NEWLINE);
        for (WMBusExtendedIdentity i : wMBusExtendedIdentities) {
            sb.append(" - ");
            sb.append(i);
            sb.append(StringUtil.NEWLINE);
        }
        // Equal start and internet times are treated as no connection, and the report ends here
        // without any timestamps.
        if (connectionStartTime == internetTime) {
            sb.append(" ");
            sb.append("System connection not started.");
            return sb.toString();
        }
        sb.append(" ");
        sb.append("System connection: ");
        sb.append("Started at: ");
        sb.append(DateUtils.formatUtc(new Date(connectionStartTime * 1000)));
        sb.append(" ");
        sb.append("Got Internet at: ");
        sb.append(DateUtils.formatUtc(new Date(internetTime * 1000)));
        // An ACK counts only if it is strictly later than the start. For example, start 100 and
        // ack 100 take the no-ACK branch, which still prints the ackTime value.
        if (ackTime > connectionStartTime) {
            sb.append(" ");
            sb.append("Received ACK: ");
            sb.append(DateUtils.formatUtc(new Date(ackTime * 1000)));
            return sb.toString();
        }
        sb.append(" ");
        sb.append("and did not receive ACK from server! ");
        sb.append(DateUtils.formatUtc(new Date(ackTime * 1000)));
        return sb.toString();
    }
}
