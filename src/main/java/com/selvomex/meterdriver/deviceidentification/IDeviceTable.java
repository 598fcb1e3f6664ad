/*
 * Looks up the table entry for a device from either kind of type record.
 */
package com.selvomex.meterdriver.deviceidentification;

import meter.inventory.InventoryListEntry;
import app.module.ModuleTypeResponse;

public interface IDeviceTable {
	
	IDeviceTableEntry getEntry(ModuleTypeResponse t);
	
	IDeviceTableEntry getEntry(InventoryListEntry invRec);
}
