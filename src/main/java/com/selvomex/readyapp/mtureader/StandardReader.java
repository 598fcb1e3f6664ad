/*
 * Reads a meter over a KMP connection with one request for Volume1 plus the info-code register
 * that DeviceRepository picks for the module type. Each returned register goes through
 * RegisterFormatter into a PendingMeterReading, and all values share one read time.
 * updatePresentationRegisters separately asks the repository to refresh stored meter information
 * for a serial number.
 */
package com.selvomex.readyapp.mtureader;

import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.orderexecution.OrderMeter;
import com.selvomex.readyapp.orderexecution.PendingMeterReading;
import com.selvomex.readyapp.util.RegisterFormatter;

import app.util.AppLog;
import app.module.ModuleTypeResponse;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import app.telegram.model.KmpLinkLayer;
import app.telegram.model.KmpPacket;
import kmp.message.KmpRegister;
import kmp.message.RegisterId;
import app.meter.identity.MeterIdentity;
import app.meter.identity.RequestBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StandardReader {

	private static final String TAG = "C2StandardReader";

	public static PendingMeterReading read(DeviceRepository deviceRepo, KmpConnection connection, OrderMeter orderMeter, MeterIdentity itemRead, String mtuDeviceType, ModuleTypeResponse moduleResponse) {

		// The second register depends on moduleResponse, so different module types can produce a
		// different register set for the same meter.
		RegisterId registerId
				= deviceRepo.getInfoCodeRegisterId(moduleResponse);

		List<RegisterId> volumeAndPresentationRegister = new ArrayList<>();
		volumeAndPresentationRegister.add(RegisterId.Volume1);
		volumeAndPresentationRegister.add(registerId);
		RegisterIdsRequest request = new RegisterIdsRequest(volumeAndPresentationRegister);

		RequestBuilder requestBuilder = new RequestBuilder(request);
		requestBuilder.withDefaultMode();
		KmpLinkLayer kmpLinkLayerFrame = requestBuilder.build();

		// Blocks until the reply arrives, using the connection's default timeout.
		KmpPacket resp = connection.openRequestFor(connection.getDefaultTimeoutSec(), kmpLinkLayerFrame);

		// The reply's command is cast directly to RegisterListResponse; a reply of any other
		// command type raises ClassCastException here.
		RegisterListResponse registerListResponse = (RegisterListResponse) resp.command;

		// Taken after the reply arrives, and applied to every register value as well as the
		// reading itself.
		Date readTime = new Date();
		List<RegisterValue> registerValues = new ArrayList<>();
		for(KmpRegister register : registerListResponse.registers) {
			AppLog.logInfo(TAG, "Register read: " + register.toString());
			registerValues.add(RegisterFormatter.createRegisterValue(orderMeter, itemRead.meterType, register, readTime));
		}

		// Unlike MtuReader's reading, this fills in the meter model and the caller-supplied device
		// type.
		return new PendingMeterReading(orderMeter, itemRead.model, mtuDeviceType, registerValues, readTime);

	}

	/**
	 * Reads and updates the presentation registers / device inventory
	 */
	public static void updatePresentationRegisters(DeviceRepository deviceRepo, String serialNumber) {

		// Only updates the stored meter information for the serial number. Every exception is swallowed, so
		// callers cannot tell whether it succeeded.
		try {
			AppLog.logInfo(TAG, "Read and update presentation registers / device inventory");
			deviceRepo.updateMeterInformation(serialNumber);
		} catch(Exception ex) {
			// ignore
		}

	}

}
