package com.selvomex.readyapp.ui.synchronization;

import com.selvomex.readyapp.sync.SyncFactory;

/**
 * Assigns the SyncFactory that onActivityCreated uses to create sync sessions.
 */
public final class TransferDataFragmentInjector
{
  public static void setSyncFactory(TransferDataFragment paramTransferDataFragment, SyncFactory paramSyncFactory)
  {
    paramTransferDataFragment.syncFactory = paramSyncFactory;
  }
}
