/*
 * Converts between the server transfer objects (the classes ending in Data) and the local database
 * model classes, in both directions. Inbound mappers take the sync id from UrlBuilder.lastSegment
 * of the uri and the version from updateSeqNo. Outbound mappers for MTU configurations, MTU info
 * codes, MTU meter maps and identification updates build the uri as a slash plus an id, so the id
 * "42" becomes "/42". List mappers loop over single-item mappers. The order and order-execution
 * exports turn local integer meter ids into server identifiers through a map the caller passes in.
 * All members are static and hold no state, so calls can come in any order.
 */
package com.selvomex.readyapp.mapper;

import android.text.TextUtils;
import android.util.Base64;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Change;
import com.selvomex.readyapp.db.model.Customer;
import com.selvomex.readyapp.db.model.DeviceInventory;
import com.selvomex.readyapp.db.model.FrequencyLicense;
import com.selvomex.readyapp.db.model.Gateway;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.Image;
import com.selvomex.readyapp.db.model.Infrastructure;
import com.selvomex.readyapp.db.model.Location;
import com.selvomex.readyapp.db.model.Location2;
import com.selvomex.readyapp.db.model.LoggerRegisterValue;
import com.selvomex.readyapp.db.model.MTUConfiguration;
import com.selvomex.readyapp.db.model.MTUInfoCode;
import com.selvomex.readyapp.db.model.MeasurePoint;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentification;
import com.selvomex.readyapp.db.model.MeterDataPointSelvomexUniqueIdentificationUpdate;
import com.selvomex.readyapp.db.model.MeterExchange;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.db.model.MeterUpdatePackage;
import com.selvomex.readyapp.db.model.MtuMeterMap;
import com.selvomex.readyapp.db.model.Order;
import com.selvomex.readyapp.db.model.OrderCommand;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.db.model.OrderCommandStatus;
import com.selvomex.readyapp.db.model.OrderExecution;
import com.selvomex.readyapp.db.model.PresentationProperty;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.image.ImageUtil;
import com.selvomex.readyapp.orderexecution.OrderExecutionUtil;
import com.selvomex.readyapp.server.dto.ChangeData;
import com.selvomex.readyapp.server.dto.ChangesData;
import com.selvomex.readyapp.server.dto.CustomerData;
import com.selvomex.readyapp.server.dto.DeviceInventoryData;
import com.selvomex.readyapp.server.dto.FrequencyLicenseData;
import com.selvomex.readyapp.server.dto.GatewayData;
import com.selvomex.readyapp.server.dto.GroupData;
import com.selvomex.readyapp.server.dto.ImageFileData;
import com.selvomex.readyapp.server.dto.InfrastructureData;
import com.selvomex.readyapp.server.dto.InfrastructureUpdateData;
import com.selvomex.readyapp.server.dto.InfrastructuresUpdateData;
import com.selvomex.readyapp.server.dto.Location2Data;
import com.selvomex.readyapp.server.dto.LocationData;
import com.selvomex.readyapp.server.dto.LoggerRegisterValueData;
import com.selvomex.readyapp.server.dto.MTUConfigurationData;
import com.selvomex.readyapp.server.dto.MTUConfigurationsData;
import com.selvomex.readyapp.server.dto.MTUInfoCodeData;
import com.selvomex.readyapp.server.dto.MTUInfoCodesData;
import com.selvomex.readyapp.server.dto.MeasurePointData;
import com.selvomex.readyapp.server.dto.MeterData;
import com.selvomex.readyapp.server.dto.MeterDataPointSelvomexUniqueIdentificationData;
import com.selvomex.readyapp.server.dto.MeterDataPointSelvomexUniqueIdentificationsData;
import com.selvomex.readyapp.server.dto.MeterExchangeData;
import com.selvomex.readyapp.server.dto.MeterOrderStatusData;
import com.selvomex.readyapp.server.dto.MeterUpdateData;
import com.selvomex.readyapp.server.dto.MeterUpdatePackageData;
import com.selvomex.readyapp.server.dto.MetersUpdateData;
import com.selvomex.readyapp.server.dto.MtuMeterMapData;
import com.selvomex.readyapp.server.dto.MtuMeterMapsData;
import com.selvomex.readyapp.server.dto.OrderCommandData;
import com.selvomex.readyapp.server.dto.OrderCommandDataV2;
import com.selvomex.readyapp.server.dto.OrderCommandOptionData;
import com.selvomex.readyapp.server.dto.OrderCommandOptionDataV2;
import com.selvomex.readyapp.server.dto.OrderCommandStatusData;
import com.selvomex.readyapp.server.dto.OrderCommandStatusesData;
import com.selvomex.readyapp.server.dto.OrderData;
import com.selvomex.readyapp.server.dto.OrderDataV2;
import com.selvomex.readyapp.server.dto.OrderExecutionData;
import com.selvomex.readyapp.server.dto.PresentationPropertyData;
import com.selvomex.readyapp.server.dto.RegisterValueData;
import com.selvomex.readyapp.util.DateUtils;

import app.util.AppLog;
import meter.base.ByteStringDecoder;
import meter.base.StringUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static mapping helpers with no fields; every method builds a new target object and fills it
 * field by field from its argument.
 */
public final class DataMapper
{

	/**
	 * Builds a local license record from its transfer object. The uri goes into syncId and
	 * updateSeqNo into version, while the DTO's own version field goes into licenseVersion, so the
	 * two version numbers stay apart.
	 */
	public static FrequencyLicense toFrequencyLicense(FrequencyLicenseData data)
	{
		FrequencyLicense frequencyLicense = new FrequencyLicense();
		frequencyLicense.syncId = UrlBuilder.lastSegment(data.uri);
		frequencyLicense.version = data.updateSeqNo;
		frequencyLicense.licenseVersion = data.version;
		// Flag 0 is Base64.DEFAULT, so line breaks in the text are accepted; malformed Base64
		// makes Android's decoder throw IllegalArgumentException, which is not caught here.
		frequencyLicense.license = Base64.decode(data.license, 0);
		return frequencyLicense;
	}

	/**
	 * Inverse of toDeviceInventoryDataList. A null input list gives an empty list rather than
	 * null, so the meter's list field is never null after toMeter.
	 */
	private static List<DeviceInventory> toDeviceInventories(List<DeviceInventoryData> deviceInventoryList)
	{
		List<DeviceInventory> list = new ArrayList<>();
		if (deviceInventoryList != null)
		{
			for (DeviceInventoryData deviceInventoryData : deviceInventoryList)
			{
				DeviceInventory deviceInventory = new DeviceInventory();
				deviceInventory.address = deviceInventoryData.address;
				// Decoding happens in two steps: Base64 text to raw bytes, then ByteStringDecoder
				// turns those bytes into the stored value. toDeviceInventoryDataList applies the
				// reverse steps in reverse order.
				deviceInventory.value = ByteStringDecoder.decode(Base64.decode(deviceInventoryData.value, 0));
				deviceInventory.readTimeUtc = deviceInventoryData.readTimeUtc;
				list.add(deviceInventory);
			}
		}
		return list;
	}

	/**
	 * Copies the four presentation fields one to one. A null list yields an empty list, matching
	 * toDeviceInventories.
	 */
	private static List<PresentationProperty> toPresentationProperties(List<PresentationPropertyData> presentationPropertyList)
	{
		List<PresentationProperty> list = new ArrayList<>();
		if (presentationPropertyList != null)
		{
			for (PresentationPropertyData presentationPropertyData : presentationPropertyList)
			{
				PresentationProperty presentationProperty = new PresentationProperty();
				presentationProperty.address = presentationPropertyData.address;
				presentationProperty.name = presentationPropertyData.name;
				presentationProperty.value = presentationPropertyData.value;
				presentationProperty.readTime = presentationPropertyData.readTime;
				list.add(presentationProperty);
			}
		}
		return list;
	}

	/**
	 * Wraps each configuration through toMtuConfigurationData. The list itself must not be null,
	 * and a null element throws IllegalArgumentException from the single-item mapper.
	 */
	public static MTUConfigurationsData toMtuConfigurationsData(List<MTUConfiguration> mtuConfigurations)
	{
		MTUConfigurationsData data = new MTUConfigurationsData();
		data.mtuConfigurations = new ArrayList<>();

		for (MTUConfiguration mtuConfiguration : mtuConfigurations)
		{
			data.mtuConfigurations.add(toMtuConfigurationData(mtuConfiguration));
		}
		return data;
	}

	/**
	 * Same pattern as toMtuConfigurationsData. A null list throws when iterated, and a null
	 * element is rejected by toMtuInfoCodeData.
	 */
	public static MTUInfoCodesData toMtuInfoCodesData(List<MTUInfoCode> mtuInfoCodes)
	{
		MTUInfoCodesData data = new MTUInfoCodesData();
		data.mtuInfoCodes = new ArrayList<>();

		for (MTUInfoCode mtuInfoCode : mtuInfoCodes)
		{
			data.mtuInfoCodes.add(toMtuInfoCodeData(mtuInfoCode));
		}

		return data;

	}

	/**
	 * Maps each pending identification update with toMeterDataPointIdentificationData. Element
	 * order is kept, a null list is not accepted, and a null element throws
	 * IllegalArgumentException.
	 */
	public static MeterDataPointSelvomexUniqueIdentificationsData toMeterDataPointIdentificationsData(List<MeterDataPointSelvomexUniqueIdentificationUpdate> meterDataPointSelvomexUniqueIdentificationUpdateList)
	{
		MeterDataPointSelvomexUniqueIdentificationsData data = new MeterDataPointSelvomexUniqueIdentificationsData();
		data.meterDataPointSelvomexUniqueIdentifications = new ArrayList<>();

		for (MeterDataPointSelvomexUniqueIdentificationUpdate meterDataPointSelvomexUniqueIdentificationUpdate : meterDataPointSelvomexUniqueIdentificationUpdateList)
		{
			data.meterDataPointSelvomexUniqueIdentifications.add(toMeterDataPointIdentificationData(meterDataPointSelvomexUniqueIdentificationUpdate));
		}

		return data;
	}

	/**
	 * Builds the meter upload payload. It sends type and serial data, presentation properties and
	 * device inventory for each meter, and a new position only when the meter's location has been
	 * changed and is usable. The input list must not be null.
	 */
	public static MetersUpdateData toMetersUpdateData(List<Meter> meters)
	{
		MetersUpdateData metersUpdateData = new MetersUpdateData();
		metersUpdateData.meters = new ArrayList<>();

		for (Meter meter : meters)
		{
			MeterUpdateData meterUpdateData = new MeterUpdateData();

			meterUpdateData.serialNumber = meter.serialNumber;
			meterUpdateData.gatewaySerialNumber = meter.gatewaySerialNumber;
			meterUpdateData.deviceType = meter.deviceType;
			meterUpdateData.consumptionType = meter.consumptionType;
			meterUpdateData.internalMeterType = meter.internalMeterType;
			meterUpdateData.manufacturerDevice = meter.manufacturerDevice;

			// Coordinates start as null so they are left out unless the check below passes.
			meterUpdateData.updatedLatitude = null;
			meterUpdateData.updatedLongitude = null;

			// The model's collections are copied into ArrayLists because the list mappers take
			// List. When a collection is null the DTO field is left unset, not replaced by an
			// empty list.
			if (meter.presentationProperties != null)
			{
				final ArrayList<PresentationProperty> presentationPropertyList = new ArrayList<>(meter.presentationProperties);
				meterUpdateData.presentationProperties = toPresentationPropertyDataList(presentationPropertyList);
			}
			if (meter.deviceInventory != null)
			{
				final ArrayList<DeviceInventory> deviceInventoryDataList = new ArrayList<>(meter.deviceInventory);
				meterUpdateData.deviceInventory = toDeviceInventoryDataList(deviceInventoryDataList);
			}

			// Coordinates are sent only when the modified flag is set and both strings are present
			// and neither equals "0.0". For example, latitude "52.1" with longitude "0.0" sends
			// neither value. The check is a plain string comparison, so "0" or "0.00" would still
			// pass.
			if (meter.location_modified 
					&& meter.updatedLatitude != null 
					&& meter.updatedLongitude != null
					&& !"0.0".equals(meter.updatedLatitude)
					&& !"0.0".equals(meter.updatedLongitude)) {
				meterUpdateData.updatedLatitude = meter.updatedLatitude;
				meterUpdateData.updatedLongitude = meter.updatedLongitude;
			}
			metersUpdateData.meters.add(meterUpdateData);
		}

		return metersUpdateData;
	}

	/**
	 * Outbound counterpart of toDeviceInventories. A null list gives an empty list.
	 */
	public static List<DeviceInventoryData> toDeviceInventoryDataList(List<DeviceInventory> deviceInventoryList)
	{
		List<DeviceInventoryData> list = new ArrayList<>();
		if (deviceInventoryList != null)
		{
			for (DeviceInventory deviceInventory : deviceInventoryList)
			{
				DeviceInventoryData deviceInventoryData = new DeviceInventoryData();
				deviceInventoryData.address = deviceInventory.address;
				// NO_WRAP keeps the Base64 text on one line with no line breaks, so the value is a
				// single JSON string. Decoding with the default flags in toDeviceInventories reads
				// it back.
				deviceInventoryData.value = Base64.encodeToString(ByteStringDecoder.encode(deviceInventory.value), Base64.NO_WRAP);
				deviceInventoryData.readTimeUtc = deviceInventory.readTimeUtc;
				list.add(deviceInventoryData);
			}
		}
		return list;
	}

	/**
	 * Sends only the serial number, note and address fields of each infrastructure item back to
	 * the server. The location is copied into a new Location2Data so the DTO shares no object with
	 * the model. The list must not be null.
	 */
	public static InfrastructuresUpdateData toInfrastructuresUpdateData(List<Infrastructure> infrastructures)
	{
		InfrastructuresUpdateData infrastructuresUpdateData = new InfrastructuresUpdateData();
		infrastructuresUpdateData.infrastructures = new ArrayList<>();

		for (Infrastructure infrastructure : infrastructures)
		{
			InfrastructureUpdateData infrastructureUpdateData = new InfrastructureUpdateData();
			infrastructureUpdateData.serialNumber = infrastructure.serialNumber;
			infrastructureUpdateData.note = infrastructure.note;
			if (infrastructure.location != null)
			{
				infrastructureUpdateData.location = new Location2Data();
				infrastructureUpdateData.location.latitude = infrastructure.location.latitude;
				infrastructureUpdateData.location.longitude = infrastructure.location.longitude;
				infrastructureUpdateData.location.address = infrastructure.location.address;
				infrastructureUpdateData.location.address2 = infrastructure.location.address2;
				infrastructureUpdateData.location.postalCode = infrastructure.location.postalCode;
				infrastructureUpdateData.location.city = infrastructure.location.city;
				infrastructureUpdateData.location.stateAbbreviation = infrastructure.location.stateAbbreviation;
			}
			else
			{
				// An absent location is set to null explicitly, so the payload carries no address
				// for that item.
				infrastructureUpdateData.location = null;
			}

			infrastructuresUpdateData.infrastructures.add(infrastructureUpdateData);
		}

		return infrastructuresUpdateData;
	}

	/**
	 * Outbound counterpart of toPresentationProperties, copying the same four fields. A null list
	 * gives an empty list.
	 */
	public static List<PresentationPropertyData> toPresentationPropertyDataList(List<PresentationProperty> presentationPropertyList)
	{
		List<PresentationPropertyData> list = new ArrayList<>();
		if (presentationPropertyList != null)
		{
			for (PresentationProperty presentationProperty : presentationPropertyList)
			{
				PresentationPropertyData presentationPropertyData = new PresentationPropertyData();
				presentationPropertyData.address = presentationProperty.address;
				presentationPropertyData.name = presentationProperty.name;
				presentationPropertyData.value = presentationProperty.value;
				presentationPropertyData.readTime = presentationProperty.readTime;
				list.add(presentationPropertyData);
			}
		}
		return list;
	}

	/**
	 * Maps each link with toMtuMeterMapData, which rejects null elements. The list itself must not
	 * be null.
	 */
	public static MtuMeterMapsData toMtuMeterMapsData(List<MtuMeterMap> mtuMeterMaps)
	{
		MtuMeterMapsData data = new MtuMeterMapsData();
		data.mtuMeterMaps = new ArrayList<>();

		for (MtuMeterMap mtuMeterMap : mtuMeterMaps)
		{
			data.mtuMeterMaps.add(toMtuMeterMapData(mtuMeterMap));
		}

		return data;
	}

	/**
	 * Builds the first-version command payload, which carries the device type filter under its own
	 * name. The input list must not be null.
	 */
	private static List<OrderCommandData> toOrderCommandDataList(List<OrderCommand> orderCommands)
	{
		List<OrderCommandData> commands = new ArrayList<>();

		for (OrderCommand command : orderCommands)
		{
			OrderCommandData commandData = new OrderCommandData();
			commandData.commandId = command.commandId;
			commandData.commandType = command.type;
			commandData.commandArgs = command.args;
			commandData.optionName = command.optionName;
			commandData.optionTopic = command.optionTopic;
			commandData.optionPresentationArgs = command.optionPresentationArgs;
			commandData.optionDeviceTypeFilter = command.optionDeviceTypeFilter;

			commands.add(commandData);
		}

		return commands;
	}

	/**
	 * Second-version command payload. It differs from toOrderCommandDataList only in the filter
	 * field, which holds the inventory filter when set and otherwise the device type filter. A
	 * command with only a type filter therefore still sends a filter under the new field name.
	 */
	private static List<OrderCommandDataV2> toOrderCommandDataV2List(List<OrderCommand> orderCommands)
	{
		List<OrderCommandDataV2> commands = new ArrayList<>();

		for (OrderCommand command : orderCommands)
		{
			OrderCommandDataV2 commandData = new OrderCommandDataV2();
			commandData.commandId = command.commandId;
			commandData.commandType = command.type;
			commandData.commandArgs = command.args;
			commandData.optionName = command.optionName;
			commandData.optionTopic = command.optionTopic;
			commandData.optionPresentationArgs = command.optionPresentationArgs;

			// Fall back to the device type filter when no inventory filter is set
			if (command.optionDeviceInventoryFilter == null)
				commandData.optionDeviceInventoryFilter = command.optionDeviceTypeFilter;
			else
				commandData.optionDeviceInventoryFilter = command.optionDeviceInventoryFilter;

			commands.add(commandData);
		}

		return commands;
	}

	/**
	 * Copies gateway identity and key fields. syncId and version follow the same uri and
	 * updateSeqNo rule as the other inbound mappers.
	 */
	public static Gateway toGateway(GatewayData gatewayData)
	{
		Gateway gateway = new Gateway();
		gateway.syncId = UrlBuilder.lastSegment(gatewayData.uri);
		gateway.version = gatewayData.updateSeqNo;
		gateway.serialNumber = gatewayData.serialNumber;
		gateway.encryptionKey = gatewayData.encryptionKey;
		gateway.deviceName = gatewayData.deviceName;
		gateway.manufacturer = gatewayData.manufacturer;
		return gateway;
	}

	/**
	 * Second-version order upload. The note is always sent as an empty string. Commands go through
	 * the V2 command mapper, and statuses resolve their meter through meterSyncIdMap.
	 */
	public static OrderDataV2 toOrderDataV2(Order order, List<OrderCommand> commandList, List<OrderCommandStatus> orderCommandStatusList, HashMap<Integer, String> meterSyncIdMap)
	{
		OrderDataV2 orderData = new OrderDataV2();
		orderData.orderId = order.orderId;
		orderData.name = order.name;
		orderData.note = "";
		orderData.startTimeUtc = DateUtils.formatUtc(order.startTimeUtc);
		orderData.isUserCanceled = order.isUserCanceled;
		orderData.commands = toOrderCommandDataV2List(commandList);
		orderData.statuses = toOrderCommandStatusDataList(orderCommandStatusList, meterSyncIdMap);
		// The listed identifiers are exactly the map's values. Because the map is a HashMap, their
		// order follows the map's iteration order, not the order in which meters were added.
		orderData.meterSerialNumbers = new ArrayList<>(meterSyncIdMap.values());
		return orderData;
	}

	/**
	 * Builds a meter model from its transfer object, including the nested property and inventory
	 * lists. Those lists come back empty, not null, when the server omits them.
	 */
	public static Meter toMeter(MeterData meterData)
	{
		Meter meter = new Meter();
		meter.syncId = UrlBuilder.lastSegment(meterData.uri);
		meter.version = meterData.updateSeqNo;
		meter.serialNumber = meterData.serialNumber;
		meter.gatewaySerialNumber = meterData.gatewaySerialNumber;
		meter.internalMeterType = meterData.internalMeterType;
		meter.encryptionKey = meterData.encryptionKey;
		meter.deviceType = meterData.deviceType;
		meter.consumptionType = meterData.consumptionType;
		meter.presentationPropertyList = toPresentationProperties(meterData.presentationProperties);
		meter.deviceInventoryList = toDeviceInventories(meterData.deviceInventory);
		meter.measurePointId = meterData.measurePointId;
		meter.manufacturerDevice = meterData.manufacturerDevice;
		meter.meterType = meterData.meterType;
		meter.electronicallyRead = meterData.electronicallyRead;
		return meter;
	}

	/**
	 * The server's name, number and phone fields go into the customer-prefixed model fields of the
	 * same meaning.
	 */
	public static Customer toCustomer(CustomerData customerData)
	{
		Customer customer = new Customer();
		customer.syncId = UrlBuilder.lastSegment(customerData.uri);
		customer.version = customerData.updateSeqNo;
		customer.customerName = customerData.name;
		customer.customerNumber = customerData.number;
		customer.customerPhone = customerData.phoneNumber;
		customer.customerMobile = customerData.mobileNumber;
		return customer;
	}

	/**
	 * Numeric coordinates, elevation and pressure offset are stored as text through
	 * Double.toString. For example 48.5 becomes "48.5" and zero becomes "0.0", the same string
	 * toMetersUpdateData treats as no position.
	 */
	public static Location toLocation(LocationData locationData)
	{
		Location location = new Location();
		location.syncId = UrlBuilder.lastSegment(locationData.uri);
		location.version = locationData.updateSeqNo;
		location.latitude = Double.toString(locationData.latitude);
		location.longitude = Double.toString(locationData.longitude);
		location.elevation = Double.toString(locationData.elevation);
		location.pressureOffset = Double.toString(locationData.pressureOffset);
		location.note = locationData.note;
		location.address = locationData.address;
		location.address2 = locationData.address2;
		location.streetName = locationData.streetName;
		location.streetNumber = locationData.streetNumber;
		location.postalCode = locationData.postalCode;
		location.city = locationData.city;
		location.stateAbbreviation = locationData.stateAbbreviation;
		location.country = locationData.country;
		return location;
	}

	/**
	 * Copies the group name and member count together with the usual sync id and version.
	 */
	public static Group toGroup(GroupData groupData)
	{
		Group group = new Group();
		group.syncId = UrlBuilder.lastSegment(groupData.uri);
		group.version = groupData.updateSeqNo;
		group.name = groupData.name;
		group.size = groupData.size;
		return group;
	}

	/**
	 * Unlike toOrder, a bad upload time is not caught here, and the ParseException goes to the
	 * caller. A null upload time stays null without parsing.
	 */
	public static MeterUpdatePackage toMeterUpdatePackage(MeterUpdatePackageData meterUpdatePackageData) throws ParseException
	{
		MeterUpdatePackage meterUpdatePackage = new MeterUpdatePackage();
		meterUpdatePackage.syncId = UrlBuilder.lastSegment(meterUpdatePackageData.uri);
		meterUpdatePackage.name = meterUpdatePackageData.name;
		meterUpdatePackage.note = meterUpdatePackageData.note;
		meterUpdatePackage.fileType = meterUpdatePackageData.fileType;
		meterUpdatePackage.fileHash = meterUpdatePackageData.fileHash;
		meterUpdatePackage.uploadTime = meterUpdatePackageData.uploadTime == null ? null : DateUtils.parseDate(meterUpdatePackageData.uploadTime);
		meterUpdatePackage.targetCount = meterUpdatePackageData.targetCount;
		return meterUpdatePackage;
	}

	/**
	 * Builds the upload payload for one order execution. It formats start and end times when
	 * present, then turns each meter order status and each logger value into DTOs. Meter ids
	 * become server item paths through meterSyncIds and the URL builder. Entries whose meter id
	 * has no sync id are left out and only logged.
	 */
	public static OrderExecutionData toOrderExecutionData(PersistenceManager persistenceManager, OrderExecution orderExecution, Map<Integer, String> meterSyncIds)
	{
		// The URL builder is fetched once here and reused to build every meter path in both loops
		// below.
		UrlBuilder urlBuilder = UrlBuilderHolder.getUrlBuilder(persistenceManager);

		OrderExecutionData result = new OrderExecutionData();
		result.startTime = orderExecution.startTime == null ? null : DateUtils.formatTimestamp(orderExecution.startTime);
		result.endTime = orderExecution.endTime == null ? null : DateUtils.formatTimestamp(orderExecution.endTime);
		result.syncId = orderExecution.syncId;

		AppLog.logInfo("DataMapper", "Creating MeterOrderStatus array begin");
		// The status collection is turned into an array, and the array both sizes the result list
		// and is what the loop walks over.
		MeterOrderStatus[] meterOrderStatuses = orderExecution.meterOrderStatuses.toArray(new MeterOrderStatus[0]);
		result.meterOrderStatuses = new ArrayList<>(meterOrderStatuses.length);
		AppLog.logInfo("DataMapper", "Creating MeterOrderStatus array end");

		for (MeterOrderStatus orderStatus : meterOrderStatuses)
		{
			MeterOrderStatusData statusData = new MeterOrderStatusData();

			// A missing key gives null, which sends the status to the skip-and-log branch below.
			String meterSyncId = meterSyncIds.get(orderStatus.meterId);

			// Only sync readings that have a known meter; the others are only logged
			if (meterSyncId != null)
			{
				statusData.meterUri = urlBuilder.buildItemPath(MeterData.class, meterSyncId);

				// Register values are exported only for statuses that have a read time. Otherwise
				// registerValues keeps whatever default the DTO has. This also means
				// toRegisterValueData is only reached here with a non-null status read time to
				// fall back on.
				if (orderStatus.readTime != null)
				{
					RegisterValue[] registerValues = orderStatus.registerValues.toArray(new RegisterValue[0]);
					statusData.registerValues = new ArrayList<>(orderStatus.registerValues.size());
					for (RegisterValue registerValue : registerValues)
					{
						statusData.registerValues.add(toRegisterValueData(orderStatus, registerValue));
					}
				}
				statusData.isManual = orderStatus.isManual;
				// The extra filter flag is looked up only for manual readings. For non-manual ones
				// the field keeps its default.
				if (statusData.isManual)
					statusData.omitElectronicallyReadMeterFilter = OrderExecutionUtil.isMeterOrderStatusExchanged(persistenceManager, orderStatus.getId());

				result.meterOrderStatuses.add(statusData);
			}
			else
			{
				AppLog.logVerbose("DataMapper", String.format(Locale.getDefault(),
															  "Lost meterSyncId for meterId: %d. Properly because READy App was synchronised with another database," +
																	  " than the logger reading was belonging to, will be skipped in sync and deleted.",
															  orderStatus.meterId));
				// Dropped statuses are logged with their read time and register count so lost
				// readings can be traced in the verbose log.
				if (orderStatus.readTime != null)
				{
					RegisterValue[] registerValues = orderStatus.registerValues.toArray(new RegisterValue[0]);
					AppLog.logVerbose("DataMapper", String.format(Locale.getDefault(), "ReadTime: %s with %d registers.", orderStatus.readTime.toString(), registerValues.length));
				}
				else
				{
					AppLog.logVerbose("DataMapper", "MeterOrderStatus ReadTime was null");
				}
			}
		}
		AppLog.logInfo("DataMapper", "Creating MeterOrderStatus list end");
		AppLog.logInfo("DataMapper", "Creating LoggerRegisterValue list begin");
		// Logger values get the same treatment as statuses: each one with a known meter becomes a
		// DTO pointing at the meter's item path, and the rest are logged and left out.
		LoggerRegisterValue[] loggerRegisterValues = orderExecution.loggerRegisterValues.toArray(new LoggerRegisterValue[0]);
		result.loggerRegisterValues = new ArrayList<>(meterOrderStatuses.length);
		for (LoggerRegisterValue loggerRegisterValue : loggerRegisterValues)
		{
			String meterSyncId = meterSyncIds.get(loggerRegisterValue.meterId);

			// Only sync logger values that have a known meter; the others are only logged
			if (meterSyncId != null)
			{
				String meterUri = urlBuilder.buildItemPath(MeterData.class, meterSyncId);
				result.loggerRegisterValues.add(toLoggerRegisterValueData(meterUri, loggerRegisterValue));
			}
			else
			{
				AppLog.logVerbose("DataMapper", String.format(Locale.getDefault(),
															  "Lost meterSyncId for meterId: %d. Properly because READy App was synchronised with another database," +
																	  " than the logger reading was belonging to, will be skipped in sync and deleted.",
															  loggerRegisterValue.meterId));
				if (loggerRegisterValue.loggerTime != null)
				{
					AppLog.logVerbose("DataMapper", String.format(Locale.getDefault(), "LoggerTime was: %s", loggerRegisterValue.loggerTime));
				}
				else
				{
					AppLog.logVerbose("DataMapper", "LoggerRegisterValue loggerTime was null");
				}
			}
		}
		AppLog.logInfo("DataMapper", "Creating LoggerRegisterValue list end");

		return result;
	}

	/**
	 * Converts one logger reading for upload, with the meter path built by the caller. An empty
	 * origin value becomes null. A value that is not a whole number is parsed as BigDecimal and
	 * cut to a long.
	 */
	public static LoggerRegisterValueData toLoggerRegisterValueData(String meterUri, LoggerRegisterValue loggerRegisterValue)
	{
		LoggerRegisterValueData loggerRegisterValueData = new LoggerRegisterValueData();
		loggerRegisterValueData.meterUri = meterUri;
		// loggerType is sent through toString, so a null logger type throws NullPointerException
		// here.
		loggerRegisterValueData.loggerType = loggerRegisterValue.loggerType.toString();
		loggerRegisterValueData.logId = loggerRegisterValue.loggerId;
		loggerRegisterValueData.obisCode = loggerRegisterValue.obisCode;
		loggerRegisterValueData.readTimeNormal = loggerRegisterValue.loggerTime;
		try
		{
			loggerRegisterValueData.value = StringUtil.isEmpty(loggerRegisterValue.originValue) ? null : Long.parseLong(loggerRegisterValue.originValue);
		}
		catch (NumberFormatException ex)
		{
			// BigDecimal.longValue drops the fractional part toward zero, so "12.7" becomes 12 and
			// "-3.9" becomes -3. Text that BigDecimal also cannot parse makes this line throw
			// NumberFormatException to the caller.
			loggerRegisterValueData.value = new BigDecimal(loggerRegisterValue.originValue).longValue();
			AppLog.logVerbose("DataMapper", String.format(Locale.getDefault(), "Invalid originValue for meterUri: %s: %s converted to %d", meterUri, loggerRegisterValue.originValue, loggerRegisterValueData.value));
		}

		loggerRegisterValueData.scale = loggerRegisterValue.originScale;
		loggerRegisterValueData.unit = loggerRegisterValue.originUnit;
		loggerRegisterValueData.isDelta = loggerRegisterValue.isDelta;
		return loggerRegisterValueData;
	}
	
	/**
	 * Converts one register reading. It uses the register's own read time unless that is missing
	 * or the text "NA", in which case it uses the status read time formatted as a timestamp. The
	 * origin value is parsed as in toLoggerRegisterValueData.
	 */
	public static RegisterValueData toRegisterValueData(MeterOrderStatus orderStatus, RegisterValue registerValue)
	{
		RegisterValueData registerValueData = new RegisterValueData();
		if(registerValue.readTime != null && !registerValue.readTime.equals("NA"))
		{
			registerValueData.readTime = registerValue.readTime;
		}
		else
		{
			registerValueData.readTime = DateUtils.formatTimestamp(orderStatus.readTime);
		}
		registerValueData.obisCode = registerValue.obisCode;

		try
		{
			registerValueData.originValue = StringUtil.isEmpty(registerValue.originValue) ? null : Long.parseLong(registerValue.originValue);
		}
		catch (NumberFormatException ex)
		{
			// Same fallback as for logger values: "100.9" is sent as 100, and a value BigDecimal
			// rejects throws NumberFormatException out of this method.
			registerValueData.originValue = new BigDecimal(registerValue.originValue).longValue();

			AppLog.logVerbose("DataMapper", String.format(Locale.getDefault(), "Invalid originValue for meterId %s: %s converted to %d", orderStatus.meterId, registerValue.originValue, registerValueData.originValue));
		}
		registerValueData.originScale = registerValue.originScale;
		registerValueData.originFloatValue = registerValue.originFloatValue;
		registerValueData.originUnit = registerValue.originUnit;

		return registerValueData;
	}

	/**
	 * First-version order upload. It matches toOrderDataV2 except that commands are mapped with
	 * toOrderCommandDataList, which keeps the device type filter under its original field.
	 */
	public static OrderData toOrderData(Order order, List<OrderCommand> commandList, List<OrderCommandStatus> orderCommandStatusList, HashMap<Integer, String> meterSyncIdMap)
	{
		OrderData orderData = new OrderData();
		orderData.orderId = order.orderId;
		orderData.name = order.name;
		orderData.note = "";
		orderData.startTimeUtc = DateUtils.formatUtc(order.startTimeUtc);
		orderData.isUserCanceled = order.isUserCanceled;
		orderData.commands = toOrderCommandDataList(commandList);
		orderData.statuses = toOrderCommandStatusDataList(orderCommandStatusList, meterSyncIdMap);
		orderData.meterSerialNumbers = new ArrayList<>(meterSyncIdMap.values());
		return orderData;
	}

	/**
	 * Each status takes its command id from the linked command, and its meter identifier from the
	 * map keyed by the linked meter's local id. A meter missing from the map gives a null
	 * identifier instead of an error. Both linked objects must be non-null.
	 */
	private static List<OrderCommandStatusData> toOrderCommandStatusDataList(List<OrderCommandStatus> orderCommandStatusList, HashMap<Integer, String> meterSyncIdMap)
	{
		List<OrderCommandStatusData> orderCommandStatusDatas = new ArrayList<>();
		for (OrderCommandStatus commandStatus : orderCommandStatusList)
		{
			OrderCommandStatusData orderCommandStatusData = new OrderCommandStatusData();
			orderCommandStatusData.commandId = commandStatus.orderCommand.commandId;
			orderCommandStatusData.meterSerialNumber = meterSyncIdMap.get(commandStatus.meter.id);
			orderCommandStatusData.status = commandStatus.status;
			orderCommandStatusData.timeUtc = DateUtils.formatUtc(commandStatus.timeUtc);
			orderCommandStatusDatas.add(orderCommandStatusData);
		}
		return orderCommandStatusDatas;
	}

	/**
	 * Sends only the order id and its command statuses, mapped the same way as in the full order
	 * payloads.
	 */
	public static OrderCommandStatusesData toOrderCommandStatusesData(Order order, List<OrderCommandStatus> orderCommandStatusList, HashMap<Integer, String> meterSyncIdMap)
	{
		OrderCommandStatusesData orderCommandStatusesData = new OrderCommandStatusesData();
		orderCommandStatusesData.orderId = order.orderId;
		orderCommandStatusesData.orderCommandStatuses = toOrderCommandStatusDataList(orderCommandStatusList, meterSyncIdMap);
		return orderCommandStatusesData;
	}

	/**
	 * First-version options carry only a device type filter, so the inventory filter is cleared to
	 * null here. toOrderCommandOptionV2 does the reverse.
	 */
	public static OrderCommandOption toOrderCommandOption(OrderCommandOptionData orderCommandOptionData)
	{
		OrderCommandOption orderCommandOption = new OrderCommandOption();
		orderCommandOption.syncId = UrlBuilder.lastSegment(orderCommandOptionData.uri);
		orderCommandOption.version = orderCommandOptionData.updateSeqNo;
		orderCommandOption.commandType = orderCommandOptionData.commandType;
		orderCommandOption.commandArgs = orderCommandOptionData.commandArgs;
		orderCommandOption.presentationArgs = orderCommandOptionData.presentationArgs;
		orderCommandOption.deviceTypeFilter = orderCommandOptionData.deviceTypeFilter;
		orderCommandOption.deviceInventoryFilter = null;
		orderCommandOption.topic = orderCommandOptionData.topic;
		orderCommandOption.name = orderCommandOptionData.name;
		return orderCommandOption;
	}

	/**
	 * Second-version options carry only a device inventory filter, so deviceTypeFilter is set to
	 * null. Each stored option therefore has at most one of the two filters filled by these
	 * mappers.
	 */
	public static OrderCommandOption toOrderCommandOptionV2(OrderCommandOptionDataV2 orderCommandOptionData)
	{
		OrderCommandOption orderCommandOption = new OrderCommandOption();
		orderCommandOption.syncId = UrlBuilder.lastSegment(orderCommandOptionData.uri);
		orderCommandOption.version = orderCommandOptionData.updateSeqNo;
		orderCommandOption.commandType = orderCommandOptionData.commandType;
		orderCommandOption.commandArgs = orderCommandOptionData.commandArgs;
		orderCommandOption.presentationArgs = orderCommandOptionData.presentationArgs;
		orderCommandOption.deviceTypeFilter = null;
		orderCommandOption.deviceInventoryFilter = orderCommandOptionData.deviceInventoryFilter;
		orderCommandOption.topic = orderCommandOptionData.topic;
		orderCommandOption.name = orderCommandOptionData.name;
		return orderCommandOption;
	}

	/**
	 * Orders from the server are marked as not created on the device. If the start time cannot be
	 * parsed, the error is logged and startTimeUtc keeps its default, so the order is still
	 * returned.
	 */
	public static Order toOrder(OrderData orderData)
	{
		Order order = new Order();
		order.orderId = orderData.orderId;
		order.version = orderData.updateSeqNo;
		order.name = orderData.name;
		order.createdOnApp = false;
		order.isUserCanceled = orderData.isUserCanceled;

		try
		{
			order.startTimeUtc = DateUtils.parseDate(orderData.startTimeUtc);
		}
		catch (ParseException e)
		{
			AppLog.logErrorWithThrowable("DataMapper", "Could not parse Order start time", e);
		}

		return order;
	}

	/**
	 * Same mapping as toOrder for the second-version DTO, with the same handling of an unparsable
	 * start time.
	 */
	public static Order toOrderV2(OrderDataV2 orderData)
	{
		Order order = new Order();
		order.orderId = orderData.orderId;
		order.version = orderData.updateSeqNo;
		order.name = orderData.name;
		order.createdOnApp = false;
		order.isUserCanceled = orderData.isUserCanceled;

		try
		{
			order.startTimeUtc = DateUtils.parseDate(orderData.startTimeUtc);
		}
		catch (ParseException e)
		{
			AppLog.logErrorWithThrowable("DataMapper", "Could not parse Order start time", e);
		}

		return order;
	}

	/**
	 * Builds the meter exchange upload. A null note or technician is sent as an empty string, and
	 * a null exchange time stays null. The image count is supplied by the caller.
	 */
	public static MeterExchangeData toMeterExchangeData(MeterExchange meterExchange, int numberOfImages)
	{
		MeterExchangeData meterExchangeData = new MeterExchangeData();
		meterExchangeData.syncId = meterExchange.syncId;
		meterExchangeData.exchangeTime = meterExchange.exchangeTime == null ? null : DateUtils.formatTimestamp(meterExchange.exchangeTime);
		meterExchangeData.note = meterExchange.note == null ? "" : meterExchange.note;
		meterExchangeData.reason = meterExchange.reason;
		meterExchangeData.technician = meterExchange.technician == null ? "" : meterExchange.technician;
		meterExchangeData.newMeterSerialNumber = meterExchange.newMeterSerialNumber;
		meterExchangeData.oldMeterSerialNumber = meterExchange.oldMeterSerialNumber;
		// If a linked reading is present, its read time wins over the stored read time field.
		// Otherwise the stored field is formatted. The old meter time on the next line follows the
		// same rule.
		meterExchangeData.newMeterReadTime = DateUtils.formatTimestamp(meterExchange.newMeterReading == null ? meterExchange.newMeterReadTime : meterExchange.newMeterReading.readTime);
		meterExchangeData.oldMeterReadTime = DateUtils.formatTimestamp(meterExchange.oldMeterReading == null ? meterExchange.oldMeterReadTime : meterExchange.oldMeterReading.readTime);
		meterExchangeData.numberOfImages = numberOfImages;

		return meterExchangeData;
	}

	/**
	 * Sends the picture bytes as Base64 text through ImageUtil, together with its sync id and file
	 * type.
	 */
	public static ImageFileData toImageFileData(Image picture)
	{
		ImageFileData imageFileData = new ImageFileData();
		imageFileData.image = ImageUtil.encodeBase64(picture.fileData);
		imageFileData.syncId = picture.getSyncId();
		imageFileData.fileType = picture.fileType;
		return imageFileData;
	}

	/**
	 * Builds a measure point and maps its meter, customer and location only when the server
	 * included them, leaving the others unset.
	 */
	public static MeasurePoint toMeasurePoint(MeasurePointData measurePointData)
	{
		MeasurePoint measurePoint = new MeasurePoint();
		measurePoint.id = measurePointData.id;
		measurePoint.syncId = UrlBuilder.lastSegment(measurePointData.uri);
		measurePoint.version = measurePointData.updateSeqNo;

		if (measurePointData.meter != null)
			measurePoint.meter = toMeter(measurePointData.meter);
		if (measurePointData.customer != null)
			measurePoint.customer = toCustomer(measurePointData.customer);
		if (measurePointData.location != null)
			measurePoint.location = toLocation(measurePointData.location);
		// Group sync ids are stored as one comma-joined string, so ["g1","g2"] becomes "g1,g2". A
		// null or empty list leaves the field unset instead of storing an empty string.
		if (measurePointData.groupSyncIds != null && measurePointData.groupSyncIds.size() > 0)
			measurePoint.groupSyncIds = TextUtils.join(",", measurePointData.groupSyncIds);

		return measurePoint;
	}

	/**
	 * Builds an infrastructure item. When a location is sent, it becomes a new Location2 with the
	 * same seven address fields that toInfrastructuresUpdateData sends back.
	 */
	public static Infrastructure toInfrastructure(InfrastructureData infrastructureData)
	{
		Infrastructure infrastructure = new Infrastructure();
		infrastructure.syncId = UrlBuilder.lastSegment(infrastructureData.uri);
		infrastructure.version = infrastructureData.updateSeqNo;
		infrastructure.serialNumber = infrastructureData.serialNumber;
		infrastructure.encryptionKey = infrastructureData.encryptionKey;
		infrastructure.deviceName = infrastructureData.deviceName;
		infrastructure.note = infrastructureData.note;
		if (infrastructureData.location != null)
		{
			infrastructure.location = new Location2();
			infrastructure.location.latitude = infrastructureData.location.latitude;
			infrastructure.location.longitude = infrastructureData.location.longitude;
			infrastructure.location.address = infrastructureData.location.address;
			infrastructure.location.address2 = infrastructureData.location.address2;
			infrastructure.location.postalCode = infrastructureData.location.postalCode;
			infrastructure.location.city = infrastructureData.location.city;
			infrastructure.location.stateAbbreviation = infrastructureData.location.stateAbbreviation;
		}
		return infrastructure;
	}

	/**
	 * Configurations are keyed by their signature, not by a uri segment, so the signature becomes
	 * the sync id directly. A null argument throws IllegalArgumentException.
	 */
	public static MTUConfiguration toMtuConfiguration(MTUConfigurationData mtuConfigurationData)
	{
		if (mtuConfigurationData == null)
			throw new IllegalArgumentException("MTUConfigurationData was null");

		MTUConfiguration mtuConfiguration = new MTUConfiguration();
		mtuConfiguration.syncId = mtuConfigurationData.signature;
		mtuConfiguration.version = mtuConfigurationData.updateSeqNo;
		mtuConfiguration.friendlyName = mtuConfigurationData.friendlyName;
		mtuConfiguration.multiplier = mtuConfigurationData.multiplier;
		mtuConfiguration.unit = mtuConfigurationData.unit;
		mtuConfiguration.useTimeSettings = mtuConfigurationData.useTimeSettings;
		mtuConfiguration.timeClockLow = mtuConfigurationData.timeClockLow;
		mtuConfiguration.timeClockHigh = mtuConfigurationData.timeClockHigh;
		mtuConfiguration.timePowerUp = mtuConfigurationData.timePowerUp;
		mtuConfiguration.timePowerOnToReady = mtuConfigurationData.timePowerOnToReady;
		mtuConfiguration.expirationDate = mtuConfigurationData.expirationDate;
		return mtuConfiguration;
	}

	/**
	 * Reverse of toMtuConfiguration. The sync id goes back into signature, and the uri is built
	 * from it with a leading slash, so "ab12" becomes "/ab12".
	 */
	public static MTUConfigurationData toMtuConfigurationData(MTUConfiguration mtuConfiguration)
	{
		if (mtuConfiguration == null)
			throw new IllegalArgumentException("MTUConfiguration was null");

		MTUConfigurationData data = new MTUConfigurationData();
		data.signature = mtuConfiguration.syncId;
		data.uri = "/" + data.signature;
		data.updateSeqNo = mtuConfiguration.version;
		data.friendlyName = mtuConfiguration.friendlyName;
		data.multiplier = mtuConfiguration.multiplier;
		data.unit = mtuConfiguration.unit;
		data.useTimeSettings = mtuConfiguration.useTimeSettings;
		data.timeClockLow = mtuConfiguration.timeClockLow;
		data.timeClockHigh = mtuConfiguration.timeClockHigh;
		data.timePowerUp = mtuConfiguration.timePowerUp;
		data.timePowerOnToReady = mtuConfiguration.timePowerOnToReady;
		data.expirationDate = mtuConfiguration.expirationDate;
		return data;
	}

	/**
	 * Wraps every change, in order, into the upload list. Only each change's data field is carried
	 * over, and the list must not be null.
	 */
	public static ChangesData toChangesData(List<Change> changeList)
	{
		ChangesData result = new ChangesData();
		result.changes = new ArrayList<>();

		for (Change change : changeList)
		{
			result.changes.add(toChangeData(change));
		}

		return result;
	}

	private static ChangeData toChangeData(Change change)
	{
		ChangeData changeData = new ChangeData();
		changeData.data = change.data;
		return changeData;
	}

	/**
	 * Stores the meter and gateway serial and manufacturer pairs under the sync id and version of
	 * the server record. A null argument throws IllegalArgumentException.
	 */
	public static MeterDataPointSelvomexUniqueIdentification toMeterDataPointIdentification(MeterDataPointSelvomexUniqueIdentificationData meterDataPointSelvomexUniqueIdentificationData)
	{
		if (meterDataPointSelvomexUniqueIdentificationData == null)
			throw new IllegalArgumentException("MeterDataPointSelvomexUniqueIdentificationData was null");

		MeterDataPointSelvomexUniqueIdentification meterDataPointSelvomexUniqueIdentification = new MeterDataPointSelvomexUniqueIdentification();
		meterDataPointSelvomexUniqueIdentification.syncId = UrlBuilder.lastSegment(meterDataPointSelvomexUniqueIdentificationData.uri);
		meterDataPointSelvomexUniqueIdentification.version = meterDataPointSelvomexUniqueIdentificationData.updateSeqNo;

		meterDataPointSelvomexUniqueIdentification.meterSerialNumber = meterDataPointSelvomexUniqueIdentificationData.meterSerialNumber;
		meterDataPointSelvomexUniqueIdentification.meterManufacturer = meterDataPointSelvomexUniqueIdentificationData.meterManufacturer;
		meterDataPointSelvomexUniqueIdentification.gatewaySerialNumber = meterDataPointSelvomexUniqueIdentificationData.gatewaySerialNumber;
		meterDataPointSelvomexUniqueIdentification.gatewayManufacturer = meterDataPointSelvomexUniqueIdentificationData.gatewayManufacturer;

		return meterDataPointSelvomexUniqueIdentification;
	}

	/**
	 * Builds an identification record from a local update. The local id fills both the uri (id 7
	 * gives "/7") and updateSeqNo, and the timestamp is passed on unchanged.
	 */
	public static MeterDataPointSelvomexUniqueIdentificationData toMeterDataPointIdentificationData(MeterDataPointSelvomexUniqueIdentificationUpdate meterDataPointSelvomexUniqueIdentificationUpdate)
	{
		if (meterDataPointSelvomexUniqueIdentificationUpdate == null)
			throw new IllegalArgumentException("MeterDataPointSelvomexUniqueIdentificationUpdate was null");

		MeterDataPointSelvomexUniqueIdentificationData data = new MeterDataPointSelvomexUniqueIdentificationData();
		data.uri = "/" + meterDataPointSelvomexUniqueIdentificationUpdate.id;
		data.updateSeqNo = meterDataPointSelvomexUniqueIdentificationUpdate.id;
		data.meterSerialNumber = meterDataPointSelvomexUniqueIdentificationUpdate.meterSerialNumber;
		data.meterManufacturer = meterDataPointSelvomexUniqueIdentificationUpdate.meterManufacturer;
		data.timestamp = meterDataPointSelvomexUniqueIdentificationUpdate.timestamp;
		data.gatewaySerialNumber = meterDataPointSelvomexUniqueIdentificationUpdate.gatewaySerialNumber;
		data.gatewayManufacturer = meterDataPointSelvomexUniqueIdentificationUpdate.gatewayManufacturer;
		return data;
	}

	/**
	 * Like the identification update, the local id becomes both the uri and updateSeqNo. The DTO
	 * timestamp is taken from the model's readTime field.
	 */
	public static MTUInfoCodeData toMtuInfoCodeData(MTUInfoCode mtuInfoCode)
	{
		if (mtuInfoCode == null)
			throw new IllegalArgumentException("MTUInfoCode was null");

		MTUInfoCodeData mtuInfoCodeData = new MTUInfoCodeData();
		mtuInfoCodeData.uri = "/" + mtuInfoCode.id;
		mtuInfoCodeData.updateSeqNo = mtuInfoCode.id;
		mtuInfoCodeData.serialNumber = mtuInfoCode.serialNumber;
		mtuInfoCodeData.manufacturer = mtuInfoCode.manufacturer;
		mtuInfoCodeData.timestamp = mtuInfoCode.readTime;
		mtuInfoCodeData.value = mtuInfoCode.value;

		return mtuInfoCodeData;
	}

	/**
	 * Copies the MTU serial, manufacturer and encoded output id together with the MTU sync id and
	 * meter serial number. A null argument throws IllegalArgumentException.
	 */
	public static MtuMeterMap toMtuMeterMap(MtuMeterMapData mtuMeterMapData)
	{
		if (mtuMeterMapData == null)
			throw new IllegalArgumentException("MtuMeterMapData was null");

		MtuMeterMap mtuMeterMap = new MtuMeterMap();
		mtuMeterMap.syncId = UrlBuilder.lastSegment(mtuMeterMapData.uri);
		mtuMeterMap.version = mtuMeterMapData.updateSeqNo;

		mtuMeterMap.mtuSerialNumber = mtuMeterMapData.mtuSerialNumber;
		mtuMeterMap.mtuManufacturer = mtuMeterMapData.mtuManufacturer;
		mtuMeterMap.mtuEncodedOutputId = mtuMeterMapData.mtuEncodedOutputId;

		mtuMeterMap.mtuSyncId = mtuMeterMapData.mtuSyncId;
		mtuMeterMap.meterSerialNumber = mtuMeterMapData.meterSerialNumber;

		return mtuMeterMap;
	}

	/**
	 * Reverse of toMtuMeterMap. The uri is the sync id with a leading slash and updateSeqNo is the
	 * stored version, so a map read from the server goes back with the same version.
	 */
	public static MtuMeterMapData toMtuMeterMapData(MtuMeterMap mtuMeterMap)
	{
		if (mtuMeterMap == null)
			throw new IllegalArgumentException("MtuMeterMap was null");

		MtuMeterMapData data = new MtuMeterMapData();
		data.uri = "/" + mtuMeterMap.syncId;
		data.updateSeqNo = mtuMeterMap.version;
		data.mtuSerialNumber = mtuMeterMap.mtuSerialNumber;
		data.mtuManufacturer = mtuMeterMap.mtuManufacturer;
		data.mtuEncodedOutputId = mtuMeterMap.mtuEncodedOutputId;
		data.mtuSyncId = mtuMeterMap.mtuSyncId;
		data.meterSerialNumber = mtuMeterMap.meterSerialNumber;
		return data;
	}
}
