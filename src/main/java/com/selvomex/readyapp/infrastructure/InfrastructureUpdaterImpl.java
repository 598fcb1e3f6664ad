/*
 * Keeps a snapshot of a device's wireless meter setup and lets the user edit it before sending
 * commands. update copies identities, timings and operation state from a DeviceStatus, sizes the
 * slot array with InfrastructureFormatter.slotsFor, and places each identity in the slot named by
 * its extension. addMeter and clearMeter edit those slots and set changed. buildCommandSet then
 * compares the edited slots with the identities the device reported and emits remove and add
 * commands. Slots stay null until update or rebuildMeterSlots runs, and buildCommandSet iterates
 * them. isCacheValid discards the snapshot after 15 minutes or when the device serial differs.
 */
package com.selvomex.readyapp.infrastructure;

import app.util.AppLog;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusExtendedIdentity;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentity;
import com.selvomex.meterdriver.kmp.commands.gcdcommands.WMBusIdentityState;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.GcdCommandWrapper;
import com.selvomex.readyapp.cache.InfrastructureDraft;
import com.selvomex.readyapp.error.DataParseException;
import com.selvomex.readyapp.identity.WMBusDeviceIdentity;
import com.selvomex.readyapp.order.status.DeviceStatus;

import java.util.ArrayList;
import java.util.List;

public class InfrastructureUpdaterImpl implements InfrastructureUpdater
{
	/**
	 * Indexed by meter extension; an empty slot is null, and the whole array is null before the
	 * first rebuild.
	 */
	private WMBusIdentity[] slots;

	private List<WMBusExtendedIdentity> extendedIdentities = new ArrayList<WMBusExtendedIdentity>();
	private String serialNumber;
	private long updatedAt;
	private int slotCount = 5;

	private boolean changed = false;
	private List<GcdCommandWrapper> infrastructures = new ArrayList<GcdCommandWrapper>();
	private long connectionStartTime;
	private long internetTime;
	private long ackTime;
	/**
	 * -1 means no device data; isCacheValid rejects any negative value.
	 */
	private int operationState = -1;

	/// <summary>
	/// Gets the commands for the given operation code
	/// </summary>
	private ArrayList<String> commandNames (int operation)
	{
		ArrayList<String> output = new ArrayList<>();
		// Codes not listed here, including 1003, give null; getOperationCommands builds the 1003
		// list through buildCommandSet instead.
		switch (operation)
		{
			case 2001:
				output.add("AppInternal_SetOperationState");
				output.add("AppInternal_StartWMBusIdSearch");
				output.add("AppInternal_SearchForMeters");
				output.add("AppInternal_StartSystemConnect");
				return output;

			case 1002:
				output.add("AppInternal_AddWmbusIdToList");
				output.add("AppInternal_GetWmbusIdList");
				return output;

			case 1006:
			case 1005:
				output.add("AppInternal_SetOperationState");
				output.add("AppInternal_GetWmbusIdList");
				return output;

			case 1004:
				output.add("AppInternal_RemoveWmbusIdFromList");
				output.add("AppInternal_GetWmbusIdList");
				return output;

			case 2002:
				output.add("AppInternal_GetWmbusIdList");
				return output;
		}
		return null;
	}

	/// <summary>
	/// Update the InfrastructureInfo based on the device status data
	/// </summary>
	@Override
	public void update(DeviceStatus deviceStatus) throws DataParseException
	{
		serialNumber = deviceStatus.serialNumber;
		this.extendedIdentities.clear();
		this.extendedIdentities.addAll(deviceStatus.wMBusExtendedIdentities);
		// Throws DataParseException for an interval other than 180, 240 or 1440. By then the
		// serial number and identities have already been replaced, while the slots, wrappers,
		// times and operation state keep their earlier values. For example, 1440 gives 5 slots,
		// 180 with a default sample of 60 gives 5, and 240 gives 2.
		this.slotCount = InfrastructureFormatter.slotsFor(deviceStatus.dataTransportInterval, deviceStatus.dataSampleIntervalDefault);
		this.rebuildMeterSlots();
		this.infrastructures.clear();
		for (int i = 0; i < deviceStatus.wMBusExtendedIdentities.size(); i++) this.infrastructures.add(new GcdCommandWrapper(deviceStatus.wMBusExtendedIdentities.get(i)));
		this.connectionStartTime = deviceStatus.connectionStartTime;
		this.internetTime = deviceStatus.internetTime;
		this.ackTime = deviceStatus.ackTime;
		this.operationState = deviceStatus.operationState;
		this.updatedAt = System.currentTimeMillis();
	}

	@Override
	public int getOperationState()
	{
		return this.operationState;
	}

	/**
	 * The operation argument is stored as given; getOperationCommands passes a string resource id
	 * here. The arguments list stays the same length as the commands list, one entry per command.
	 */
	public InfrastructureCommands buildCommandSet(int operation)
	{
		InfrastructureCommands commands = new InfrastructureCommands();
		commands.commands = new ArrayList<String>();
		commands.arguments = new ArrayList<String>();

		commands.operation = operation;

		List<WMBusIdentity> currentMeters = new ArrayList<>();
		for (WMBusIdentity wMBusIdentity : this.extendedIdentities)
		{
			currentMeters.add(new WMBusIdentity(wMBusIdentity));
		}

		List<WMBusIdentity> addedMeters = new ArrayList<>();
		for (WMBusIdentity wMBusIdentity : this.slots)
		{
			if (wMBusIdentity != null) addedMeters.add(new WMBusIdentity(wMBusIdentity));
		}

		List<WMBusIdentity> removedMeters = new ArrayList<>();
		for (WMBusIdentity wMBusIdentity : currentMeters)
		{
			// Membership uses WMBusIdentity.equals. For example, if the device reports A and B and
			// the slots hold A and C, B is removed, C is added, and the list is then fetched.
			if (!addedMeters.contains(wMBusIdentity)) removedMeters.add(new WMBusIdentity(wMBusIdentity));
		}

		List<WMBusIdentity> newMeters = new ArrayList<>();
		for (WMBusIdentity wMBusIdentity : addedMeters)
		{
			if (!currentMeters.contains(wMBusIdentity)) newMeters.add(new WMBusIdentity(wMBusIdentity));
		}
		// All removals are queued before any additions.
		for (WMBusIdentity wMBusIdentity : removedMeters)
		{
			WMBusDeviceIdentity deviceIdentity = new WMBusDeviceIdentity(wMBusIdentity);
			commands.commands.add("AppInternal_RemoveWmbusIdFromList");
			commands.arguments.add(deviceIdentity.toJson());
		}

		for (WMBusIdentity wMBusIdentity : newMeters)
		{
			WMBusDeviceIdentity deviceIdentity = new WMBusDeviceIdentity(wMBusIdentity);
			commands.commands.add("AppInternal_AddWmbusIdToList");
			commands.arguments.add(deviceIdentity.toJson());
		}

		commands.commands.add("AppInternal_GetWmbusIdList");
		// A null argument keeps the two lists aligned for the trailing list fetch.
		commands.arguments.add(null);

		return commands;
	}

	@Override
	public boolean isTwoChannel()
	{
		// True only for the 2-slot result of slotsFor.
		return this.slotCount == 2;
	}

	@Override
	public WMBusIdentity[] getMeters()
	{
		return this.slots;
	}

	/// <summary>
	/// Take the known WMBusExtendedIdentities and assign them to slots.
	/// </summary>
	@Override
	public void rebuildMeterSlots()
	{
		this.slots = new WMBusIdentity[this.slotCount];
		for (WMBusExtendedIdentity wMBusIdentity : this.extendedIdentities)
		{
			// Identities whose extension is not below slotCount are left out. When two identities
			// share an extension, the later one overwrites the earlier.
			if (wMBusIdentity.extension < this.slotCount) this.slots[wMBusIdentity.extension] = wMBusIdentity;
		}
		// This also drops earlier addMeter or clearMeter edits. For example, with 2 slots and 3
		// reported identities, changed becomes true.
		this.changed = (this.extendedIdentities.size() > this.slotCount);
	}

	@Override
	public boolean hasMeterSlots()
	{
		return this.slots != null;
	}

	@Override
	public boolean allTracking()
	{
		for (GcdCommandWrapper infrastructure : this.infrastructures)
		{
			// Returns true for an empty list, as after invalidate.
			if (infrastructure.command.status != WMBusIdentityState.Tracking) return false;
		}

		return true;
	}

	/// <summary>
	/// Invalidate all data
	/// </summary>
	@Override
	public void invalidate()
	{
		// Slots, identities, slotCount and changed are left as they were, so getMeters and
		// hasMeter still see the old slots.
		this.serialNumber = null;
		this.updatedAt = 0;
		this.infrastructures.clear();
		this.connectionStartTime = 0;
		this.internetTime = 0;
		this.ackTime = 0;
		this.operationState = -1;
	}

	/// <summary>
	/// Returns the ack time in millis
	/// </summary>
	@Override
	public long getAckTimeMillis()
	{
		// Multiplies the stored value by 1000, so 120 becomes 120000.
		return this.ackTime * 1000;
	}

	@Override
	public void clearMeter(int address)
	{
		// Does nothing when no slots exist or the index is slotCount or larger.
		if (this.slots != null && address < this.slotCount)
		{
			this.slots[address] = null;
			this.changed = true;
		}
	}

	@Override
	public List<GcdCommandWrapper> getInfrastructures()
	{
		return this.infrastructures;
	}

	/// <summary>
	/// Determines if an existing InfrastructureCache object is valid or must be cleaned up
	/// </summary>
	@Override
	public boolean isCacheValid(InfrastructureDraft cachedInfrastructure)
	{
		// 15 minutes is 900000 ms. An updatedAt of 0, as after invalidate, always fails this
		// check. Each failed check below invalidates this updater, not the draft.
		long timeDiff = System.currentTimeMillis() - 15 * 60 * 1000;
		if (this.updatedAt < timeDiff)
		{
			AppLog.logDebug("InfrastructureUpdater", "Information is to old! Invalidating InfrastructureUpdater");
			this.invalidate();
			return false;
		}
		else if (cachedInfrastructure.serialNumber == null)
		{
			AppLog.logDebug("InfrastructureUpdater", "CachedInfrastructure.serialNumber is null! Invalidating InfrastructureUpdater");
			this.invalidate();
			return false;
		}
		else if (!cachedInfrastructure.serialNumber.equals(this.serialNumber))
		{
			AppLog.logDebug("InfrastructureUpdater", "SerialNumbers differ! Invalidating InfrastructureUpdater");
			this.invalidate();
			return false;
		}
		else if (this.getOperationState() < 0)
		{
			AppLog.logDebug("InfrastructureUpdater", "Invalid operation state! Invalidating InfrastructureUpdater");
			this.invalidate();
			return false;
		}
		return true;
	}

	/**
	 * Add a wireless meter to the infrastructure, if possible, and mark slots as changed.
	 * The meter is put into the first free slot, if there is one.
	 */
	@Override
	public void addMeter(WMBusIdentity wMBusIdentity)
	{
		if (this.slots != null)
		{
			// The first empty slot in index order gets the meter; if every slot is taken, nothing
			// changes.
			for (int i = 0; i < this.slotCount; i++)
			{
				if (this.slots[i] == null)
				{
					this.slots[i] = wMBusIdentity;
					this.changed = true;
					return;
				}
			}
		}
	}

	@Override
	public int getSyncState()
	{
		// Returns 0 unless internetTime is later than connectionStartTime and ackTime differs from
		// connectionStartTime; then 1 if internetTime is later than ackTime, else 2. For example,
		// start 100, internet 200 and ack 150 give 1, while ack 250 gives 2.
		if (this.connectionStartTime != this.ackTime && this.connectionStartTime != this.internetTime && this.connectionStartTime < this.internetTime)
		{
			return this.internetTime > this.ackTime ? 1 : 2;
		}
		else
		{
			return 0;
		}
	}

	@Override
	public boolean isChanged()
	{
		return this.changed;
	}

	/// <summary>
	/// Returns true if this identity number is known or the slots have not been initialized yet (i.e. no info has been received), false otherwise
	/// </summary>
	@Override
	public boolean hasMeter(String identityNumber)
	{
		// With no slots built yet, every identity number counts as known.
		if (this.slots == null) return true;
		for (int i = 0; i < this.slotCount; i++)
		{
			if (this.slots[i] != null && this.slots[i].getIdentityNumber().equals(identityNumber)) return true;
		}

		return false;
	}

	@Override
	public InfrastructureCommands getOperationCommands(int operation)
	{
		InfrastructureCommands commands = new InfrastructureCommands();
		switch (operation)
		{
			case 2001: // testing device connections
				{
					ArrayList<String> argumentList = new ArrayList<String>();
					// Argument for SetOperationState; the three other commands take null.
					argumentList.add("{ \"Value\": 3 }");
					argumentList.add(null);
					argumentList.add(null);
					argumentList.add(null);
					commands.commands = this.commandNames(operation);
					commands.arguments = argumentList;
					commands.operation = R.string.testing_device_connections;
					break;
				}

			case 1003: // applying changes
				{
					commands = this.buildCommandSet(R.string.applying_changes);
					break;
				}

			case 1006: // activating
				{
					ArrayList<String> argumentList = new ArrayList<String>();
					argumentList.add("{ \"Value\": 3 }");
					argumentList.add(null);
					commands.commands = this.commandNames(operation);
					commands.arguments = argumentList;
					commands.operation = R.string.activating;
					break;
				}

			case 1005: // deactivating
				{
					ArrayList<String> argumentList = new ArrayList<String>();
					argumentList.add("{ \"Value\": 1 }");
					argumentList.add(null);
					commands.commands = this.commandNames(operation);
					commands.arguments = argumentList;
					commands.operation = R.string.deactivating;
					break;
				}

			case 1004: // removing all meters
				{
					ArrayList<String> argumentList = new ArrayList<String>();
					// A single default identity is the argument for the removal command.
					argumentList.add(WMBusDeviceIdentity.createDefault().toJson());
					argumentList.add(null);
					commands.commands = this.commandNames(operation);
					commands.arguments = argumentList;
					commands.operation = R.string.removing_all_meters;
					break;
				}

			case 2002: // getting device status
				{
					commands.commands = this.commandNames(operation);
					// Null arguments, unlike the null-padded lists of the other cases.
					commands.arguments = null;
					commands.operation = R.string.getting_device_status;
					break;
				}

			default:
				{
					// Unknown codes give null instead of an empty command set.
					return null;
				}
		}
		return commands;
	}
}
