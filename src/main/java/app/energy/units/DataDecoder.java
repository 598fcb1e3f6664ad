package app.energy.units;

import app.telegram.decode.DeviceType;
import app.telegram.decode.ParserContext;
import meter.decode.values.DataRecord;
import f.b.b.match.CodeKey;

import java.util.List;

/**
 * Decodes telegram data records. DecoderSelector hands out one shared instance per radio mode.
 */
public interface DataDecoder {
	/**
	 * Parse records from raw bytes, starting at the given offset.
	 */
	public List<DataRecord> parseRecords(byte[] address, int offset) throws Exception;

	/**
	 * Apply decoding rules to parsed telegram records.
	 */
	void applyRecords(ParserContext context, List<DataRecord> records);

	/**
	 * Get human-readable description for a decoded record, if available.
	 */
	String getDescription(CodeKey code, DeviceType deviceType);
}
