/*
 * Persists one MTU configuration row through ORMLite and exposes it to sync as a SyncRecord. Seven
 * setting columns together form a composite unique constraint, so the same combination of
 * multiplier, unit, time flag and four timing values can be stored only once. The sync identifier
 * is derived from those settings whenever a friendly name is set. Equality ignores the timing
 * values when time settings are off.
 */
package com.selvomex.readyapp.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvomex.readyapp.db.MtuDataHelper;
import com.selvomex.readyapp.db.SyncRecord;
import com.selvomex.readyapp.db.dao.MTUConfigurationDaoImpl;

import java.io.Serializable;

@DatabaseTable(tableName = "MTUConfiguration", daoClass = MTUConfigurationDaoImpl.class)
public class MTUConfiguration implements SyncRecord, Serializable{

	@DatabaseField(columnName="_id", generatedId = true)
	public int id;
	
	@DatabaseField(columnName="syncid")
	public String syncId;
	
	@DatabaseField(columnName="version")
	public long version;
	
	@DatabaseField(canBeNull = false, columnName="friendly_name")
	public String friendlyName;
		
	/**
	 * uniqueCombo on this column and the next six makes ORMLite create one unique constraint over
	 * all seven together, not one constraint per column.
	 */
	@DatabaseField(canBeNull = false, uniqueCombo=true, columnName="multiplier")
	public int multiplier;
	
	@DatabaseField(canBeNull = false, uniqueCombo=true, columnName="unit")
	public String unit;
	
	@DatabaseField(canBeNull = false, uniqueCombo=true, columnName="use_time_settings")
	public boolean useTimeSettings;
	
	@DatabaseField(canBeNull = false, uniqueCombo=true, columnName="time_clock_low")
	public int timeClockLow;
	
	@DatabaseField(canBeNull = false, uniqueCombo=true, columnName="time_clock_high")
	public int timeClockHigh;
	
	@DatabaseField(canBeNull = false, uniqueCombo=true, columnName="time_power_up")
	public int timePowerUp;
	
	@DatabaseField(canBeNull = false, uniqueCombo=true, columnName="time_power_on_to_ready")
	public int timePowerOnToReady;
	
	@DatabaseField(columnName="modified")
	public boolean modified;

	@DatabaseField(columnName="expiration_date")
	public String expirationDate;

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MTUConfiguration other = (MTUConfiguration) obj;
		if (id != other.id)
			return false;
		if (multiplier != other.multiplier)
			return false;
		if (unit == null) {
			if (other.unit != null)
				return false;
		} else if (!unit.equals(other.unit))
			return false;
		if (useTimeSettings != other.useTimeSettings)
			return false;
		// With time settings off, the four timing values and the sync id are not compared, so two
		// rows that differ only in those values are equal.
		if (!useTimeSettings)
			return true;
		if (timeClockLow != other.timeClockLow)
			return false;
		if (timeClockHigh != other.timeClockHigh)
			return false;
		if (timePowerUp != other.timePowerUp)
			return false;
		if (!getSyncId().equals(other.getSyncId()))
			return false;
		if (timePowerOnToReady != other.timePowerOnToReady)
			return false;
		return true;
	}

	/**
	 * Hashes only id, multiplier, unit and the time flag, which are the fields equals checks
	 * before its early return, so any two equal objects get the same hash.
	 */
	@Override
	public int hashCode() {
		int result = id;
		result = 31 * result + multiplier;
		result = 31 * result + (unit == null ? 0 : unit.hashCode());
		result = 31 * result + (useTimeSettings ? 1 : 0);
		return result;
	}

	@Override
	public String getSyncId() {
		// Without a friendly name the stored syncid column is returned; with one, the id is
		// rebuilt from the current settings, so editing a setting changes the returned sync id
		// without touching the column.
		if (friendlyName == null)
			return syncId;
		
		return MtuDataHelper.formatRecord(
				multiplier,
				unit,
				useTimeSettings,
				timeClockLow,
				timeClockHigh,
				timePowerUp,
				timePowerOnToReady);
	}

	@Override
	public long getVersion() {
		return version;
	}
	
	@Override
	public String toString() {
		return friendlyName + ", " + multiplier + ", " + unit + ", NTS: " + useTimeSettings + ", TCL: " + timeClockLow + ", TCH: " + timeClockHigh + ", TPU: " + timePowerUp + ", TPODR: " + timePowerOnToReady;
	}
}
