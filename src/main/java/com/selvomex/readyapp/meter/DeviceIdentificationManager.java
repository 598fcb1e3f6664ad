/*
 * Discovers the devices reachable through the connected meter, picks a specification for each one
 * from a device table, and saves inventory and presentation data for a cached meter. saveDevice
 * drives the whole path. It reads the meter's module type and saves the model, then calls
 * listDevices. listDevices uses collectDevices, which recurses through inventory lists for Router
 * specifications and device lists for GatewayRouter ones. The resulting list, rooted at address 0,
 * is passed to buildDeviceInventory, then to applyRegisterRequests, which fills each device's
 * decodedRegisters, and only then to buildPresentationProperties, which decodes them. All requests
 * go over one KmpConnection, and each addressed request draws its own send sequence from it.
 */
package com.selvomex.readyapp.meter;

import com.selvomex.meterdriver.deviceidentification.BehaviorConcepts;
import com.selvomex.meterdriver.deviceidentification.DeviceSpecification;
import com.selvomex.meterdriver.deviceidentification.IDeviceSpecification;
import com.selvomex.meterdriver.deviceidentification.IDeviceTableEntry;
import com.selvomex.meterdriver.deviceidentification.IDeviceTableFactory;
import com.selvomex.meterdriver.deviceidentification.MeasurementConcepts;
import com.selvomex.meterdriver.deviceidentification.PresentationConcepts;
import com.selvomex.meterdriver.deviceidentification.PresentationValue;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.model.DeviceInventory;
import com.selvomex.readyapp.db.model.PresentationProperty;
import com.selvomex.readyapp.util.DateUtils;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;

import app.util.AppLog;
import devicelist.DeviceEntry;
import devicelist.DeviceListResponse;
import devicelist.GetDeviceListCommand;
import meter.inventory.InventoryListEntry;
import meter.inventory.InventoryListRequest;
import meter.inventory.InventoryListResponse;
import app.module.GetRadioStateRequest;
import app.module.ModuleTypeResponse;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.KmpVersion;
import kmp.message.RegisterId;
import app.meter.identity.MeterIdentity;
import app.meter.identity.RequestBuilder;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import meter.base.ByteStringDecoder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Manages identification of meter devices.
 *
 */
public class DeviceIdentificationManager implements DeviceRepository {

    /**
     * Every request in this class goes through this connection, and each addressed request takes a
     * send sequence from it.
     */
    private KmpConnection connection;
    /**
     * Looks up table entries either by module type response or by inventory list entry.
     */
    private IDeviceTableFactory deviceTableFactory;
    private MeterDataStore database;
    private MeterRepository cachedMeterRepository;

    public DeviceIdentificationManager(
            KmpConnection connection,
            IDeviceTableFactory deviceTableFactory,
            MeterDataStore database,
            MeterRepository cachedMeterRepository) {

        this.connection = connection;
        this.deviceTableFactory = deviceTableFactory;
        this.database = database;
        this.cachedMeterRepository = cachedMeterRepository;
    }

    /**
     * Checks if the module is a gateway module (main type 0x26, sub type 3 or 4). Used if an unknown device
     * is found in order to create a generic specification for it.
     */
    private boolean isGatewayModule(ModuleTypeResponse moduleType)
    {
        // Both fields must match. For example, major 0x26 with minor 2 is not a gateway, so
        // getSpecification returns null for it when the table has no entry.
        return moduleType.moduleTypeMajor == 0x26 &&
                ( moduleType.moduleTypeMinor == 3 || moduleType.moduleTypeMinor == 4 );
    }
    /**
     * Returns the device specification for the specified meter type.
     *
     * @param moduleType The meter type as reported by the getTypeResponse command.
     * @return The device specification.
     */
    public IDeviceSpecification getSpecification(int serialNumber, ModuleTypeResponse moduleType)
    {
        // When the table has no entry, gateway modules get the generic specification and
        // everything else gets null, which callers treat as an unsupported device.
        IDeviceTableEntry entry = deviceTableFactory.getDeviceTable().getEntry(moduleType);
        if (entry == null) {

            // If module is a gateway module use the generic gateway device specification to support it
            if (this.isGatewayModule(moduleType))
            {
                return unknownDeviceSpecification();
            }
            return null;
        }

        KmpPacket packet = null;

        // Do we need to check the device?
        if (entry.requiresSupplementalFilters()) {

            // Read the device
            KmpPacket request = entry.getSupplementalFiltersRegisterRequest(serialNumber);
            packet = connection.sendCommand(connection.getDefaultTimeoutSec(), request.toLinkLayer());
        }

        return entry.getSpecification(packet);
    }

    @Override
    public IDeviceSpecification getDeviceSpecification(ModuleTypeResponse moduleType)
    {
        // Address 0 is the same address that listDevices uses for the root device.
        return getSpecification(0, moduleType);
    }

    /**
     * Uses one addressing form for all devices, chosen from the first device: Router means
     * alt-serial, GatewayRouter means plain serial, and neither means default mode with no
     * address. Each device's register requests are sent together, and the returned register lists
     * are concatenated into its decodedRegisters.
     */
    public void applyRegisterRequests(
            List<DeviceIdentity> devices)
    {
        if (devices == null || devices.size() == 0) return;

        KmpVersion version = null;

        // Set the version specific format, if one is defined
        if (devices.get(0).specification.getBehaviorConcepts().Router)
            version = KmpVersion.Version3;
        else if (devices.get(0).specification.getBehaviorConcepts().GatewayRouter)
            version = KmpVersion.Version1;

        for (DeviceIdentity device : devices)
        {
            // Devices without a specification keep decodedRegisters untouched.
            if (device.specification == null) continue;

            List<KmpLinkLayer> linklayerRequests = new ArrayList<>();
            List<RegisterIdsRequest> registerRequests = device.specification.getPresentationConcepts().getRegisterRequests();

            for (RegisterIdsRequest registerIdsRequest : registerRequests)
            {
                KmpLinkLayer request = null;

                if (version == null) {
                    RequestBuilder builder = new RequestBuilder(registerIdsRequest);
                    builder.withDefaultMode();
                    request = builder.build();
                }
                else if (version == KmpVersion.Version3) {
                    RequestBuilder builder = new RequestBuilder(registerIdsRequest);
                    builder.withAltSerial(device.address, connection.nextSendSequence());
                    request = builder.build();
                }
                else if (version == KmpVersion.Version1) {
                    RequestBuilder builder = new RequestBuilder(registerIdsRequest);
                    builder.withSerial(device.address, connection.nextSendSequence());
                    request = builder.build();
                }

                linklayerRequests.add(request);
            }

            // This is reset even when the specification has no requests, so
            // buildPresentationProperties gets an empty list for this device rather than a stale
            // or null one.
            device.decodedRegisters = new ArrayList<>();

            // Collect all registers returned by the device
            if (linklayerRequests.size() > 0)
            {
                // Each response is cast to RegisterListResponse, so any other reply type throws
                // ClassCastException and ends the whole method.
                List<KmpPacket> responses = connection.sendCommands(
                        connection.getDefaultTimeoutSec(),
                        linklayerRequests);

                for (KmpPacket response : responses)
                {
                    RegisterListResponse typedResponse = (RegisterListResponse)response.command;
                    device.decodedRegisters.addAll(typedResponse.registers);
                }
            }
        }
    }

    /**
     * Must run after applyRegisterRequests, because it decodes each device's decodedRegisters
     * through that device's presentation table. Every property from one call shares one timestamp
     * taken at the start. Null or empty input returns null, not an empty list.
     */
    public List<PresentationProperty> buildPresentationProperties(List<DeviceIdentity> devices)
    {
        if (devices == null || devices.size() == 0) return null;

        List<PresentationProperty> presentationProperties = new ArrayList<>();
        String readTimeUtc = DateUtils.formatTimestamp(new Date());

        for (DeviceIdentity devIdent : devices)
        {
            // Use the decoded registers, that were found on the device and apply the PresentationTable
            List<PresentationValue> presentationValues = devIdent.specification.getPresentationConcepts().decodeRegisters(devIdent.decodedRegisters);

            // Now use that values to create the PresentationProperty objects to be saved in the database
            for (PresentationValue presentationValue : presentationValues)
            {
                // Each property keeps the device address, so values from different devices with
                // the same name stay distinct.
                PresentationProperty pp = new PresentationProperty(devIdent.address, presentationValue.name, presentationValue.value, readTimeUtc);
                presentationProperties.add(pp);
            }
        }

        // Logging happens only when isReleaseBuild is set. %04X prints the address as four hex
        // digits, so address 18 prints as 0012.
        if (AppConfig.isReleaseBuild) {
            for (PresentationProperty pp : presentationProperties) {
                AppLog.logInfo("DeviceIdentificationManager", String.format("PresentationProperty: addr=%04X name=%s value=%s readTime=%s",
                        pp.address, pp.name, pp.value, pp.readTime));
            }
        }
        return presentationProperties;
    }

    /**
     * Builds the generic gateway specification: Router off, so collectDevices asks it for no
     * inventory list; optical authenticated session on; and new, unconfigured measurement and
     * presentation concept objects.
     */
    private IDeviceSpecification unknownDeviceSpecification()
    {
        DeviceSpecification gatewaySpecification = new DeviceSpecification();

        gatewaySpecification.BehaviorConcepts = new BehaviorConcepts();
        gatewaySpecification.BehaviorConcepts.Router = false;
        gatewaySpecification.BehaviorConcepts.OpticalAuthenticatedSession = true;

        gatewaySpecification.MeasurementConcepts = new MeasurementConcepts();
        gatewaySpecification.PresentationConcepts = new PresentationConcepts();

        return gatewaySpecification;
    }

    /**
     * Works like getSpecification but is keyed by an inventory list entry. An unknown entry is
     * logged with its address and type bytes and returns null, so collectDevices drops that device
     * and everything behind it.
     */
    public IDeviceSpecification getSpecificationForAddress(int address, InventoryListEntry entry)
    {
        IDeviceTableEntry deviceTableEntry = deviceTableFactory.getDeviceTable().getEntry(entry);
        if (deviceTableEntry == null) {
            AppLog.logTrace("DeviceIdentificationManager", String.format(Locale.getDefault(), "Unknown device at 0x%X with MainType: 0x%X and SubType: 0x%X",
                    address,
                    entry.moduleTypeHigh,
                    entry.moduleTypeLow));
            return null;
        }

        // over each entry, get the IDeviceSpecification
        // note: some entries may need additional interrogation of the meter in order to produce a specification
        KmpPacket packet = null;
        if (deviceTableEntry.requiresSupplementalFilters()) {
            // The supplemental read goes to the inventory entry's own address, not to the router.
            KmpPacket request = deviceTableEntry.getSupplementalFiltersRegisterRequest(address);
            packet = connection.sendCommand(connection.getDefaultTimeoutSec(), request.toLinkLayer());
        }

        IDeviceSpecification specification = deviceTableEntry.getSpecification(packet);
        return specification;
    }

    /**
     * Never returns null, so saveDeviceInventory always receives a list. Entries are produced only
     * when the first device is a Router; otherwise the list is empty.
     */
    public List<DeviceInventory> buildDeviceInventory(List<DeviceIdentity> devices)
    {
        List<DeviceInventory> deviceInventories = new ArrayList<>();

        // Don't save if the list of devices is empty
        if (devices == null || devices.size() == 0) return deviceInventories;

        // Don't save if the first specification is not a router
        if (!devices.get(0).specification.getBehaviorConcepts().Router) return deviceInventories;

        String readTimeUtc = DateUtils.formatUtc(new Date());

        for (DeviceIdentity devIdent : devices)
        {
            // The four type and revision bytes of each device are decoded together into the string
            // stored as that device's inventory value.
            byte[] deviceType = new byte[] { devIdent.mainType, devIdent.subType, devIdent.revisionLetter, devIdent.revisionNumber };
            String asciiDeviceType = ByteStringDecoder.decode(deviceType);

            DeviceInventory deviceRecord = new DeviceInventory(devIdent.address, asciiDeviceType, readTimeUtc);
            deviceInventories.add(deviceRecord);
        }

        // Entries are logged only when isReleaseBuild is set.
        if (AppConfig.isReleaseBuild) {
            for (DeviceInventory dev : deviceInventories)
                AppLog.logInfo("DeviceIdentificationManager", String.format("DeviceInventory: addr=%04X value=%s readTimeUtc=%s",
                        dev.address, dev.value, dev.readTimeUtc));
        }

        return deviceInventories;
    }

    @Override
    public List<DeviceIdentity> listDevices(ModuleTypeResponse moduleType) {
        IDeviceSpecification specification = getDeviceSpecification(moduleType);
        if (specification == null) {
            return null;
        }

        return collectDevices(0, moduleType.moduleTypeMajor, moduleType.moduleTypeMinor, moduleType.softwareRevision, moduleType.softwareRevisionNumber, specification);
    }

    @Override
    public void updateMeterInformation(String serialNumber) throws SQLException {

        CachedMeter cachedMeter = cachedMeterRepository.findMeter(serialNumber, true);

        // A missing cached meter is only logged, and no request is sent to the meter.
        if (cachedMeter == null)
        {
            AppLog.logTrace("DeviceIdentificationManager", "updateMeterInformation failed: CachedMeter not found for serialNumber: " + serialNumber);
            return;
        }

        saveDevice(cachedMeter);
    }

    @Override
    public void saveDevice(CachedMeter cachedMeter) throws SQLException {

        KmpConnection con = this.connection;
        int wfs = con.getDefaultTimeoutSec();

        RequestBuilder requestBuilder = new RequestBuilder(new GetRadioStateRequest());
        requestBuilder.withDefaultMode();
        KmpLinkLayer prepareCommand = requestBuilder.build();
        KmpPacket modulePacket = con.sendCommand(wfs, prepareCommand);
        // The reply is cast to ModuleTypeResponse, so a different reply type throws
        // ClassCastException before anything is saved.
        ModuleTypeResponse moduleType = ((ModuleTypeResponse) modulePacket.command);

        MeterIdentity device = MeterIdentity.create(moduleType);
        // Only the identity's model is passed here; the other three protocol fields are given as
        // null.
        database.saveMeterProtocolData(cachedMeter, device.model, null, null, null);

        // A null list, meaning an unknown root module, makes buildDeviceInventory return an empty
        // list, applyRegisterRequests return at once, and buildPresentationProperties return null.
        List<DeviceIdentity> listOfDevices = listDevices(moduleType);
        List<DeviceInventory> deviceInventory = buildDeviceInventory(listOfDevices);

        database.saveDeviceInventory(cachedMeter, deviceInventory);

        // Reading the presentation properties details (that are dependent on the device type) by sending a
        // series of request to the meter
        // Then saving the database
        applyRegisterRequests(listOfDevices);

        List<PresentationProperty> presentationProperties = buildPresentationProperties(listOfDevices);
        database.savePresentationProperties(cachedMeter, presentationProperties);

        AppLog.logDebug("DeviceIdentificationManager", "Done reading and updating PresentationProperties and DeviceInventory for meter");

    }

    /**
     * Walks depth-first. It adds the device itself, then asks a Router for its inventory list
     * using alt-serial addressing, or asks a GatewayRouter for its device list using serial
     * addressing plus a module type request per listed device, and recurses into each child that
     * has a specification. The only cycle check compares a child's address with its direct
     * parent's. For example, a Router at 0 listing 0, 5 and 9 skips 0 and recurses into 5 and 9 if
     * their types are known.
     */
    private List<DeviceIdentity> collectDevices(int serial, byte mainType, byte subType, byte revisionLetter, byte revisionNumber, IDeviceSpecification specification) {

        List<DeviceIdentity> deviceList = new ArrayList<>();

        // add a device to the list based on the current set of properties
        DeviceIdentity deviceIdentity = new DeviceIdentity(serial, mainType, subType, revisionLetter, revisionNumber, specification);
        deviceList.add(deviceIdentity);

        // does this device require recursion as a :router:?
        if (specification.getBehaviorConcepts().Router) {
            // try to find the inventory list
            KmpConnection con = this.connection;
            int wfs = con.getDefaultTimeoutSec();

            RequestBuilder builder = new RequestBuilder(new InventoryListRequest());
            builder.withAltSerial(serial, connection.nextSendSequence());
            KmpPacket packet = con.sendCommand(wfs, builder.build());
            InventoryListResponse response = ((InventoryListResponse) packet.command);
            // A null command ends the walk at this router, so only the router itself is returned.
            if (response == null) {
                return deviceList;
            }

            // recursion
            for (InventoryListEntry entry : response.entries) {

                // avoid infinite recursion
                if (entry.address == serial)
                    continue;

                IDeviceSpecification subSpecification = getSpecificationForAddress(entry.address, entry);
                if (subSpecification != null) {
                    List<DeviceIdentity> subList = collectDevices(
                            entry.address,
                            entry.moduleTypeHigh,
                            entry.moduleTypeLow,
                            entry.softwareRevisionLetter,
                            entry.softwareRevisionNumber,
                            subSpecification);
                    // add any and all devices found during recursion
                    deviceList.addAll(subList);
                }
            }
        }
        else if (specification.getBehaviorConcepts().GatewayRouter)
        {
            KmpConnection con = this.connection;
            int wfs = con.getDefaultTimeoutSec();

            RequestBuilder builderGet = new RequestBuilder(new GetDeviceListCommand());
            builderGet.withSerial(serial, connection.nextSendSequence());
            KmpPacket packetDeviceList = con.sendCommand(wfs, builderGet.build());
            DeviceListResponse deviceRsp = ((DeviceListResponse) packetDeviceList.command);
            // With no device list, only this gateway router itself is returned.
            if (deviceRsp != null) {

                // recursion
                for (DeviceEntry entry : deviceRsp.devices) {

                    // avoid infinite recursion
                    if (entry.address == serial)
                        continue;

                    // get the module type
                    KmpConnection entryCon = this.connection;
                    int entryWfs = entryCon.getDefaultTimeoutSec();
                    RequestBuilder builder = new RequestBuilder(new GetRadioStateRequest());
                    builder.withSerial(entry.address, connection.nextSendSequence());
                    KmpLinkLayer prepareCommand = builder.build();
                    KmpPacket modulePacket = entryCon.sendCommand(entryWfs, prepareCommand);
                    ModuleTypeResponse moduleType = ((ModuleTypeResponse) modulePacket.command);

                    // getSpecification may first send a supplemental read addressed to this child
                    // before choosing its specification.
                    IDeviceSpecification subSpecification = getSpecification(entry.address, moduleType);
                    if (subSpecification != null) {

                        List<DeviceIdentity> subList = collectDevices(
                                entry.address,
                                moduleType.moduleTypeMajor,
                                moduleType.moduleTypeMinor,
                                moduleType.softwareRevision,
                                moduleType.softwareRevisionNumber,
                                subSpecification);
                        // add any and all devices found during recursion
                        deviceList.addAll(subList);
                    }
                }
            }
        }

        return deviceList;
    }

    @Override
    public RegisterId getInfoCodeRegisterId(ModuleTypeResponse moduleType) {

        if (moduleType == null) {
            throw new IllegalArgumentException("Missing getTypeResponse");
        }

        try {
            List<DeviceIdentity> listOfDevices = listDevices(moduleType);
            if (listOfDevices != null && listOfDevices.size() > 0) {
                // Note: Assumes that the first device in the list is the located device

                MeasurementConcepts measurementConcepts = listOfDevices.get(0).specification.getMeasurementConcepts();
                if (measurementConcepts.InfoCodeXx3) {
                    return RegisterId.InfoCodeXX3;
                } else if (measurementConcepts.InfoCodeMTU) {
                    return RegisterId.MTUInfoCode;
                } else if (measurementConcepts.InfoCodeWaterInfoBits) {
                    return RegisterId.InfoCodeWaterInfoBits;
                } else {
                    return RegisterId.InfoCode;
                }
            }
        } catch (Exception e) {

        }
        return RegisterId.InfoCode;
    }

}
