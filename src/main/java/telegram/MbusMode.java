/*
 * Lists one-byte mode codes. Unlike the other enums it has no static fromCode, so a byte is mapped
 * back only through convert(byte) on some constant.
 */
package telegram;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum MbusMode implements ByteEnum<MbusMode> {
  MBUS_MODE_UNDEFINED(255),
  MBUS_MODE_DONT_LISTEN(0),
  MBUS_MODE_SNOOS_NO_BROADCAST(1),
  MBUS_MODE_SNOOS_DIRECT_BROADCAST(2),
  MBUS_MODE_SNOOS_DIRECT_BROADCAST_VIA_REPEATER(3),
  MBUS_MODE_SNOOS_DIRECT_BROADCAST_NO_REPEATER_CHANGE(4),
  MBUS_MODE_MTO_MODE_C(5),
  MBUS_MODE_MTO_MODE_T(6),
  MBUS_MODE_OTM_MODE_C(7),
  MBUS_MODE_MTO_MODE_C_US(8),
  MBUS_MODE_OTM_MODE_T(10);

  private static ByteEnumMap<MbusMode> lookup = new ByteEnumMap<>(MbusMode.class);
  private final byte code;
  MbusMode(int code) {
    // 255 wraps to -1, so MBUS_MODE_UNDEFINED is stored as -1.
    this.code = (byte)code;
  }


  @Override
  public byte convert() {
    return code;
  }

  @Override
  public MbusMode convert(byte code) {
    return lookup.get(code);
  }
}
