/*
 * Finds the first configured device whose type filter, used as a case-insensitive regular
 * expression, matches the whole hex text of a module type response minus its first two characters.
 */
package com.selvomex.readyapp.loggermanager.registertable

import androidx.annotation.Keep
import app.module.ModuleTypeResponse
import app.telegram.model.KmpBuffer
import meter.base.ByteFormat
import java.util.regex.Pattern

@Keep
data class LoggerDeviceTable(val loggerDevices: Array<LoggerDevice>): DeviceLookup {

    override fun getDevice(getTypeResponse: ModuleTypeResponse): ReadableRegisterProvider? {
        val buffer = KmpBuffer()
        getTypeResponse.write(buffer)
        val moduleType: String = ByteFormat.toHex(buffer.toByteArray())

        // The first 2 digits of the module type are skipped for this search
        val relevantModuleType: String = moduleType.substring(2)

        for(loggerDevice in loggerDevices) {
            // An empty filter never matches, so that entry is skipped; an invalid pattern makes
            // Pattern.compile throw PatternSyntaxException.
            val isMatchingDevice =
                loggerDevice.deviceTypeFilter.isNotEmpty() && Pattern.compile(
                    loggerDevice.deviceTypeFilter,
                    Pattern.CASE_INSENSITIVE
                ).matcher(relevantModuleType).matches()

            if(isMatchingDevice) {
                return loggerDevice
            }
        }

        // Also returned when the table is empty.
        return null
    }

    /**
     * Generated data-class equality compares arrays by reference, so contents are compared element
     * by element instead.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LoggerDeviceTable

        if (!loggerDevices.contentEquals(other.loggerDevices)) return false

        return true
    }

    override fun hashCode(): Int {
        return loggerDevices.contentHashCode()
    }
}
