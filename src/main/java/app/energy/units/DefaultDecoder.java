/*
 * Decoder with empty init hooks, so getDescription always returns null.
 */
package app.energy.units;

class DefaultDecoder extends BaseDecoder {

	@Override
	protected void initBase() {
	}

	@Override
	protected void initExtended() {
	}

	@Override
	protected void initStandard() {
	}
}
