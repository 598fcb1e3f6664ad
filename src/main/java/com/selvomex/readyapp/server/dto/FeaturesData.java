package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

/**
 * Two flags are phrased as Disabled while the others say Enabled. Keep that polarity when copying
 * them into stored license values.
 */
public class FeaturesData {

  @c_2("HeatCoolingDisabled")
  public boolean heatCoolingDisabled;

  @c_2("LoggerReadingsEnabled")
  public boolean loggerReadingsEnabled;

  @c_2("MeterReadingsEnabled")
  public boolean meterReadingsEnabled;

  @c_2("MeterExchangeEnabled")
  public boolean meterExchangeEnabled;

  @c_2("AMIEnabled")
  public boolean AMIEnabled;

  @c_2("AMREnabled")
  public boolean AMREnabled;

  @c_2("RepeaterPairingEnabled")
  public boolean repeaterPairingEnabled;

  @c_2("WaterReadingDisabled")
  public boolean waterReadingDisabled;

  /**
   * A plain count kept beside the flags; nothing here checks it against any list.
   */
  @c_2("MeasurePointsCount")
  public long measurePointsCount;

  @c_2("FixedUnits")
  public FixedUnitsData fixedUnits;

  /**
   * Each table arrives as one string and is paired with its own hash field. Keep each table and
   * its hash together when storing them.
   */
  @c_2("DeviceTable")
  public String deviceTable;

  @c_2("DeviceTableHash")
  public String deviceTableHash;

  @c_2("LoggerDeviceTable")
  public String loggerDeviceTable;

  @c_2("LoggerDeviceTableHash")
  public String loggerDeviceTableHash;

  @c_2("LoggerRegisterTable")
  public String loggerRegisterTable;

  @c_2("LoggerRegisterTableHash")
  public String loggerRegisterTableHash;

  @c_2("HighPriorityInfoCodes")
  public String highPriorityInfoCodes;

  /**
   * Held as text; this class does no version parsing or comparison.
   */
  @c_2("READyManagerVersion")
  public String readyManagerVersion;

  @c_2("RestCertificateThumbprints")
  public String restCertificateThumbprints;

  @c_2("RouterCertificateThumbprints")
  public String routerCertificateThumbprints;

  @c_2("RadioSurveyPublicKeyHashes")
  public String radioSurveyPublicKeyHashes;

  @c_2("RadioSurveyURL")
  public String radioSurveyURL;

}
