package com.selvomex.readyapp.loggermanager.registertable;

import com.selvomex.readyapp.MeterType;
import kmp.message.RegisterId;

import java.io.InputStream;

/**
 * The RegisterTableSource interface provides the expected interface for RegisterSelection table factories.
 */
public interface RegisterTableSource {

	/**
	 * Loads a table that provides the information for initial register selection and white list selection.
	 *
	 * @param inStream the input stream of the table
	 */
	void load(InputStream inStream);

	/**
	 * Gets the white list registers.
	 *
	 * @param consumptionType the consumption type
	 * @return white list register ids
	 */
	RegisterId[] getWhiteListRegisters(MeterType consumptionType);

	/**
	 * Gets the default selected registers.
	 *
	 * @param consumptionType the consumption type
	 * @return default selected register ids
	 */
	RegisterId[] getDefaultSelectedRegisters(MeterType consumptionType);
}
