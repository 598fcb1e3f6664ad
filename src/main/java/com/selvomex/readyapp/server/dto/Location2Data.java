/*
 * Address and coordinates with every field a string, latitude and longitude included, unlike
 * LocationData, which holds them as doubles; used inside InfrastructureData and its update entry.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class Location2Data {

  @SerializedName("Latitude")
  public String latitude;

  @SerializedName("Longitude")
  public String longitude;

  @SerializedName("Address")
  public String address;

  @SerializedName("Address2")
  public String address2;

  @SerializedName("StateAbbreviation")
  public String stateAbbreviation;

  @SerializedName("City")
  public String city;

  @SerializedName("PostalCode")
  public String postalCode;

}
