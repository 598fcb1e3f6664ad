package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

/**
 * Pairs a list of reference strings with the highest update sequence number.
 */
public class DeltaSyncReferencesData {

  @c_2("MaxUpdateSeqNo")
  public long maxUpdateSeqNo;

  @c_2("References")
  public List<String> uriList;

}
