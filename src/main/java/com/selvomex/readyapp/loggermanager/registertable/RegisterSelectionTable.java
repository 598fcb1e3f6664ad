package com.selvomex.readyapp.loggermanager.registertable;

import com.selvomex.readyapp.MeterType;
import kmp.message.SignalWarningFragment;

/**
 * The RegisterSelectionTable interface provides the expected interface for initial register selection and white list
 * selection.
 *
 * Each table entry contains the register ids, by consumption type.
 */
public interface RegisterSelectionTable {

	/**
	 * Gets the white list registers.
	 *
	 * @param consumptionType the consumption type
	 * @return the white list register ids
	 */
	SignalWarningFragment[] getWhiteListRegisters(MeterType consumptionType);

	/**
	 * Gets the default selected registers.
	 *
	 * @param consumptionType the consumption type
	 * @return the default selected register ids
	 */
	SignalWarningFragment[] getDefaultSelectedRegisters(MeterType consumptionType);
}
