/*
 * One selectable register: label, numeric code, and whether preselected.
 */
package com.selvomex.readyapp.loggermanager.registertable

import androidx.annotation.Keep

@Keep
data class LoggerRegister(val description: String, val kmpRegisterId: Int, val default: Boolean)
