package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class LocationsData extends DeltaSyncResult<LocationData> {

  @c_2("MaxUpdateSeqNo")
  public long maxUpdateSeqNo;

  @c_2("Locations")
  public List<LocationData> locations;

  /**
   * Returns the field itself, so null when no list was set.
   */
  @Override public List<LocationData> getItems() {
    return locations;
  }

  @Override public long getMaxUpdateSeqNo() {
    return maxUpdateSeqNo;
  }

}
