package com.selvomex.readyapp.infrastructure;

import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentity;
import com.selvomex.readyapp.cache.InfrastructureDraft;
import com.selvomex.readyapp.cache.GcdCommandWrapper;
import com.selvomex.readyapp.error.DataParseException;
import com.selvomex.readyapp.order.status.DeviceStatus;

import java.util.List;

public interface InfrastructureUpdater
{

	/// <summary>
	/// Fetches the data necessary to perform the operation specified and returns the commands
	/// to be sent and the arguments to use with these commands to the caller.
	/// </summary>
	InfrastructureCommands getOperationCommands(int operation);

	/// <summary>
	/// Add a wireless meter to the infrastructure, if possible, and mark slots as changed.
	/// The meter is put into the first free slot, if there is one.
	/// </summary>
	void addMeter(WMBusIdentity identity);

	/// <summary>
	/// Updates information about the infrastructure and meters. Throws an exception if information could not be mapped.
	/// </summary>
	void update(DeviceStatus deviceStatus) throws DataParseException;

	/**
	 * True when slots hold edits not yet sent to the device.
	 */
	boolean isChanged();

	/// <summary>
	/// Determines if an existing InfrastructureCache object is valid or must be cleaned up
	/// </summary>
	boolean isCacheValid(InfrastructureDraft cachedInfrastructure);

	/**
	 * True when a slot holds this identity number.
	 */
	boolean hasMeter(String identityNumber);

	int getOperationState();

	void clearMeter(int index);

	/**
	 * Returns 0, 1 or 2.
	 */
	int getSyncState();

	/**
	 * One entry per identity from the last status update, in the same order.
	 */
	List<GcdCommandWrapper> getInfrastructures();

	boolean isTwoChannel();

	WMBusIdentity[] getMeters();

	void rebuildMeterSlots();

	boolean hasMeterSlots();

	boolean allTracking();

	/// <summary>
	/// Invalidate all data
	/// </summary>
	void invalidate();

	/**
	 * Returned in milliseconds.
	 */
	long getAckTimeMillis();
}
