/*
 * Shared bit-decoding helpers that the decoders call once per bit position. Also holds parse,
 * which turns a comma-separated list of InfoCode names into InfoCode values.
 */
package app.meter.alarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.AppLog;

public class InfoCodeUtil {
	/**
	 * Tests one bit and, when it is set, adds a single entry whose value is that bit's weight. For
	 * example, value 10 with index 3 gives 1, so the entry value is 8. Index 31 gives an entry
	 * value of Integer.MIN_VALUE.
	 */
	protected static void addBit(int value, int index, InfoCode infoCode, AlarmType alarmType, InfoCodeResult result) {
		int bitValue = (value >> index) & 1;
		if(bitValue == 1) {
			result.singleEntries.add(new InfoCodeEntry((bitValue << index), infoCode, alarmType));
		}
	}
	
	/**
	 * Reads the 3-bit field starting at index. For example, bits 11–13 holding 3 give (value >>
	 * 11) & 7 = 3 and a Days_2_3 entry. A zero field adds nothing.
	 */
	protected static void addField(int value, int index, InfoCode infoCode, AlarmType alarmType, InfoCodeResult result) {
		int bitValue = (value >> index) & 7;
		if(bitValue > 0) {
			result.multiEntries.add(new InfoCodeEntry(bitValue, infoCode, alarmType, durationOf(bitValue)));
		}
	}
	
	/**
	 * Counts 1 to 7 map to ascending ranges; anything else gives Unknown.
	 */
	protected static ElapsedTimeRange durationOf(int value) {
		switch (value) {
		case 1:
			return ElapsedTimeRange.Hours_1_8;
		case 2:
			return ElapsedTimeRange.Hours_9_24;
		case 3:
			return ElapsedTimeRange.Days_2_3;
		case 4:
			return ElapsedTimeRange.Days_4_7;
		case 5:
			return ElapsedTimeRange.Days_8_14;
		case 6:
			return ElapsedTimeRange.Days_15_21;
		case 7:
			return ElapsedTimeRange.Days_22_31;
		default:
			return ElapsedTimeRange.Unknown;
		}
	}
	
	/**
	 * Names must match InfoCode constants exactly, because the pieces are not trimmed. Unknown
	 * names, including the empty piece produced by an empty string, are logged and skipped.
	 * UltrasonicInterruption and FlowCavitation are dropped, and duplicates are kept.
	 */
	public static List<InfoCode> parse(String infoCodeString) {
        List<InfoCode> result = new ArrayList<>();
        String[] codes = infoCodeString.split(",");
        List<InfoCode> flowCodes = Arrays.asList(InfoCode.UltrasonicInterruption, InfoCode.FlowCavitation);
        for (String code : codes) {
            try {
                InfoCode infoCode = InfoCode.valueOf(code);
                if (!flowCodes.contains(infoCode))
                    result.add(infoCode);
            } catch (IllegalArgumentException e) {
                AppLog.logWarnWithThrowable("InfoCodeUtil", "Unknown info code", e);
            }
        }
        return result;
    }
}
