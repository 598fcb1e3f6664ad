/*
 * Rule that replaces a record's unit with the target unit when the detected device type equals the
 * configured one and the unit equals the source unit.
 */
package app.rules;

import app.telegram.decode.DeviceType;
import app.telegram.decode.ParserContext;
import meter.decode.values.DataRecord;
import meter.decode.values.Unit;

public class TypeSwapRule extends RuleProcessor {
    /**
     * Compared by identity with the context's detected device type, so a null here matches only a
     * null detection.
     */
    private final DeviceType meterType;
    private final Unit sourceType;
    private final Unit targetType;

    public TypeSwapRule(DeviceType meterType, Unit sourceType, Unit targetType) {
        this.meterType = meterType;
        this.sourceType = sourceType;
        this.targetType = targetType;
    }

    @Override
    protected boolean matches(ParserContext ctx, DataRecord rec) {
        return ctx.detectedDeviceType == meterType && rec.value.unit == sourceType;
    }

    @Override
    protected void apply(ParserContext ctx, DataRecord rec) {
        rec.value.unit = targetType;
    }

}
