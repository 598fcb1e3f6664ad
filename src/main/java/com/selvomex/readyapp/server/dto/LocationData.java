/*
 * Location sync record; coordinates, elevation and pressure offset are doubles, which Gson leaves
 * at 0 when their keys are missing.
 */
package com.selvomex.readyapp.server.dto;

public class LocationData extends SyncDataBase {

  public double elevation;
  public double pressureOffset;
  public String streetNumber;
  public String streetName;
  public String note;
  public double latitude;
  public double longitude;
  public String address;
  public String address2;
  public String stateAbbreviation;
  public String city;
  public String postalCode;
  public String country;
}
