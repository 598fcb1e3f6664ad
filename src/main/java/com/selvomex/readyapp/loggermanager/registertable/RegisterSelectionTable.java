package com.selvomex.readyapp.loggermanager.registertable;

import com.selvomex.readyapp.MeterType;
import kmp.message.RegisterId;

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
	RegisterId[] getWhiteListRegisters(MeterType consumptionType);

	/**
	 * Gets the default selected registers.
	 *
	 * @param consumptionType the consumption type
	 * @return the default selected register ids
	 */
	RegisterId[] getDefaultSelectedRegisters(MeterType consumptionType);
}
