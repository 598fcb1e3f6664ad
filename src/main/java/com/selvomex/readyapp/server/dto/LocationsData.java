/*
 * Delta sync page of locations; getItems returns the "Locations" list, which Gson leaves null when
 * that key is missing.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LocationsData extends DeltaSyncResult<LocationData> {

  @SerializedName("MaxUpdateSeqNo")
  public long maxUpdateSeqNo;

  @SerializedName("Locations")
  public List<LocationData> locations;

  @Override public List<LocationData> getItems() {
    return locations;
  }

  @Override public long getMaxUpdateSeqNo() {
    return maxUpdateSeqNo;
  }

}
