/*
 * Turns app enums and device descriptors into display text or string resource ids, with a
 * localized fallback for missing or unknown values. Each method is stateless and maps one input
 * type; those that return text resolve resources through the given Context.
 */
package com.selvomex.readyapp.util;

import android.content.Context;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.installation.worker.WorkerStep;
import com.selvomex.readyapp.radiosurvey.InstallationLocation;

import app.devices.MeterModel;
import app.telegram.decode.DeviceTypes;

public class ResourceStrings {
    /**
     * A null model, or a name the DeviceTypes lookup reports as the literal "Unknown", becomes the
     * localized unknown label; any other name is returned unlocalized.
     */
    public static String getDeviceTypeName(Context context, MeterModel deviceTypeVersion) {
        if(deviceTypeVersion == null){
            // no device type available
            return context.getString(R.string.devicetype_unknown);
        } else {
            String name = DeviceTypes.getDeviceTypeName(deviceTypeVersion);
            if (name.equals("Unknown")) {
                return context.getString(R.string.devicetype_unknown);
            } else {
                return name;
            }
        }
    }

    /**
     * Null, empty and exactly "Unknown" (case-sensitive) map to the localized unknown label; any
     * other string is returned as given.
     */
    public static String getDeviceTypeName(Context context, String deviceType) {
        if(deviceType == null || deviceType.equalsIgnoreCase("") || deviceType.equals("Unknown")){
            return context.getString(R.string.devicetype_unknown);
        } else {
            return deviceType;
        }
    }

    /**
     * A null logger type is checked first because switching on a null enum throws
     * NullPointerException; any constant without a case gets the unknown label.
     */
    public static String getLoggerTypeName(Context context, LoggerType loggerType) {
        if(loggerType == null){
            return context.getString(R.string.logger_type_unknown);
        }
        switch(loggerType){
            case YearLogger:
                return context.getString(R.string.logger_type_year);
            case MonthLogger:
                return context.getString(R.string.logger_type_month);
            case DayLogger:
                return context.getString(R.string.logger_type_day);
            case HourLogger:
                return context.getString(R.string.logger_type_hour);
            case MinuteLogger1:
                return context.getString(R.string.logger_type_minute1);
            case MinuteLogger2:
                return context.getString(R.string.logger_type_minute2);
            default:
                return context.getString(R.string.logger_type_unknown);
        }
    }

    /**
     * There is no null check, so a null location throws NullPointerException at the switch.
     * Constants without a case fall to the unknown label.
     */
    public static String getInstallationTypeName(Context context, InstallationLocation installationLocation) {
        switch(installationLocation){
            case IndoorAtFirstFloorOrAbove:
                return context.getString(R.string.installation_type_indoor_at_first_floor_or_above);
            case IndoorAtGroundFloor:
                return context.getString(R.string.installation_type_indoor_at_ground_floor);
            case IndoorInBasement:
                return context.getString(R.string.installation_type_indoor_in_basement);
            case PitCastIronLid:
                return context.getString(R.string.installation_type_pit_cast_iron_lid);
            case PitPlasticLid:
                return context.getString(R.string.installation_type_pit_plastic_lid);
            case Outdoor:
                return context.getString(R.string.installation_type_outdoor);
            default:
                return context.getString(R.string.installation_type_unknown);
        }
    }


    /**
     * Returns a string resource id rather than text, so the caller resolves it. Steps without a
     * case show the generic connecting text, and a null step throws at the switch.
     */
    public static int getConnectionStepMessageId(WorkerStep workerStep) {
        switch (workerStep) {
            case GET_DEVICE_STATUS:
                return R.string.getting_device_status;
            case ENABLING_RADIO:
                return R.string.activating_meter_radio;
            case ENABLING_INSTALLATION_MODE:
                return R.string.enabling_installation_mode;
            case DONE:
                return R.string.done;
            default:
                return R.string.connecting_notification_text;
        }
    }
}
