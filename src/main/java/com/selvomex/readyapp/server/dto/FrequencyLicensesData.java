package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class FrequencyLicensesData extends DeltaSyncResult<FrequencyLicenseData> {

  @c_2("MaxUpdateSeqNo")
  public long maxUpdateSeqNo;

  @c_2("FrequencyLicenses")
  public List<FrequencyLicenseData> frequencyLicenses;

  /**
   * Returns the list field itself, so null when unset, and changes to it show through.
   */
  @Override public List<FrequencyLicenseData> getItems() {
    return frequencyLicenses;
  }

  @Override public long getMaxUpdateSeqNo() {
    return maxUpdateSeqNo;
  }

}
