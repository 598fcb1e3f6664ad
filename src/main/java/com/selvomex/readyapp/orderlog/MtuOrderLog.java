/*
 * Builds a JSON activity log for one MTU session using Gson trees. A static factory fixes the
 * session description, start time and app device id in sessionInfo. Each log method then validates
 * its arguments and appends one single-key object to the events array, in call order. toString
 * attaches the events under "Changes" and serializes the whole session, while the Parcelable
 * methods carry sessionInfo and events as two separate JSON strings that the parcel constructor
 * parses back in the same order.
 */
package com.selvomex.readyapp.orderlog;

import android.os.Parcel;
import android.os.Parcelable;

import f.b.b.crypto.dto.PackitFileDto;
import com.selvomex.readyapp.ami.ParcelableSettings;
import com.selvomex.readyapp.meter.DeviceUpdateManager;
import com.selvomex.readyapp.model.DeviceCheckError;
import com.selvomex.readyapp.model.DeviceData;
import com.selvomex.readyapp.model.CollectorData;
import com.selvomex.readyapp.order.status.InstallStep;
import com.selvomex.readyapp.order.status.ReadResult;
import com.selvomex.readyapp.order.status.SyncInfo;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.model.MtuConfiguration;
import com.selvomex.readyapp.util.DateUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;
import java.util.Iterator;

public class MtuOrderLog implements Parcelable {
    /**
     * Session-level properties; "Changes" is inserted only by toString, and the finish time only
     * by logSessionFinishTime.
     */
    private JsonObject sessionInfo;
    /**
     * Ordered event list; each element appended by this class has one key, and repeated keys
     * across elements are all kept.
     */
    private JsonArray events;

    /**
     * The factories differ only in the description string; the start time is formatted with
     * DateUtils.formatUtc before it is stored.
     */
    public static MtuOrderLog createMtuConfiguration(Date sessionStart, String appDeviceId) {
        if (appDeviceId == null) throw new IllegalArgumentException("Missing appDeviceId");
        return new MtuOrderLog("MTU Configuration", DateUtils.formatUtc(sessionStart), appDeviceId);
    }

    public static MtuOrderLog createMtuFirmwareUpdate(Date sessionStart, String appDeviceId) {
        if (appDeviceId == null) throw new IllegalArgumentException("Missing appDeviceId");
        return new MtuOrderLog("MTU firmware update", DateUtils.formatUtc(sessionStart), appDeviceId);
    }

    public static MtuOrderLog createMtuInstallation(Date sessionStart, String appDeviceId) {
        if (appDeviceId == null) throw new IllegalArgumentException("Missing appDeviceId");
        return new MtuOrderLog("MTU installation", DateUtils.formatUtc(sessionStart), appDeviceId);
    }

    public static MtuOrderLog createMtuRemove(Date sessionStart, String appDeviceId) {
        if (appDeviceId == null) throw new IllegalArgumentException("Missing appDeviceId");
        return new MtuOrderLog("MTU Remove", DateUtils.formatUtc(sessionStart), appDeviceId);
    }

    public void startRemove(String serialNumber) {
        if (serialNumber == null) {
            throw new IllegalArgumentException("Missing serialNumber");
        }
        // Produces {"Start Remove MTU":{"SerialNumber":"<serialNumber>"}}.
        addEntryObject("Start Remove MTU", createEntry("SerialNumber", serialNumber));
    }

    // Attaches the collected events to the session info before serializing it
    @Override
    public String toString() {
        // Removing and re-adding moves "Changes" behind properties added since the last call, such
        // as the session finish time, because Gson's JsonObject keeps insertion order and a plain
        // replace would keep the old position. Each call mutates sessionInfo, so a later parcel
        // write also carries the events inside it.
        if (sessionInfo.get("Changes") != null) {
            sessionInfo.remove("Changes");
        }
        sessionInfo.add("Changes", events);
        return (new GsonBuilder()).create().toJson(sessionInfo);
    }

    @Override
    public int describeContents() {
        // Zero: the parcel holds only strings, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The two strings are written in a fixed order that the Parcel constructor reads back;
        // changing one side without the other breaks unparcelling.
        Gson gson = (new GsonBuilder()).create();
        dest.writeString(gson.toJson(sessionInfo));
        dest.writeString(gson.toJson(events));
    }

    /**
     * Fields are created before validation; any null argument throws IllegalArgumentException
     * naming the missing value.
     */
    MtuOrderLog(String description, String sessionStartTime, String appDeviceId) {
        sessionInfo = new JsonObject();
        events = new JsonArray();
        if (description == null) {
            throw new IllegalArgumentException("Missing description");
        }
        if (sessionStartTime == null) {
            throw new IllegalArgumentException("Missing time");
        }
        if (appDeviceId == null) {
            throw new IllegalArgumentException("Missing appDeviceId");
        }
        sessionInfo.addProperty("Description", description);
        sessionInfo.addProperty("Session start time", sessionStartTime);
        sessionInfo.addProperty("AppDeviceId", appDeviceId);
    }

    /**
     * Wraps a single key/value pair as an object, used as the payload of a nested event.
     */
    private JsonObject createEntry(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    public void logMtuSelected(String mtuSerialNumber) {
        if (mtuSerialNumber == null) {
            throw new IllegalArgumentException("Missing MTU serialNumber");
        }
        // Appends {"MTU selected":"<mtuSerialNumber>"} as a flat event, unlike the nested form
        // used by startRemove.
        addEntry("MTU selected", mtuSerialNumber);
    }

    public void logMeterSelected(String meterSerialNumber) {
        if (meterSerialNumber == null) {
            throw new IllegalArgumentException("Missing Meter serialNumber");
        }
        addEntry("Meter selected", meterSerialNumber);
    }

    public void logStartReadabilityCheck(String serialNumber) {
        if (serialNumber == null) {
            throw new IllegalArgumentException("Missing serialNumber");
        }
        addEntryObject("Start Readability Check", createEntry("SerialNumber", serialNumber));
    }

    public void logCurrentMtuConfiguration(InstallStep stepResult) {
        if (stepResult == null) {
            throw new IllegalArgumentException("Missing getMTUConfigurationOrderResult");
        }
        // Only the step result's toString output is stored, as a string value, not its individual
        // fields.
        addEntry("Current MTU configuration", stepResult.toString());
    }

    public void logRemoveMtuCompleted(String serialNumber, String status) {
        if (serialNumber == null) {
            throw new IllegalArgumentException("Missing serialNumber");
        }
        if (status == null) {
            throw new IllegalArgumentException("Missing status");
        }
        // Produces {"Remove MTU completed":{"SerialNumber":"<serialNumber>","Status":"<status>"}}.
        addEntryObject("Remove MTU completed", createEntryPair("SerialNumber", serialNumber, "Status", status));
    }

    public void logStartFirmwareUpdate(String updateSerialNumber) {
        if (updateSerialNumber == null) {
            throw new IllegalArgumentException("Missing mtuSerialNumber");
        }
        JsonObject o = new JsonObject();
        // The payload key is "MTU" while the value is the update serial number passed in.
        o.addProperty("MTU", updateSerialNumber);
        addEntryObject("Start firmware update", o);
    }

    public void logSelectedMtuConfiguration(MtuConfiguration configurationModel) {
        // Stores the configuration's toString text as a flat event.
        addEntry("Selected MTU configuration", configurationModel.toString());
    }

    public void logForceMtuReadingOrderResult(ReadResult mtuReadingOrderResult) {
        if (mtuReadingOrderResult == null) {
            throw new IllegalArgumentException("Missing forceMTUReadingOrderResult");
        }
        addEntry("ForceMTUReadingOrderResult", mtuReadingOrderResult.toString());
    }

    /**
     * Records the MTU, meter and encoded output id together in one nested object;
     * logOverrideEncodedOutputId builds the same shape under a different event key.
     */
    public void logResetMtuSyncId(String mtuSerialNumber, String amiSerialNumber, String encodedOutputId) {
        if (mtuSerialNumber == null) {
            throw new IllegalArgumentException("Missing mtuSerialNumber");
        }
        if (amiSerialNumber == null) {
            throw new IllegalArgumentException("Missing meterSerialNumber");
        }
        if (encodedOutputId == null) {
            throw new IllegalArgumentException("Missing encodedOutputId");
        }
        JsonObject o = new JsonObject();
        o.addProperty("MTU", mtuSerialNumber);
        o.addProperty("Meter", amiSerialNumber);
        o.addProperty("Encoded output id", encodedOutputId);
        addEntryObject("Reset MTU SyncId", o);
    }

    public void logSessionFinishTime(Date time) {
        if (time == null) {
            throw new IllegalArgumentException("Missing date");
        }
        // Stored on sessionInfo rather than as an event; calling it again overwrites the previous
        // finish time.
        sessionInfo.addProperty("Session finish time", DateUtils.formatUtc(time));
    }

    /**
     * Reads the two strings in the order writeToParcel wrote them; a null string yields an empty
     * object or array, while text of the wrong JSON kind makes getAsJsonObject or getAsJsonArray
     * throw.
     */
    private MtuOrderLog(Parcel parcel) {
        String value = parcel.readString();
        sessionInfo = value == null ? new JsonObject() : (new JsonParser()).parse(value).getAsJsonObject();
        value = parcel.readString();
        events = value == null ? new JsonArray() : (new JsonParser()).parse(value).getAsJsonArray();
    }

    /**
     * Package-private: callers in this package can append flat events without per-method
     * validation, and a null value is stored as JSON null.
     */
    void addEntry(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        events.add(o);
    }

    /**
     * Nests the given object under key, producing {"key":{...}} as one event.
     */
    private void addEntryObject(String key, JsonObject object) {
        JsonObject o = new JsonObject();
        o.add(key, object);
        events.add(o);
    }

    public void cancelFirmwareUpdate() {
        // Shares the "Firmware update" key with abortFirmwareUpdate; only the value, Cancelled or
        // Aborted, tells them apart.
        addEntry("Firmware update", "Cancelled");
    }

    private JsonObject createEntryPair(String key1, String value1, String key2, String value2) {
        JsonObject o = new JsonObject();
        o.addProperty(key1, value1);
        o.addProperty(key2, value2);
        return o;
    }

    public void logSelectedAmiAmrConfiguration(ParcelableSettings amiAmrConfigurationModel) {
        if (amiAmrConfigurationModel == null) {
            throw new IllegalArgumentException("Missing amiAmrConfigurationModel");
        }
        String message = "Configuration: %1$s, Frequency package: %2$s, Uplink frequency: %3$s Hz, Downlink frequency: %4$s Hz";
        // Arguments fill %1$s to %4$s in order, so minValue is logged as the uplink and maxValue
        // as the downlink frequency; the (int) cast drops any fraction, e.g. a minValue of 868.95
        // gives "Uplink frequency: 868 Hz".
        addEntry("Selected AmiAmrConfigurationModel", String.format(message, new Object[]{amiAmrConfigurationModel.label, amiAmrConfigurationModel.description, String.valueOf((int)amiAmrConfigurationModel.minValue), String.valueOf((int)amiAmrConfigurationModel.maxValue)}));
    }

    /**
     * Produces {"Device check
     * success":{"DeviceData":{"SerialNumber":...,"Collectors":[{"Collector":...,"Rssi":...}]}}},
     * with one Collectors element per collector; an empty collectors list yields an empty
     * Collectors array.
     */
    public void logDeviceCheckSuccess(DeviceData deviceData) {
        if (deviceData == null) {
            throw new IllegalArgumentException("Missing deviceData");
        }
        JsonObject underlying = new JsonObject();
        underlying.addProperty("SerialNumber", deviceData.serialNumber);
        JsonArray collectors = new JsonArray();
        Iterator iterator = deviceData.collectors.iterator();
        while (iterator.hasNext()) {
            CollectorData collector = (CollectorData)iterator.next();
            JsonObject o = new JsonObject();
            o.addProperty("Collector", collector.serialNumber);
            o.addProperty("Rssi", collector.rssi);
            collectors.add(o);
        }
        underlying.add("Collectors", collectors);
        JsonObject device = new JsonObject();
        device.add("DeviceData", underlying);
        addEntryObject("Device check success", device);
    }

    public void logDeviceCheckError(String meterSerialNumber, DeviceCheckError deviceCheckError) {
        if (meterSerialNumber == null) {
            throw new IllegalArgumentException("Missing serialNumber");
        }
        if (deviceCheckError == null) {
            throw new IllegalArgumentException("Missing deviceCheckError");
        }
        // Only the enum constant's name is stored as the event value.
        addEntry("Device check error", deviceCheckError.name());
    }

    public void logOverrideEncodedOutputId(String mtuSerialNumber, String amiSerialNumber, String encodedOutputId) {
        if (mtuSerialNumber == null) {
            throw new IllegalArgumentException("Missing mtuSerialNumber");
        }
        if (amiSerialNumber == null) {
            throw new IllegalArgumentException("Missing meterSerialNumber");
        }
        if (encodedOutputId == null) {
            throw new IllegalArgumentException("Missing encodedOutputId");
        }
        JsonObject o = new JsonObject();
        o.addProperty("MTU", mtuSerialNumber);
        o.addProperty("Meter", amiSerialNumber);
        o.addProperty("Encoded output id", encodedOutputId);
        addEntryObject("Override encoded output id", o);
    }

    public void logCreateNewSyncIdOrderResult(SyncInfo createNewSyncIdOrderResult) {
        if (createNewSyncIdOrderResult == null) {
            throw new IllegalArgumentException("Missing CreateNewSyncIdOrderResult");
        }
        addEntry("CreateNewSyncIdOrderResult", createNewSyncIdOrderResult.toString());
    }

    public void logAmiAmrConfigurationEvent(String mtuSerialNumber, DeviceUpdateManager.UpdateEvent deviceUpdateEvent) {
        // Only the event is checked; a null mtuSerialNumber is stored as JSON null, which the
        // default GsonBuilder used for output drops from the serialized object.
        if (deviceUpdateEvent == null) {
            throw new IllegalArgumentException("Missing event");
        }
        JsonObject o = new JsonObject();
        o.addProperty("MTU", mtuSerialNumber);
        o.addProperty("Device update event", deviceUpdateEvent.name());
        addEntryObject("AmiAmr configuration event", o);
    }

    public void abortFirmwareUpdate() {
        addEntry("Firmware update", "Aborted");
    }

    public void logFirmwareUpdate(PackitFileDto updateFile) {
        if (updateFile == null) {
            throw new IllegalArgumentException("Missing updateFile");
        }
        JsonObject o = new JsonObject();
        o.addProperty("Name", updateFile.logicalName);
        o.addProperty("Description", updateFile.description);
        o.addProperty("File type", updateFile.fileType);
        // The flag is stored as its toString text, i.e. as a JSON string.
        o.addProperty("Causes interval log reset", updateFile.causesIntervalLogReset.toString());
        addEntryObject("Firmware", o);
    }

    /**
     * Android's Parcelable factory; createFromParcel delegates to the private Parcel constructor,
     * and newArray returns an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<MtuOrderLog> CREATOR = new Parcelable.Creator<MtuOrderLog>() {
        @Override
        public MtuOrderLog createFromParcel(Parcel parcel) {
            return new MtuOrderLog(parcel);
        }

        @Override
        public MtuOrderLog[] newArray(int size) {
            return new MtuOrderLog[size];
        }
    };
}
