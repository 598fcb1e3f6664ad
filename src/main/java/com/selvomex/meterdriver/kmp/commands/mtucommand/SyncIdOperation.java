package com.selvomex.meterdriver.kmp.commands.mtucommand;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

/**
 * <code>SyncIdOperation</code> is a value which defines if actual SyncID at meter should be 
 * reset, or incremented. 
 * 
 */
public enum SyncIdOperation implements ByteEnum<SyncIdOperation> {

   /**
    * ResetSyncID is what SyncIdCommand sends when no operation is given.
    */
   ResetSyncID(0x00),

   IncrementSyncId(0x01);

   /**
    * A copy of the actual numeric enum value
    */
   private final byte value;

   /**
    * Enum static fields initialize after the constants, so the map sees both. Values must stay
    * distinct per byte.
    */
   private static ByteEnumMap<SyncIdOperation> lookup = new ByteEnumMap<SyncIdOperation>(SyncIdOperation.class);

   /**
    * SyncIdOperation enums constructor
    *
    * @param value the numeric value of the enum
    */
   private SyncIdOperation(int value)
   {
      this.value = (byte) value;
   }
   
   /**
    * Convert the SyncIdOperation value (as byte)
    * @return the SyncIdOperation value
    */
   @Override
   public byte convert() {
      return value;
   }

   /**
    * Get a SyncIdOperation enum given its numeric value
    * @param raw The numeric value whose enum is to be obtained
    * @return The enum retrieved given the specified numeric value
    */
   @Override
   public SyncIdOperation convert(byte raw) {
      return lookup.get(raw);
   }
}
