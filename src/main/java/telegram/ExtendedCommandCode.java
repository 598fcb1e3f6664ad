/*
 * Lists further one-byte command codes, all below 0x80 so the cast keeps them positive, and maps a
 * byte back to its constant through a ByteEnumMap.
 */
package telegram;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum ExtendedCommandCode implements ByteEnum<ExtendedCommandCode> {
  GET_STATUS_FRAME(0x17),
  BLUETOOTH_SET_DEVICE_NAME(0x18),
  GET_BATTERY_STATUS(0x19),
  SET_SNOOS_MODE(0x50),
  PUSH_DATA(0x51),
  TRANSPARENT(0x52),
  TRANSPARENT_NOW(0x57),
  BLUETOOTH_HARDWARE_RESET(0x60),
  RECONFIGURE_FUEL_GAUGE(0x61),
  SECURITY_SESSION_CONTROL(0x70),
	KMP_TUNNEL (0x71);
  /**
   * This is initialised after the constants are created, because an enum's other static fields run
   * after its constants.
   */
  private static ByteEnumMap<ExtendedCommandCode> lookup = new ByteEnumMap<>(ExtendedCommandCode.class);
  private final byte code;
  ExtendedCommandCode(int code) {
    this.code = (byte)code;
  }

  public static ExtendedCommandCode fromCode(byte code) {
    return lookup.get(code);
  }

  @Override
  public byte convert() {
    return code;
  }

  @Override
  public ExtendedCommandCode convert(byte code) {
    return lookup.get(code);
  }
}
