/*
 * One page of a customer delta sync: the "Customers" list plus the highest update sequence number,
 * exposed through DeltaSyncResult's getItems and getMaxUpdateSeqNo.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CustomersData extends DeltaSyncResult<CustomerData> {

  @SerializedName("Customers")
  public List<CustomerData> customers;

  @SerializedName("MaxUpdateSeqNo")
  public long maxUpdateSeqNo;

  @Override public List<CustomerData> getItems() {
    return customers;
  }

  @Override public long getMaxUpdateSeqNo() {
    return maxUpdateSeqNo;
  }

}
