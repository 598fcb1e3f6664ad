/*
 * Gateway sync record; with no @SerializedName, its JSON keys follow the Gson naming policy.
 */
package com.selvomex.readyapp.server.dto;

public class GatewayData extends SyncDataBase {
  public String serialNumber;
  public String manufacturer;
  public String deviceName;
  public String encryptionKey;
}
