/*
 * Loads seven preferred measurement units from secure persistent storage and turns placeholder
 * values into null, so a null field means no preference is set. The values are read once, in the
 * constructor, and nothing reloads them afterwards.
 */
package com.selvomex.readyapp.db;

public class UnitPreferences {
    public String energyUnit;
    public String volumeUnit;
    public String pressureUnit;
    public String temperatureUnit;
    public String flowUnit;
    public String powerUnit;
    public String massUnit;

    /**
     * When isTitanProtocol is true no key is read and every unit field stays null, the same result
     * as every key holding "Default".
     */
    public UnitPreferences(final PersistenceManager mPersistenceManager, boolean isTitanProtocol) {
        if (!isTitanProtocol) {
            energyUnit = cleanValue(mPersistenceManager.getSecureString("license_preferred_energy_unit", "Default"));
            volumeUnit = cleanValue(mPersistenceManager.getSecureString("license_preferred_volume_unit", "Default"));
            pressureUnit = cleanValue(mPersistenceManager.getSecureString("license_preferred_pressure_unit", "Default"));
            temperatureUnit = cleanValue(mPersistenceManager.getSecureString("license_preferred_temperature_unit", "Default"));
            flowUnit = cleanValue(mPersistenceManager.getSecureString("license_preferred_flow_unit", "Default"));
            powerUnit = cleanValue(mPersistenceManager.getSecureString("license_preferred_power_unit", "Default"));
            massUnit = cleanValue(mPersistenceManager.getSecureString("license_preferred_mass_unit", "Default"));
        }
    }

    /**
     * Null, "Default" or "null" in any case, and blank strings, all become null. Any other value
     * is returned untrimmed, so " kWh " comes back as " kWh ".
     */
    private String cleanValue(String value) {
        // If value is null, "Default", "null" or empty string, return null.
        if(value == null
                || value.equalsIgnoreCase("Default")
                || value.equalsIgnoreCase("null")
                || value.trim().isEmpty()
                ) {
            return null;
        }
        return value;
    }
}
