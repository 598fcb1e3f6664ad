package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

/**
 * Coordinates are strings here, while LocationData holds them as doubles. Convert them when
 * mapping between the two.
 */
public class Location2Data {

  @c_2("Latitude")
  public String latitude;

  @c_2("Longitude")
  public String longitude;

  @c_2("Address")
  public String address;

  @c_2("Address2")
  public String address2;

  @c_2("StateAbbreviation")
  public String stateAbbreviation;

  @c_2("City")
  public String city;

  @c_2("PostalCode")
  public String postalCode;

}
