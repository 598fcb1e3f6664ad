/*
 * Rule that matches power records with status 1 and data length 2, only for manufacturer id 11309
 * and transport frame versions 0x19, 0x1a or 0x1c. It sets their data length to 0.
 */
package app.rules;

import app.util.AppLog;
import app.telegram.decode.ParserContext;
import meter.decode.values.DataRecord;
import meter.decode.values.Unit;

public class PowerStorageRule extends RuleProcessor {

    @Override
    protected boolean matches(ParserContext ctx, DataRecord rec) {
        if(ctx.manufacturerId != 11309)
            return false;

        // Checked before getVersion below, so a missing transport makes the record not match
        // instead of throwing.
        if(ctx.transport == null)
            return false;

        if(rec.value.unit != Unit.Power)
            return false;

        if(rec.status != 1)
            return false;

        if(rec.dataLength != 2)
            return false;

        byte frameVersion = ctx.transport.getVersion();
        if(frameVersion != 0x19 && frameVersion != 0x1a && frameVersion != 0x1c)
            return false;

        AppLog.logInfo("MaxPowerWithStorageNo2IsActualTranslator", "Matched! " + ctx.transport.getSerialNumber());
        return true;
    }

    @Override
    protected void apply(ParserContext ctx, DataRecord rec) {
        rec.dataLength = 0;
    }
}
