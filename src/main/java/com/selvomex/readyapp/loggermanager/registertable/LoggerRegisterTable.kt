/*
 * Maps a meter's consumption type to the registers a user may choose for logging and those chosen
 * by default. Heat, heat-cooling and cooling meters use the energy list, while cold and heat
 * volume meters use the volume list. Each numeric code becomes a RegisterId, and any other meter
 * type raises IllegalArgumentException.
 */
package com.selvomex.readyapp.loggermanager.registertable

import androidx.annotation.Keep
import com.selvomex.readyapp.MeterType
import kmp.message.RegisterId

@Keep
class LoggerRegisterTable(val energyRegisters: Array<LoggerRegister>, val volumeRegisters: Array<LoggerRegister>): RegisterSelectionTable {

    override fun getDefaultSelectedRegisters(consumptionType: MeterType): Array<RegisterId> {
        return when(consumptionType) {
            MeterType.Heat, MeterType.HeatCooling, MeterType.Cooling -> {
                // Keeps the configured order; for example, energy entries flagged true, false,
                // true give the first and third codes.
                val defaultEnergyRegisters = energyRegisters.filter { it.default }
                return defaultEnergyRegisters.map { RegisterId.fromCode(it.kmpRegisterId) }.toTypedArray()
            }

            MeterType.VolumeCold, MeterType.VolumeHeat -> {
                val defaultVolumeRegisters = volumeRegisters.filter { it.default }
                return defaultVolumeRegisters.map { RegisterId.fromCode(it.kmpRegisterId) }.toTypedArray()
            }

            else -> {
                throw IllegalArgumentException("Unsupported consumption type: $consumptionType")
            }
        }
    }

    override fun getWhiteListRegisters(consumptionType: MeterType): Array<RegisterId> {
        return when(consumptionType) {
            MeterType.Heat, MeterType.HeatCooling, MeterType.Cooling -> {
                // Every register of the chosen list counts, whatever its default flag, so the
                // defaults are always a subset of this result.
                return energyRegisters.map { RegisterId.fromCode(it.kmpRegisterId) }.toTypedArray()
            }

            MeterType.VolumeCold, MeterType.VolumeHeat -> {
                return volumeRegisters.map { RegisterId.fromCode(it.kmpRegisterId) }.toTypedArray()
            }

            else -> {
                throw IllegalArgumentException("Unsupported consumption type: $consumptionType")
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LoggerRegisterTable

        if (!energyRegisters.contentEquals(other.energyRegisters)) return false
        if (!volumeRegisters.contentEquals(other.volumeRegisters)) return false

        return true
    }

    override fun hashCode(): Int {
        // If the sum overflows it wraps around, and the result still agrees with equals.
        return energyRegisters.contentHashCode() + volumeRegisters.contentHashCode()
    }

}
