package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

public class CustomersData extends DeltaSyncResult<CustomerData> {

  @c_2("Customers")
  public List<CustomerData> customers;

  @c_2("MaxUpdateSeqNo")
  public long maxUpdateSeqNo;

  /**
   * Returns the field as it is, so null when no list was set.
   */
  @Override public List<CustomerData> getItems() {
    return customers;
  }

  @Override public long getMaxUpdateSeqNo() {
    return maxUpdateSeqNo;
  }

}
