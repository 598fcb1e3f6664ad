/*
 * Builds the RegisterStore that describes how a meter's logger is read, starting from the module
 * type the meter reports. createDeviceConfig resolves a meter identity and a device specification,
 * then picks either a day-logger MeterConfig or a LoggerReadSession from the specification's
 * behavior flags. It then fills that object's register lists from the register table and the
 * register-list source. Any failure along the way is logged and yields null.
 */
package com.selvomex.readyapp.logger2;

import com.selvomex.meterdriver.deviceidentification.IDeviceSpecification;
import com.selvomex.readyapp.MeterType;
import com.selvomex.readyapp.MeterTypeMapper;
import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.reading.calc.MeterConfig;
import com.selvomex.readyapp.reader.logger.LoggerReadSession;
import com.selvomex.readyapp.loggermanager.registertable.DeviceFactory;
import com.selvomex.readyapp.loggermanager.registertable.ReadableRegisterProvider;
import com.selvomex.readyapp.loggermanager.registertable.RegisterTableSource;
import com.selvomex.readyapp.meter.DeviceRepository;
import app.util.AppLog;
import app.meter.identity.MeterIdentity;
import kmp.message.RegisterId;
import app.module.ModuleTypeResponse;
import meter.base.ByteStringDecoder;

import java.util.ArrayList;
import java.util.Arrays;

public class DeviceConfigFactory {

    /**
     * Returns null when the identity cannot be built, when the specification lookup throws or
     * returns null, or when neither logger flag is set.
     */
    public static RegisterStore createDeviceConfig(DeviceRepository deviceSpecificationProvider, DeviceFactory registerTableProvider, RegisterTableSource registerProvider, ModuleTypeResponse moduleType) {
        MeterIdentity meterIdentity;
        meterIdentity = MeterIdentity.create(moduleType);
        if(meterIdentity == null) {
            AppLog.logTrace("LoggerDeviceConfigFactory", "Failed to create kmpDevice");
            return null;
        }
        IDeviceSpecification deviceSpecification;
        try {
            deviceSpecification = deviceSpecificationProvider.getDeviceSpecification(moduleType);
        } catch(Exception e) {
            AppLog.logError("LoggerDeviceConfigFactory", "Failed to create deviceSpecification", e);
            return null;
        }
        if(deviceSpecification == null) {
            AppLog.logTrace("LoggerDeviceConfigFactory", "Failed to get deviceSpecification");
            return null;
        }
        RegisterStore selection = null;
        // Maximum number of register values handed to MeterConfig: 16 unless the module type
        // matches one of the two codes below that lower it to 10.
        int maxNbrRegVal = 16;
        byte[] arr = new byte[2];
        arr[0] = moduleType.moduleTypeMajor;
        arr[1] = moduleType.moduleTypeMinor;
        // The major and minor module type bytes are decoded to a string, and only the three codes
        // listed change anything; the first sets the day-logger flag that is read just below.
        switch(ByteStringDecoder.decode(arr)) {
            case "8B00": deviceSpecification.getBehaviorConcepts().Mcxx1DayLogger = true; break;
            case "D300": maxNbrRegVal = 10; break;
            case "D301": maxNbrRegVal = 10; break;
        }
        // When both flags are set, the day-logger flag wins.
        if(deviceSpecification.getBehaviorConcepts().Mcxx1DayLogger) {
            selection = new MeterConfig(meterIdentity, deviceSpecification.getDescription(), deviceSpecification.getBehaviorConcepts().Mcxx1DayLoggerDelta, maxNbrRegVal);
        } else if(deviceSpecification.getBehaviorConcepts().Mcxx3LoggerCommands) {
            selection = new LoggerReadSession(meterIdentity, deviceSpecification.getDescription(), deviceSpecification.getBehaviorConcepts().Mcxx3LoggerTypes);
        }
        if(selection == null) {
            AppLog.logTrace("LoggerDeviceConfigFactory", "Unsupported device config!");
            return null;
        }

        MeterType meterType = MeterTypeMapper.toMeterType(meterIdentity.meterType);

        if(selection instanceof MeterConfig) {
            // A device missing from the register table leaves the MeterConfig with no registers
            // set.
            ReadableRegisterProvider device = registerTableProvider.findDevice(moduleType);
            if(device != null) {
                RegisterId[] availableRegisters = device.getReadableRegisters(LoggerType.DayLogger);
                // An empty readable list also leaves the MeterConfig without registers, so no
                // default selection is applied either.
                if(availableRegisters.length > 0) {
                    selection.setRegisters(LoggerType.DayLogger, availableRegisters,
                            registerProvider.getDefaultSelectedRegisters(meterType));
                }
            }
        } else {
            final LoggerReadSession logger = (LoggerReadSession)selection;
            // The whitelist becomes the requested set and the meter type's defaults become the
            // selected set, each copied into its own new ArrayList.
            logger.setRequestedRegisters(new ArrayList<>(Arrays.asList(registerProvider.getWhiteListRegisters(meterType))));
            logger.setRegisters(new ArrayList<>(Arrays.asList(registerProvider.getDefaultSelectedRegisters(meterType))));
        }

        return selection;
    }

}
