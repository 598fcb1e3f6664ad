/*
 * Lists three one-byte codes (1, 16, 17) and maps a byte back to its constant through a
 * ByteEnumMap.
 */
package telegram;

import meter.base.ByteEnum;
import meter.base.ByteEnumMap;

public enum DebugCommandCode implements ByteEnum<DebugCommandCode> {
  GET_VERSION(1),
  SET_DEBUG_MASK(16),
  SET_TEST_MASK(17);
  private static ByteEnumMap<DebugCommandCode> lookup = new ByteEnumMap<>(DebugCommandCode.class);
  private final byte code;
  DebugCommandCode(int code) {
    this.code = (byte)code;
  }

  /**
   * Gives the same result as convert(byte) without needing an instance.
   */
  public static DebugCommandCode fromCode(byte code) {
    return lookup.get(code);
  }

  @Override
  public byte convert() {
    return code;
  }

  @Override
  public DebugCommandCode convert(byte code) {
    return lookup.get(code);
  }
}
