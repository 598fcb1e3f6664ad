package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

/**
 * One preferred unit per quantity, each a plain string. Nothing here checks the value or fills in
 * a default.
 */
public class FixedUnitsData {

  @c_2("PreferredVolumeUnit")
  public String preferredVolumeUnit;

  @c_2("PreferredFlowUnit")
  public String preferredFlowUnit;

  @c_2("PreferredMassUnit")
  public String preferredMassUnit;

  @c_2("PreferredPressureUnit")
  public String preferredPressureUnit;

  @c_2("PreferredTemperatureUnit")
  public String preferredTemperatureUnit;

  @c_2("PreferredPowerUnit")
  public String preferredPowerUnit;

  @c_2("PreferredEnergyUnit")
  public String preferredEnergyUnit;

}
