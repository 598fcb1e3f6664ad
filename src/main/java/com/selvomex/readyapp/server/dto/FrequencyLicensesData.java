/*
 * Delta sync page of frequency licences: getItems returns the "FrequencyLicenses" list and
 * getMaxUpdateSeqNo the highest sequence number, which reads 0 if the key is absent.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FrequencyLicensesData extends DeltaSyncResult<FrequencyLicenseData> {

  @SerializedName("MaxUpdateSeqNo")
  public long maxUpdateSeqNo;

  @SerializedName("FrequencyLicenses")
  public List<FrequencyLicenseData> frequencyLicenses;

  @Override public List<FrequencyLicenseData> getItems() {
    return frequencyLicenses;
  }

  @Override public long getMaxUpdateSeqNo() {
    return maxUpdateSeqNo;
  }

}
