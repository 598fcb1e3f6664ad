/*
 * Customer sync record; with no @SerializedName, its JSON keys follow the Gson naming policy.
 */
package com.selvomex.readyapp.server.dto;

public class CustomerData extends SyncDataBase {
  public String number;
  public String name;
  public String phoneNumber;
  public String mobileNumber;
}
