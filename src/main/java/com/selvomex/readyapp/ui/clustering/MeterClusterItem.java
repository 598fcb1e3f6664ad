/*
 * Holds the data for one meter marker that the map clustering library places, groups and draws.
 * Position, title and snippet satisfy ClusterItem, and priority serves both as the item's z-index
 * and as the value MeterClusterRenderer copies onto marker options. Serial number, meter details
 * and the enabled flag are fixed at construction. Only the icon and the priority can be changed
 * later, through their setters.
 */
package com.selvomex.readyapp.ui.clustering;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptor;

import com.google.maps.android.clustering.ClusterItem;

@SuppressWarnings({"unused", "WeakerAccess"})
public class MeterClusterItem implements ClusterItem, Cloneable {

    // Read-only flag taken from the constructor's isEnabled argument and exposed through
    // isEnabled().
    private final boolean enabled;

    private final String consumptionType;
    private final String manufacturerDevice;
    private final String meterModel;
    private String snippet;

    private final String title;
    private final String serialNumber;
    private BitmapDescriptor icon;
    private final LatLng position;
    private float priority;

    // Stores every argument as given, with no checks or copies, so null position or icon values
    // pass straight through to the clustering library and the renderer.
    public MeterClusterItem(String serialNumber, boolean isEnabled,
                            LatLng position, String title, String snippet,
                            String consumptionType,
                            String manufacturerDevice,
                            String meterModel, BitmapDescriptor icon, float priority) {
        this.serialNumber = serialNumber;
        this.enabled = isEnabled;

        this.position = position;
        this.title = title;
        this.snippet = snippet;

        this.consumptionType = consumptionType;
        this.manufacturerDevice = manufacturerDevice;
        this.meterModel = meterModel;
        this.icon = icon;
        this.priority = priority;
    }

    // The renderer reads the icon only while it builds marker options, so a new icon shows up on
    // markers built after this call.
    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }

    public String getMeterModel() {
        return meterModel;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getManufacturerDevice() {
        return manufacturerDevice;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public float getPriority() {
        return priority;
    }

    // Returns the same priority as getPriority(), boxed, so it is never null and matches the
    // zIndex the renderer puts on the marker.
    @Override
    public Float getZIndex() {
        return priority;
    }

    public boolean isEnabled() { return enabled; }

    public void setPriority(float priority) {
        this.priority = priority;
    }


    // Object.clone makes a shallow copy, so the clone shares the LatLng, BitmapDescriptor and
    // String references. Because the class implements Cloneable, the declared exception is not
    // thrown here.
    @Override
    public MeterClusterItem clone() throws CloneNotSupportedException {
        return (MeterClusterItem) super.clone();
    }

    public String getConsumptionType() {
        return consumptionType;
    }

}
