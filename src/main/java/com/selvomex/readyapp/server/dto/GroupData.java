/*
 * One group from delta sync, with its name and integer size.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class GroupData extends SyncDataBase {

  @SerializedName("Size")
  public int size;

  @SerializedName("Name")
  public String name;

}
