/*
 * Holds a request body that Gson writes under the JSON names given by @SerializedName. Time values
 * are kept in whole seconds, and each getter and setter pair converts to or from milliseconds by
 * multiplying or integer-dividing by 1000. The constructor presets device type and version to a
 * wildcard, so a caller only overrides them when it knows the real values.
 */
package com.selvomex.readyapp.installationcheck.radiosurvey.dto;

import com.google.gson.annotations.SerializedName;

/**
 * The request model
 */
public class EndpointQualityIndicatorRequest {

    @SerializedName("endpointDeviceType")
    public int endpointDeviceType;
    @SerializedName("endpointManufacturerID")
    public String endpointManufacturerId;
    @SerializedName("endpointSerialNumber")
    public int endpointSerialNumber;
    @SerializedName("endpointInstallationType")
    public int endpointInstallationType;
    @SerializedName("endpointVersion")
    public int endpointVersion;
    @SerializedName("installModeActivationTimestamp")
    public Long installModeActivationTimestamp;
    @SerializedName("gps")
    public GPS gps;
    @SerializedName("systemIdentifier")
    public int systemIdentifier;
    @SerializedName("evaluationIntervalEnd")
    public Long evaluationIntervalEnd;
    @SerializedName("evaluationIntervalStart")
    public long evaluationIntervalStart;

    /**
     * 0xFF is 255, the starting value of both fields; Gson skips static fields by default, so this
     * constant never appears in the JSON.
     */
    private static int WILDCARD = 0xFF;  // wildcard value for device type and version

    public EndpointQualityIndicatorRequest() {
        endpointDeviceType = WILDCARD;
        endpointVersion = WILDCARD;
    }

    /**
     * evaluationIntervalEnd is a boxed Long, so it must be set first; a null value throws
     * NullPointerException on unboxing. For example, 5 s gives 5000 ms.
     */
    public long getEvaluationIntervalEndInMilliseconds() {
        return evaluationIntervalEnd * 1000;
    }

    /**
     * Integer division drops the sub-second part: 1999 ms is stored as 1 s and reads back as 1000
     * ms.
     */
    public void setEvaluationIntervalEndFromMilliseconds(long evaluationIntervalEnd) {
        this.evaluationIntervalEnd = evaluationIntervalEnd / 1000;
    }

    /**
     * The long multiplication avoids int overflow; for example, 7 s gives 7000 ms.
     */
    public long getEvaluationIntervalStartInMilliseconds() {
        return evaluationIntervalStart * 1000;
    }

    public void setEvaluationIntervalStartFromMilliseconds(long evaluationIntervalStart) {
        this.evaluationIntervalStart = evaluationIntervalStart / 1000;
    }

    /**
     * Like the interval end, this unboxes a Long and throws NullPointerException if the timestamp
     * was never set.
     */
    public long getInstallModeActivationTimestampInMilliseconds() {
        return installModeActivationTimestamp * 1000;
    }

    public void setInstallModeActivationTimestampFromMilliseconds(long installModeActivationTimestamp) {
        this.installModeActivationTimestamp = installModeActivationTimestamp / 1000;
    }
}
