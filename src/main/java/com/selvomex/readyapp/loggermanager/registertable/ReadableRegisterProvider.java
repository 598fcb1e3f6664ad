package com.selvomex.readyapp.loggermanager.registertable;

import com.selvomex.readyapp.db.model.LoggerType;
import kmp.message.RegisterId;

/**
 * This interface provides the interface for a device entry in the logger device table.
 */
public interface ReadableRegisterProvider {

	/**
	 * Gets the readable registers for the given display type.
	 *
	 * @param displayType the display type
	 * @return the readable registers
	 */
	RegisterId[] getReadableRegisters(LoggerType displayType);

}
