/*
 * Delta sync answer that carries only reference strings under "References", together with the
 * highest update sequence number.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeltaSyncReferencesData {

  @SerializedName("MaxUpdateSeqNo")
  public long maxUpdateSeqNo;

  @SerializedName("References")
  public List<String> uriList;

}
