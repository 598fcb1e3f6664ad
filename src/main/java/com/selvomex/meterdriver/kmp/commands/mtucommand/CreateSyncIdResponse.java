package com.selvomex.meterdriver.kmp.commands.mtucommand;

import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;
import app.telegram.model.CommandId;
import app.telegram.model.CommandWithByteId;
import app.telegram.model.KmpBuffer;

/**
 * Reply to SyncIdCommand. A zero info byte means a SyncID follows. Any other value means none was
 * returned.
 */
public class CreateSyncIdResponse extends CommandWithByteId {

   /**
    * The sub command id to use. 
    */
   public final SubCommandId subCommandId = SubCommandId.CreateNewSyncID;

	/**
	 * Info byte (0 = a SyncID was returned)
	 */
	public byte info;
	
	/**
	 * The unit of the register containing the SyncID from meter 
	 */
	public Unit unit;
	
	/**
	 * The exponent of the register containing the SyncID from meter
	 */
	public byte exponent;

	/**
	 * The number of digits to present in the register containing the SyncID from meter
	 */
	public byte digits;
	
	/**
	 * The SyncID returned from meter
	 */
	public int syncIdValue;
	
	/**
	 * The SyncID register as a numerical register
	 */
	public NumericRegister syncIdRegister;
	
	/**
    * Default constructor
    */
   public CreateSyncIdResponse() {
      super(CommandId.MTUCommand);
   }

   @Override
   protected void readPayload(KmpBuffer data) throws Exception {
      if (data == null) {
         throw new IllegalArgumentException("data");
      }

      // Sub command byte plus info byte. The register fields are checked separately once info is
      // known.
      int packetsize = 2;
      
      data.requireAvailable(packetsize);
      data.expectSubCommand(subCommandId);

      info = data.readByte();
      // Every field is reset so a reused instance does not keep an earlier SyncID. syncIdRegister
      // is null exactly when no SyncID came back.
      if (info != 0) {
    	  // No SyncID was returned from meter
    	  unit = Unit.NoUnit;
    	  exponent = 0x0;
    	  digits = 0x0;
    	  syncIdValue = 0;
    	  syncIdRegister = null;
      } else {
    	  // We got a valid respond with a new SyncID from meter
    	  data.requireAvailable(7);
    	  unit = data.readByteEnum(Unit.None);
          exponent = data.readByte();
          digits = data.readByte();
          syncIdValue = data.readInt();
          syncIdRegister = new NumericRegister(RegisterId.SyncID, unit, exponent, digits, syncIdValue);
      }
   }

   @Override
   protected void writePayload(KmpBuffer data) {
      if (data == null) {
         throw new IllegalArgumentException("data");
      }

      // Always writes the full layout, 2 + 7 = 9 bytes, even when info is nonzero.
      data.writeByteEnum(subCommandId);
      data.writeByte(info);
      data.writeByteEnum(unit);
      data.writeByte(exponent);
      data.writeByte(digits);
      data.writeInt(syncIdValue);
   }

   @Override
   public String toString() {
      return String.format("%s, subCommandId = %X, info = %X, syncIdRegister = %s", super.toString(), subCommandId.convert(), info, syncIdRegister);
   }
}
