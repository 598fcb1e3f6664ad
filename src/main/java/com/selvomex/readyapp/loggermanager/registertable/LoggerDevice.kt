/*
 * Describes one device entry and, for the day logger only, turns its configured numeric register
 * codes into RegisterIds it can read.
 */
package com.selvomex.readyapp.loggermanager.registertable

import androidx.annotation.Keep
import app.util.AppLog
import com.selvomex.readyapp.db.model.LoggerType
import kmp.message.RegisterId

@Keep
data class LoggerDevice(val deviceDescription: String, val deviceTypeFilter: String, val deviceDayLoggerRegisters: List<Int>): ReadableRegisterProvider {

    companion object {
        private const val TAG = "LoggerDevice"
    }

    override fun getReadableRegisters(loggerTypeEnum: LoggerType): Array<RegisterId> {
        return when(loggerTypeEnum) {
            LoggerType.DayLogger -> deviceDayLoggerRegisters.map { RegisterId.fromCode(it) }.toTypedArray()
            else -> {
                // Other logger types are only traced and give an empty array, so callers get no
                // registers instead of an exception.
                AppLog.logTrace(TAG, "Logger type $loggerTypeEnum is not supported")
                arrayOf()
            }
        }
    }

}
