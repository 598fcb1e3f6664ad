package com.selvomex.readyapp.mtureader;

import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.MTUInfoCode;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.error.InvalidArgumentException;
import com.selvomex.readyapp.error.MessageException;
import com.selvomex.readyapp.installation.mtu.MtuCommands;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.orderexecution.OrderMeter;
import com.selvomex.readyapp.orderexecution.PendingMeterReading;
import com.selvomex.readyapp.util.DateUtils;
import com.selvomex.readyapp.util.RegisterFormatter;

import app.util.AppLog;
import app.meter.reader.model.DeviceAddress;
import app.telegram.decode.DeviceType;
import app.telegram.decode.ManufacturerCode;
import app.module.ModuleTypeResponse;
import kmp.message.KmpRegister;
import kmp.message.RegisterId;
import app.meter.identity.MeterIdentity;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Reads an MTU and the meter behind it over an open KMP connection. The meter registers are
 * accepted only when the MTU's IntegrationCounter stays unchanged around the read.
 */
public class MtuReader {

	private static final String TAG = "C2MTUReader";

	/**
	 * Filled by read(). After a MessageException, registerData is null and error is set; otherwise
	 * error stays null. mtuInfo is set whenever read() returns.
	 */
	public static class ReadResult {

		// The data collected from the meter behind the MTU
		public PendingMeterReading registerData;

		// The data collected from the MTU itself
		public MTUInfoCode mtuInfo;

		// If an error occurs while reading the register data, it will end up here
		public MessageException error;

	}

	/**
	 * Instructs the MTU to read the meter behind it, then reads the meter registers
	 * and the info code of the MTU.
	 */
	@SneakyThrows
	public static ReadResult read(DeviceRepository deviceRepo, KmpConnection connection, OrderMeter orderMeter, MeterIdentity itemRead, ModuleTypeResponse moduleResponse) {

		ReadResult result = new ReadResult();

		// Checked before any command is sent, because both results are built from this address.
		if(connection.getMeter() == null)
			throw new IllegalStateException("Not connected meter");

		DeviceAddress deviceAddress = connection.getMeter();
		Date readTime = null;
		try {
			// Forcing the read first means the registers read next reflect a fresh reading of the
			// meter behind the MTU.
			MtuCommands.forceReadMtu(connection);
			List<KmpRegister> data = readRegisters(connection);
			// Taken after the registers arrive, so every register value and the info code share
			// this one timestamp.
			readTime = new Date();

			result.registerData = buildRegisterData(orderMeter, data, deviceAddress, itemRead.meterType, readTime);

		} catch(MessageException e) {
			// Only MessageException is caught. An IllegalStateException from an unsteady counter
			// still propagates, but the finally block runs first.
			AppLog.logError(TAG, "Failed to read meter behind MTU", e);
			result.error = e;
		} finally {

			// This runs on every path, so the MTU info code is read even when the meter read
			// failed. An exception thrown here replaces any exception already leaving the try
			// block.
			KmpRegister reg = readSingleRegister(
					deviceRepo, connection, moduleResponse);

			// If the meter read failed before readTime was set, the info code is stamped with the
			// current time instead.
			result.mtuInfo = buildMtuInfoCode(deviceAddress, reg, readTime == null ? new Date() : readTime);

		}

		return result;

	}

	/**
	 * Converts every register using the meter type. statusText and detail come from the
	 * connection's address, not from the order.
	 */
	private static PendingMeterReading buildRegisterData(OrderMeter orderMeter, List<KmpRegister> registers, DeviceAddress deviceAddress, DeviceType deviceType, Date readTime) {

		List<RegisterValue> registerValues = new ArrayList<>();
		for(KmpRegister register : registers) {
			AppLog.logInfo(TAG, "Converting register: " + register.toString() + " on DeviceType: " + deviceType);
			registerValues.add(RegisterFormatter.createRegisterValue(orderMeter, deviceType, register, readTime));
		}

		PendingMeterReading pendingReading = new PendingMeterReading(orderMeter, null, null, registerValues, readTime);
		pendingReading.statusText = deviceAddress.label;
		pendingReading.detail = ManufacturerCode.decodeManufacturer(deviceAddress.codeBytes);

		return pendingReading;
	}

	private static MTUInfoCode buildMtuInfoCode(DeviceAddress deviceAddress, KmpRegister register, Date readTime) {

		MTUInfoCode result = new MTUInfoCode();

		result.serialNumber = deviceAddress.label;
		result.manufacturer = ManufacturerCode.decodeManufacturer(deviceAddress.codeBytes);
		// Holds the raw byte value of the module-type register.
		result.value = (byte) register.getValue();
		// Stored as UTC text.
		result.readTime = DateUtils.formatUtc(readTime);

		return result;

	}

	/*
	 * Reads the IntegrationCounter before the data read and compares it with the value after the read.
	 * 
	 * If the IntegrationCounter has a steady position before and after reading the data,
	 * all registers read belong to the same telegram.
	 */
	private static List<KmpRegister> readRegisters(KmpConnection connection) {

		// Read before the first attempt; each later attempt is compared against the value read
		// after the previous attempt.
		long preIntegrationCounter = MtuCommands.readIntegrationCounter(connection);
		List<KmpRegister> data = null;

		// We might need to try again to get a valid set of data from the meter behind the MTU
		for(int attempt = 0; attempt < 3; attempt++) {

			// The loop makes up to three attempts, and only Volume1 is requested.
			List<RegisterId> timeVolumeRegisters = Collections.singletonList(RegisterId.Volume1);
			data = MtuCommands.readRegisters(connection, timeVolumeRegisters);

			long postIntegrationCounter = MtuCommands.readIntegrationCounter(connection);

			// We expect the register read to be steady during the read
			// If registers are non-steady they may be read from different telegrams
			// e.g. timestamp may be from 05:00:00, date may be from 05:15:00 and
			// the value may be from 05:30:00 - Such values is not acceptable
			if(preIntegrationCounter == postIntegrationCounter)
				break;

			// Cleared so that three unsteady attempts end in the exception below rather than
			// returning registers from different telegrams.
			data = null;
			preIntegrationCounter = postIntegrationCounter;

		}

		// This is reached when all three attempts saw a different counter. It is also reached if
		// the final read returned null.
		if(data == null)
			throw new IllegalStateException("Failed to read meter. IntegrationCounter was not steady!");

		return data;

	}

	/**
	 * Reads the register of the module type from the MTU
	 */
	private static KmpRegister readSingleRegister(DeviceRepository deviceRepo,
	                                              KmpConnection connection, ModuleTypeResponse moduleResponse) {

		// The register to read depends on the module type reported by the MTU.
		RegisterId registerId
		= deviceRepo.getInfoCodeRegisterId(moduleResponse);

		List<RegisterId> timeVolumeRegisters = Collections.singletonList(registerId);

		// This reads the registers from the MTU
		List<KmpRegister> data = MtuCommands.readRegisters(connection, timeVolumeRegisters);

		// A null or empty result counts as a failed read. Only the first register is returned.
		if(data == null || data.isEmpty()) {
			throw new IllegalStateException("Failed to read meter. IntegrationCounter was not steady!");
		}

		return data.get(0);

	}

	/**
	 * Reads the SyncID register from the MTU and verifies it against the expected SyncID
	 */
	@SneakyThrows
	public static void verifySyncId(KmpConnection connection, int expectedSyncId) {

		List<RegisterId> syncIdRegister = Collections.singletonList(RegisterId.SyncID);
		List<KmpRegister> data = MtuCommands.readRegisters(connection, syncIdRegister);

		// There must be exactly one register, and it must be SyncID. When none comes back, -1 is
		// reported as the read value.
		if(data == null || data.size() != 1 || data.get(0).registerId != RegisterId.SyncID) {
			throw new InvalidArgumentException(-1, expectedSyncId, "No syncId from MTU");
		}

		final int readSyncId = (int) data.get(0).getValue();
		// A mismatch throws InvalidArgumentException, which @SneakyThrows lets leave the method
		// without being declared.
		if(readSyncId != expectedSyncId) {
			throw new InvalidArgumentException(readSyncId, expectedSyncId, "SyncId (" + readSyncId + ") from MTU does not match expected syncId: " + expectedSyncId);
		} else {
			AppLog.logInfo(TAG, "SyncId was correct: " + readSyncId + " == " + expectedSyncId);
		}

	}

}
