/*
 * Preferred display units, one string per quantity, nested in FeaturesData under "FixedUnits"; the
 * values are kept as plain strings, and a missing key leaves its field null.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class FixedUnitsData {

  @SerializedName("PreferredVolumeUnit")
  public String preferredVolumeUnit;

  @SerializedName("PreferredFlowUnit")
  public String preferredFlowUnit;

  @SerializedName("PreferredMassUnit")
  public String preferredMassUnit;

  @SerializedName("PreferredPressureUnit")
  public String preferredPressureUnit;

  @SerializedName("PreferredTemperatureUnit")
  public String preferredTemperatureUnit;

  @SerializedName("PreferredPowerUnit")
  public String preferredPowerUnit;

  @SerializedName("PreferredEnergyUnit")
  public String preferredEnergyUnit;

}
