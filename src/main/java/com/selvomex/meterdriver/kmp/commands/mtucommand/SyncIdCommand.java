/*
 * Builds and parses a two-byte request that makes the meter reset or increment its SyncID.
 * writePayload emits the CreateNewSyncID sub command followed by the SyncIdOperation byte.
 * readPayload requires both bytes, checks the first and decodes the second. CreateSyncIdResponse
 * uses the same sub command id and reads the info byte and the new SyncID register.
 */
package com.selvomex.meterdriver.kmp.commands.mtucommand;

import app.telegram.model.CommandId;
import app.telegram.model.CommandWithEnumId;
import app.telegram.model.KmpBuffer;

public class SyncIdCommand extends CommandWithEnumId {

   /**
    * The sub command id to use. 
    */
   public final SubCommandId subCommandId = SubCommandId.CreateNewSyncID;

   /**
    * The operation to perform on SyncID at meter
    */
   public SyncIdOperation syncIdOperation = SyncIdOperation.ResetSyncID; 
   
   /**
    * Default constructor
    */
   public SyncIdCommand() {
      super(CommandId.MTUCommand);
   }

   /**
    * Construct command with a specific SyncID operation
    */
   public SyncIdCommand(SyncIdOperation syncIdOperation) {
      super(CommandId.MTUCommand);
      this.syncIdOperation = syncIdOperation;
   }
   
   @Override
   protected void readPayload(KmpBuffer data) throws Exception {
      if (data == null) {
         throw new IllegalArgumentException("data");
      }

      int packetsize = 2;
      data.requireAvailable(packetsize);

      data.expectSubCommand(subCommandId);

      // The field starts as ResetSyncID, but IncrementSyncId is the value passed to readByteEnum
      // here, so the two defaults differ.
      syncIdOperation = data.readByteEnum(SyncIdOperation.IncrementSyncId);
   }

   @Override
   protected void writePayload(KmpBuffer data) {
      if (data == null) {
         throw new IllegalArgumentException("data");
      }

      data.writeByteEnum(subCommandId);
      data.writeByteEnum(syncIdOperation);
   }

   @Override
   public String toString() {
      return String.format("%s, subCommandId = %X", super.toString(), subCommandId.convert());
   }
}
