/*
 * Sets uplink and downlink frequencies on a module in the meter, allowed only by a license
 * decrypted from the job payload. execute parses the payload, decrypts the license and parses the
 * command file; a missing or invalid license fails with INVALID_FREQUENCY. Otherwise it lists
 * device identities for the module type response, tries writing the file's registers at each
 * address in order until one succeeds, and then applies the license frequencies at that address. A
 * failed search, a failed frequency update and any exception each give FAILED with their own error
 * code. No progress is reported.
 */
package com.selvomex.readyapp.commandrunners;

import com.selvomex.readyapp.ami.AmiAmrUtil;
import com.selvomex.readyapp.ami.AmiFrequencyLicense;
import com.selvomex.readyapp.ami.SetAmiFrequencyPayload;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.mapper.GsonProvider;
import com.selvomex.readyapp.meter.AmiConfigurationUpdateHandler;
import com.selvomex.readyapp.meter.DeviceIdentity;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.meter.DeviceUpdateHandler;
import com.selvomex.readyapp.order.status.ErrorCode;
import com.selvomex.readyapp.order.status.JobState;
import com.selvomex.readyapp.order.status.ProgressTracker;
import com.selvomex.readyapp.order.status.StatusHolder;
import app.crypto.AesCbcX923Padding;
import app.module.ModuleTypeResponse;
import app.util.AppLog;
import f.b.b.crypto.dto.PackitFileDto;
import app.meter.reader.model.DeviceAddress;
import f.b.b.signing.SignedDataExtractor;

import java.util.List;

class SetAmiFrequencyRunner extends CommandRunner {

    /**
     * Passed to the repository as the filter when listing device identities.
     */
    private ModuleTypeResponse request;
    private DeviceAddress meterAddress;
    /**
     * Used only to decrypt the license from the payload.
     */
    private SignedDataExtractor licenseSource;
    private DeviceRepository deviceRegistry;

    SetAmiFrequencyRunner(KmpCommunicationDevice meter, ModuleTypeResponse request, DeviceAddress meterAddress, OrderCommand command, ProgressTracker progress,
                          KmpConnection bridge, DeviceRepository deviceRegistry, SignedDataExtractor licenseSource) {
        super(meter, command, progress, bridge);
        this.request = request;
        this.deviceRegistry = deviceRegistry;
        this.meterAddress = meterAddress;
        this.licenseSource = licenseSource;
    }

    @Override
    public StatusHolder execute() {
        AppLog.logInfo("SetAmiFrequencyCommandRunner", "Running Frequency Command");
        AesCbcX923Padding crypto = new AesCbcX923Padding();
        StatusHolder statusHolder = new StatusHolder();
        // Unpack the envelope containing the data
        int moduleAddress = -1;
        // Parsing and decryption run outside the try, so an exception here leaves execute instead
        // of becoming a FAILED status.
        SetAmiFrequencyPayload setAmiFrequencyPayload = GsonProvider.getGson().fromJson(job.args, SetAmiFrequencyPayload.class);


        AmiFrequencyLicense license = AmiAmrUtil.decryptLicenseFromBase64(licenseSource, setAmiFrequencyPayload.envelopedDataVersion, setAmiFrequencyPayload.envelopedData);

        // The same job args are parsed a second time, here as a command file together with the job
        // type.
        PackitFileDto file = AmiAmrUtil.parseCommandPayload(job.args, job.type);
        if (license == null || !license.isValid()) {
            AppLog.logVerbose("SetAmiFrequencyCommandRunner", "Invalid AmiFrequencyLicense: " + license);
            statusHolder.setStateWithError(JobState.FAILED, ErrorCode.INVALID_FREQUENCY);
        } else {
            DeviceUpdateHandler updateHandler = new DeviceUpdateHandler(bridge, crypto, file, deviceRegistry);
            try {
                // A null list skips the search, leaving the address at -1 and failing with the
                // no-address error.
                List<DeviceIdentity> identityList = deviceRegistry.listDevices(request);
                AppLog.logInfo("SetAmiFrequencyCommandRunner", "Found DeviceIdentity: " + identityList);

                if (identityList != null) {
                    for (DeviceIdentity id : identityList) {
                        AppLog.logInfo("SetAmiFrequencyCommandRunner", "Module address: " + id.address + " looking for " + file.kmpAddressSearch);
                        // writeRegisters serves as both probe and write: the first address where
                        // it returns true is chosen, and later addresses are not tried.
                        if (updateHandler.writeRegisters(id.address, file.kmpAddressSearch)) {
                            moduleAddress = id.address;
                            break;
                        }
                    }
                }
                if (moduleAddress == -1) {
                    AppLog.logVerbose("SetAmiFrequencyCommandRunner", "Device address search yielded no supported module in the device that could be updated");
                    statusHolder.setStateWithError(JobState.FAILED, ErrorCode.COULD_NOT_FIND_ADDRESS_FOR_MODULE);
                } else {
                    // The frequencies come from the decrypted license, not from plain job args.
                    if (new AmiConfigurationUpdateHandler(license.uplinkFrequency, license.downlinkFrequency, false).execute(bridge, meter, moduleAddress)) {
                        statusHolder.setState(JobState.DONE);
                    } else {
                        statusHolder.setStateWithError(JobState.FAILED, ErrorCode.COULD_NOT_SET_FREQUENCIES);
                    }
                }
            } catch (Exception e) {
                statusHolder.setStateWithErrorFlag(JobState.FAILED, ErrorCode.COMMUNICATION_ERROR, true);
                // meterAddress is used only for this log message.
                AppLog.logError("SetAmiFrequencyCommandRunner", "Could not set AMI frequency for meter: " + meterAddress.label, e);
            }
        }
        return statusHolder;
    }
}
