package meter.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Code-to-constant table of an IntEnum; get gives null for a code without a constant.
 */
public class IntEnumMap<T extends Enum<T> & IntEnum<T>> {
    private final Map<Integer, T> map = new HashMap<>();

    public IntEnumMap(Class<T> type) {
        for (T constant : type.getEnumConstants()) {
            map.put(constant.convert(), constant);
        }
    }

    public T get(int code) {
        return map.get(code);
    }
}
