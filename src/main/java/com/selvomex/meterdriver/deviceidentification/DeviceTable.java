/*
 * Finds the device-table entry for a device by serializing its type record to text, dropping a
 * prefix, and regex-matching the result against each Device filter.
 */
package com.selvomex.meterdriver.deviceidentification;

import meter.base.ByteFormat;
import meter.base.StringUtil;
import meter.inventory.InventoryListEntry;
import app.module.ModuleTypeResponse;
import app.telegram.model.KmpBuffer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceTable implements IDeviceTable  {
	public List<Device> Devices;

	@Override
	public IDeviceTableEntry getEntry(ModuleTypeResponse t) {
		if(t == null)
			throw new IllegalArgumentException("type");
		
		KmpBuffer buffer = new KmpBuffer();
		t.write(buffer);
		// The text form of a module type response has its first two characters dropped, while
		// inventory entries drop four.
		return getEntry(ByteFormat.toText(buffer.toByteArray()).substring(2));
	}

	@Override
	public IDeviceTableEntry getEntry(InventoryListEntry invRec) {
		if(invRec == null)
			throw new IllegalArgumentException("inventoryRecord");
		
		KmpBuffer buffer = new KmpBuffer();
		invRec.write(buffer);
		return getEntry(ByteFormat.toText(buffer.toByteArray()).substring(4));
	}

	private IDeviceTableEntry getEntry(final String typeNumber) {
		if(Devices == null)
			return null;
		
		// First match in list order wins. Null devices and empty filters are skipped. Patterns are
		// compiled on every call, so an invalid filter throws here.
		for (Device d : Devices) {
			if (d == null || StringUtil.isEmpty(d.DeviceTypeFilter))
				continue;
			

			Pattern p = Pattern.compile(d.DeviceTypeFilter, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(typeNumber);
			if (!m.matches())
				continue;

			return d;
		}

		return null;
	}
}
