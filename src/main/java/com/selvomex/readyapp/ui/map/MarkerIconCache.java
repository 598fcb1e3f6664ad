/*
 * Chooses the marker icon for a meter from its type name, manufacturer, model, and selected and
 * greyed state. It caches each loaded icon by drawable id, so each icon is created once per cache
 * instance. The public meter getters call iconForTypeName, which narrows the name to a MeterType.
 * iconForMeterType then picks the drawable id, and cachedIcon either returns the stored icon or
 * asks the subclass to load it through loadIcon. The icon type T is chosen by the subclass.
 */
package com.selvomex.readyapp.ui.map;

import com.selvomex.readyapp.MeterType;
import com.selvomex.readyapp.R;

import app.telegram.decode.ManufacturerCheck;

import java.util.HashMap;
import java.util.Locale;

public abstract class MarkerIconCache<T> {

    /**
     * Full-colour icons keyed by drawable id; cachedIcon puts an icon here whenever greyed is
     * false.
     */
    private final HashMap<Integer, T> unselectedIcons = new HashMap<Integer, T>();
    /**
     * Greyed icons keyed by drawable id; cachedIcon puts an icon here whenever greyed is true.
     */
    private final HashMap<Integer, T> selectedIcons = new HashMap<Integer, T>();

    private T iconForTypeName(final String meterTypeName, final String manufacturer, final String model, boolean selected, boolean greyed) {
        if (meterTypeName == null) {
            return iconForMeterType(MeterType.Unknown, manufacturer, model, selected, greyed);
        }

        // Only these eight exact names reach MeterType.valueOf. Any other string, including a
        // different letter case, falls back to Unknown instead of throwing
        // IllegalArgumentException.
        if (meterTypeName.equals("VolumeHeat") || meterTypeName.equals("VolumeCold") || meterTypeName.equals("HeatCooling") ||
                meterTypeName.equals("Cooling") || meterTypeName.equals("Pressure") ||meterTypeName.equals("Heat") ||
                meterTypeName.equals("Electricity") || meterTypeName.equals("TemperatureHumidity")) {
            return iconForMeterType(MeterType.valueOf(meterTypeName), manufacturer, model, selected, greyed);
        } else {
            return iconForMeterType(MeterType.Unknown, manufacturer, model, selected, greyed);
        }
    }

    private T cachedIcon(int resourceId, boolean greyed) {

        // The map is chosen by the greyed flag because the same drawable id yields a different
        // icon when greyed. Selection is already part of the drawable id.
        HashMap<Integer, T> iconMap = greyed ? selectedIcons : unselectedIcons;

        T icon = iconMap.get(resourceId);
        // A null returned by loadIcon is stored, but get still returns null for it, so loadIcon
        // runs again on the next request for that id.
        if (icon == null) {
            icon = loadIcon(resourceId, greyed);
            iconMap.put(resourceId, icon);
        }

        return icon;
    }

    private T iconForMeterType(final MeterType meterType, final String manufacturer, final String model, boolean selected, boolean greyed) {
        // Whether the manufacturer is recognised only decides between the normal drawable and the
        // "unknown" variant of each type.
        boolean isKnownManufacturer = ManufacturerCheck.isKnownManufacturer(manufacturer);
        switch (meterType) {
            case VolumeCold:
                if (isKnownManufacturer) {
                    return cachedIcon(selected ? R.drawable.watermeterselected : R.drawable.watermeter, greyed);
                } else {
                    return cachedIcon(selected ? R.drawable.watermeterselectedunknown : R.drawable.watermeterunknown, greyed);
                }

            case VolumeHeat:
                if (isKnownManufacturer) {
                    return cachedIcon(selected ? R.drawable.hotwatermeterselected : R.drawable.hotwatermeter, greyed);
                } else {
                    return cachedIcon(selected ? R.drawable.hotwatermeterselectedunknown : R.drawable.hotwatermeterunknown, greyed);
                }

            case Electricity:
                if (isKnownManufacturer) {
                    return cachedIcon(selected ? R.drawable.electricitymeterselected : R.drawable.electricitymeter, greyed);
                } else {
                    return cachedIcon(selected ? R.drawable.electricitymeterselectedunknown : R.drawable.electricitymeterunknown, greyed);
                }

            case Heat:
                if (isKnownManufacturer) {
                    return cachedIcon(selected ? R.drawable.heatmeterselected : R.drawable.heatmeter, greyed);
                } else {
                    return cachedIcon(selected ? R.drawable.heatmeterselectedunknown : R.drawable.heatmeterunknown, greyed);
                }


            case Pressure:
                if (isKnownManufacturer) {
                    return cachedIcon(selected ? R.drawable.pressuremeterselected : R.drawable.pressuremeter, greyed);
                } else {
                    return cachedIcon(selected ? R.drawable.pressuremeterselectedunknown : R.drawable.pressuremeterunknown, greyed);
                }

            case Cooling:
                if (isKnownManufacturer) {
                    return cachedIcon(selected ? R.drawable.coolingmeterselected : R.drawable.coolingmeter, greyed);
                } else {
                    return cachedIcon(selected ? R.drawable.coolingmeterselectedunknown : R.drawable.coolingmeterunknown, greyed);
                }

            case HeatCooling:
                if (isKnownManufacturer) {
                    return cachedIcon(selected ? R.drawable.heatcoolingmeterselected : R.drawable.heatcoolingmeter, greyed);
                } else {
                    return cachedIcon(selected ? R.drawable.heatcoolingmeterselectedunknown : R.drawable.heatcoolingmeterunknown, greyed);
                }

            case TemperatureHumidity:
                if (isKnownManufacturer) {
                    return cachedIcon(selected ? R.drawable.sensorselected : R.drawable.sensor, greyed);
                } else {
                    return cachedIcon(selected ? R.drawable.sensorselectedunknown : R.drawable.sensorunknown, greyed);
                }

            case Unknown:
                // An Unknown type whose model, upper-cased in the default locale, equals the valve
                // model string gets a valve icon. Every other Unknown gets the generic icon, which
                // has no unknown-manufacturer variant.
                if (model != null && model.toUpperCase(Locale.getDefault()).equals("SELVOMEX VALVE")) {
                    if (isKnownManufacturer) {
                        return cachedIcon(selected ? R.drawable.valveselected : R.drawable.valve, greyed);
                    } else {
                        return cachedIcon(selected ? R.drawable.valveselectedunknown : R.drawable.valveunknown, greyed);
                    }
                }
                return cachedIcon(selected ? R.drawable.othermeterselected : R.drawable.othermeter, greyed);

            default:
                return cachedIcon(selected ? R.drawable.othermeterselected : R.drawable.othermeter, greyed);
        }
    }

    /**
     * The fixed markers do not depend on meter type or manufacturer, and they always come from the
     * full-colour map.
     */
    public T getBlackMarker() {
        return cachedIcon(R.drawable.map_marker_black, false);
    }

    public T getMeterIcon(final String meterType, final String manufacturer, final String model) {
        return iconForTypeName(meterType, manufacturer, model, false, false);
    }

    /**
     * The "Greyed" getters return the greyed icons. The other getters return full colour.
     */
    public T getGreyedMeterIcon(final String meterType, final String manufacturer, final String model) {
        return iconForTypeName(meterType, manufacturer, model, false, true);
    }

    public T getReadInfoCodeMarker() {
        return cachedIcon(R.drawable.map_marker_infocode_read, false);
    }

    public T getInfoCodeMarker() {
        return cachedIcon(R.drawable.map_marker_infocode, false);
    }

    /**
     * Selected icons differ only in the drawable id picked. They share the same two maps with the
     * unselected icons.
     */
    public T getSelectedMeterIcon(final String meterType, final String manufacturer, final String model) {
        return iconForTypeName(meterType, manufacturer, model, true, false);
    }

    /**
     * Called on a cache miss with the drawable id and the greyed flag; whatever it returns is
     * stored unchanged.
     */
    protected abstract T loadIcon(int resourceId, boolean greyed);

    /**
     * Both selected and greyed: the selected drawable, drawn greyed.
     */
    public T getGreyedSelectedMeterIcon(String typeName, String manufacturer, String model) {
        return iconForTypeName(typeName, manufacturer, model, true, true);
    }
}
