/*
 * Gson model of the feature and configuration response: licence booleans, a measure point count,
 * preferred units, device and logger tables each paired with a hash string, the READy Manager
 * version, and certificate and key hash lists as strings. Its boolean fields bear the same names
 * as the licence settings LoginManager reads. Keys missing from the JSON leave booleans false,
 * counts 0, and strings and objects null.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class FeaturesData {

  @SerializedName("HeatCoolingDisabled")
  public boolean heatCoolingDisabled;

  @SerializedName("LoggerReadingsEnabled")
  public boolean loggerReadingsEnabled;

  @SerializedName("MeterReadingsEnabled")
  public boolean meterReadingsEnabled;

  @SerializedName("MeterExchangeEnabled")
  public boolean meterExchangeEnabled;

  /**
   * These two field names keep the upper-case acronyms of their JSON keys.
   */
  @SerializedName("AMIEnabled")
  public boolean AMIEnabled;

  @SerializedName("AMREnabled")
  public boolean AMREnabled;

  @SerializedName("RepeaterPairingEnabled")
  public boolean repeaterPairingEnabled;

  @SerializedName("WaterReadingDisabled")
  public boolean waterReadingDisabled;

  /**
   * Declared long, so counts beyond the int range still parse.
   */
  @SerializedName("MeasurePointsCount")
  public long measurePointsCount;

  @SerializedName("FixedUnits")
  public FixedUnitsData fixedUnits;

  @SerializedName("DeviceTable")
  public String deviceTable;

  @SerializedName("DeviceTableHash")
  public String deviceTableHash;

  @SerializedName("LoggerDeviceTable")
  public String loggerDeviceTable;

  @SerializedName("LoggerDeviceTableHash")
  public String loggerDeviceTableHash;

  @SerializedName("LoggerRegisterTable")
  public String loggerRegisterTable;

  @SerializedName("LoggerRegisterTableHash")
  public String loggerRegisterTableHash;

  @SerializedName("HighPriorityInfoCodes")
  public String highPriorityInfoCodes;

  @SerializedName("READyManagerVersion")
  public String readyManagerVersion;

  @SerializedName("RestCertificateThumbprints")
  public String restCertificateThumbprints;

  @SerializedName("RouterCertificateThumbprints")
  public String routerCertificateThumbprints;

  @SerializedName("RadioSurveyPublicKeyHashes")
  public String radioSurveyPublicKeyHashes;

  @SerializedName("RadioSurveyURL")
  public String radioSurveyURL;

}
