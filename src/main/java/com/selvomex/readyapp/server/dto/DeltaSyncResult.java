/*
 * Common view of a delta sync page: its items and its highest update sequence number.
 */
package com.selvomex.readyapp.server.dto;

import java.util.List;

public abstract class DeltaSyncResult<T extends SyncDataBase> {

  public abstract List<T> getItems();
  public abstract long getMaxUpdateSeqNo();

}
