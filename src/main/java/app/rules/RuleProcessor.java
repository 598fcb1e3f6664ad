/*
 * Template for record rules. process skips null records and records without a value, then applies
 * the subclass change only when matches returns true. applyToAll runs process over each record of
 * a list in order.
 */
package app.rules;

import app.telegram.decode.ParserContext;
import meter.decode.values.DataRecord;

import java.util.List;

public abstract class RuleProcessor {

    public void applyToAll(ParserContext ctx, List<DataRecord> records) {
        for (DataRecord rec : records) {
            process(ctx, rec);
        }
    }

    public void process(ParserContext ctx, DataRecord rec) {
        if (rec == null || rec.value == null)
            return;

        if (matches(ctx, rec)) {
            apply(ctx, rec);
        }
    }

    abstract protected void apply(ParserContext ctx, DataRecord rec);

    abstract protected boolean matches(ParserContext ctx, DataRecord rec);
}
