/*
 * Holds one reading: a value, a date, an active flag and attached InfoCode entries. Equality, hash
 * and ordering use only the date, so two records with the same date but different values are equal
 * and a HashSet keeps only one of them.
 */
package com.selvomex.readyapp.logger2;

import app.meter.alarm.InfoCode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReadingRecord implements Comparable<ReadingRecord> {
	private BigDecimal value;
	private Date date;
	private List<InfoCode> entries = new ArrayList<>();
	private boolean active;

	public void setActive(boolean isActive) {
		this.active = isActive;
	}

	/**
	 * Returns the live list, so callers adding to it change this record.
	 */
	public List<InfoCode> getEntries() {
		return entries;
	}

	public Date getDate() {
		return date;
	}

	public BigDecimal getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a ReadingRecord.
		if (ReadingRecord.class != obj.getClass())
			return false;
		ReadingRecord other = (ReadingRecord) obj;
		if (date == null) {
			if (other.date != null)
				return false;
		} else if (!date.equals(other.date))
			return false;
		return true;
	}

    public void setLabel(String format) {

    }

	public boolean isActive() {
		return active;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		return result;
	}

	public void setValue(BigDecimal decimal) {
		this.value = decimal;
	}

	public void setDate(Date date) {
		this.date = date;

	}

	public void addEntry(InfoCode entry) {
		this.entries.add(entry);
	}

	@Override
	public int compareTo(ReadingRecord o) {
		// Both dates must be non-null here, unlike in equals and hashCode; a null date on either
		// side throws NullPointerException.
		return this.date.compareTo(o.date);
	}
}
