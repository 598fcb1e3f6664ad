/*
 * Serializable record of one decoded info code. Only the code is stored; the value, alarm type and
 * time range passed to the constructors are not kept.
 */
package app.meter.alarm;

import java.io.Serializable;

public class InfoCodeEntry implements Serializable {
	public InfoCode infoCode;
	
	public InfoCodeEntry(int value, InfoCode infoCode) {
	    this.infoCode = infoCode;
	}

	public InfoCodeEntry(int value, InfoCode infoCode, AlarmType alarmType) {
		this.infoCode = infoCode;
	}
	
	public InfoCodeEntry(int value, InfoCode infoCode, AlarmType alarmType, ElapsedTimeRange elapsedTimeRange) {
		this.infoCode = infoCode;
	}
}
