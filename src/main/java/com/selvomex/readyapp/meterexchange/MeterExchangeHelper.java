/*
 * Static helpers that read and update a MeterExchange order and its old and new meter sites. The
 * setters write a field and set the order's dirty flag, and most of them do so only when the value
 * differs from the stored one. A reading is attached only when its meter id matches the id of the
 * matching site. Meter type lookups prefer the order's own text and fall back to the site's. The
 * location helpers take the first coordinate pair that is present and not zero: updated
 * coordinates first, then the old site's, and formatLocation also tries the order's own text in
 * between.
 */
package com.selvomex.readyapp.meterexchange;

import com.selvomex.readyapp.db.model.MeterExchange;
import com.selvomex.readyapp.db.model.MeterOrderStatus;
import com.selvomex.readyapp.util.TextHelper;
import com.selvomex.readyapp.util.TextUtils2;

import app.util.AppLog;
import app.devices.MeterModel;
import app.telegram.decode.MeterModelParser;

import java.util.Locale;

/**
 * Model utility class for the meter exchange entity.
 */
public class MeterExchangeHelper {
	private static final String TAG = "MeterExchangeHelper";

	/**
	 * Adds the given MeterReading object as the new meter reading if it actually is related to this order.
	 *
	 * @return returns true if the meterReading was added.
	 */
	public static boolean addNewMeterReading(MeterExchange order, MeterOrderStatus reading) {
		if (order == null || order.newSite == null)
			return false;

		// A reading is attached only when it comes from the new site's meter; the read time is
		// copied onto the order and the order is marked dirty.
		if (order.newSite.meterId == reading.meterId) {
			order.newMeterReadTime = reading.readTime;
			order.newMeterReading = reading;
			order.dirty = true;
			return true;
		} else {
			// On a mismatch the order is left unchanged and both meter ids are logged.
			AppLog.logVerbose(TAG, "addNewMeterReading. Known meter was: " + order.newSite.meterId + " but MeterOrderStatus was from " + reading.meterId);
			return false;
		}
	}

	/**
	 * Adds the given MeterReading object as the old meter reading if it actually is related to this order.
	 *
	 * @return returns true if the meterReading was added.
	 */
	public static boolean addOldMeterReading(MeterExchange order, MeterOrderStatus reading) {
		// A null order, a missing old site or a null reading returns false without touching the
		// order.
		if (order == null || order.oldSite == null || reading == null)
			return false;

		if (order.oldSite.meterId == reading.meterId) {
			order.oldMeterReadTime = reading.readTime;
			order.oldMeterReading = reading;
			order.dirty = true;
			return true;
		} else {
			AppLog.logVerbose(TAG, "addOldMeterReading. Known meter was: " + order.oldSite.meterId + " but MeterOrderStatus was from " + reading.meterId);
			return false;
		}
	}

	public static void setNote(MeterExchange order, String note) {
		if (order == null)
			return;

		// An equal note changes nothing, for example "a" over "a"; a null stored note always marks
		// the order dirty, even when the new note is also null.
		if (order.note == null || !order.note.equals(note)) {
			order.dirty = true;
			order.note = note;

		}
	}

	/**
	 * Requires a non-null order; there is no null check here.
	 */
	public static MeterOrderStatus getNewMeterReading(MeterExchange order) {
		return order.newMeterReading;
	}

	public static String getNewMeterType(MeterExchange exchange) {
		if (exchange == null)
			return null;

		// A null or blank type on the order falls back to the new site's meter type; without a
		// site the result is null.
		if (!TextUtils2.isNullOrBlank(exchange.newMeterType)) {
			return exchange.newMeterType;
		}

		if (exchange.newSite != null)
			return exchange.newSite.meterType;
		else
			return null;
	}

	public static MeterModel getOldMeterDeviceType(MeterExchange exchange) {
		// Unlike getOldMeterType, a null exchange throws here; a missing site or internal type
		// gives null, and anything else is parsed by MeterModelParser.
		if (exchange == null) throw new IllegalArgumentException();
		if (exchange.oldSite == null) return null;
		if (exchange.oldSite.internalMeterType == null) return null;
		return MeterModelParser.parseModel(exchange.oldSite.internalMeterType);
	}

	public static MeterOrderStatus getOldMeterReading(MeterExchange order) {
		return order.oldMeterReading;
	}

	public static String getOldMeterType(MeterExchange exchange) {
		if (exchange == null)
			return null;

		if (!TextUtils2.isNullOrBlank(exchange.oldMeterType)) {
			return exchange.oldMeterType;
		}

		if (exchange.oldSite != null)
			return exchange.oldSite.meterType;
		else
			return null;
	}

	/**
	 * Same rule as setNote: dirty is set only when the reason differs or the stored reason is
	 * null.
	 */
	public static void setReason(MeterExchange order, String reason) {
		if (order == null)
			return;

		if (order.reason == null || !order.reason.equals(reason)) {
			order.dirty = true;
			order.reason = reason;
		}
	}

	public static MeterModel getNewMeterDeviceType(MeterExchange exchange) {
		if (exchange == null) throw new IllegalArgumentException();
		if (exchange.newSite == null) return null;
		if (exchange.newSite.internalMeterType == null) return null;
		return MeterModelParser.parseModel(exchange.newSite.internalMeterType);
	}

	/**
	 * Requires a non-null exchange; dirty is set unconditionally, and each coordinate is passed
	 * through TextHelper.roundToMicro before it is stored.
	 */
	public static void setUpdatedLocation(final MeterExchange exchange, final double latitude, final double longitude) {
		exchange.dirty = true;
		exchange.updatedLatitude = TextHelper.roundToMicro(latitude);
		exchange.updatedLongitude = TextHelper.roundToMicro(longitude);
	}

	public static void setTechnician(MeterExchange order, String technician) {
		if (order == null)
			return;

		if (order.technician == null || !order.technician.equals(technician)) {
			order.dirty = true;
			order.technician = technician;
		}
	}

	/**
	 * Formats the GPS coordinates as "latitude longitude".
	 * Uses the oldMeter coordinates if the order coordinates aren't valid/present.
	 * Returns noLocationFound if no coordinates can be found.
	 */
	public static String formatLocation(MeterExchange exchange, String noLocationFound) {
		String latText = null;
		String longText = null;

		// A 0.0 in either updated coordinate makes the pair count as missing; the text pairs below
		// count as missing only when they equal the literal "0.0".
		if (exchange != null && exchange.updatedLatitude != 0.0 && exchange.updatedLongitude != 0.0) {
			latText = String.valueOf(exchange.updatedLatitude);
			longText = String.valueOf(exchange.updatedLongitude);
		} else if (exchange != null && exchange.latitude != null && !exchange.latitude.equals("0.0") && exchange.longitude != null && !exchange.longitude.equals("0.0")) {
			latText = exchange.latitude;
			longText = exchange.longitude;
		} else if (exchange != null && exchange.oldSite != null && exchange.oldSite.latitude != null && exchange.oldSite.longitude != null && !exchange.oldSite.latitude.equals("0.0") && !exchange.oldSite.longitude.equals("0.0")) {
			latText = exchange.oldSite.latitude;
			longText = exchange.oldSite.longitude;
		}


		if (latText != null && longText != null) {
			// %S upper-cases both values, which are joined by one space, for example "55.676098
			// 12.568337".
			return String.format(Locale.getDefault(), "%S %S", latText, longText);
		} else
			return noLocationFound;
	}

	public static String getLongitudeText(MeterExchange exchange) {
		// Unlike formatLocation, this skips the order's own latitude and longitude text; both
		// coordinates must be non-zero even though only the longitude is returned.
		if (exchange != null && exchange.updatedLatitude != 0.0 && exchange.updatedLongitude != 0.0) {
			return String.valueOf(exchange.updatedLongitude);
		} else if (exchange != null && exchange.oldSite != null && exchange.oldSite.latitude != null && exchange.oldSite.longitude != null && !exchange.oldSite.latitude.equals("0.0") && !exchange.oldSite.longitude.equals("0.0")) {
			return exchange.oldSite.longitude;
		} else
			return null;
	}

	public static String getLatitudeText(MeterExchange exchange) {
		// Same source order and zero checks as getLongitudeText, returning the latitude instead.
		if (exchange != null && exchange.updatedLatitude != 0.0 && exchange.updatedLongitude != 0.0) {
			return String.valueOf(exchange.updatedLatitude);
		} else if (exchange != null && exchange.oldSite != null && exchange.oldSite.latitude != null && exchange.oldSite.longitude != null && !exchange.oldSite.latitude.equals("0.0") && !exchange.oldSite.longitude.equals("0.0")) {
			return exchange.oldSite.latitude;
		} else
			return null;
	}
}
