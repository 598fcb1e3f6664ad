package meter.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Code-to-constant table of a ByteEnum; get gives null for a code without a constant.
 */
public class ByteEnumMap<T extends Enum<T> & ByteEnum<T>> {
    private final Map<Byte, T> map = new HashMap<>();

    public ByteEnumMap(Class<T> type) {
        for (T constant : type.getEnumConstants()) {
            map.put(constant.convert(), constant);
        }
    }

    public T get(byte code) {
        return map.get(code);
    }
}
