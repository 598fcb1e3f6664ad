/*
 * Turns each single MeterClusterItem into a map marker for the clustering library. Before a marker
 * is built it copies the item's icon, priority (as z-index), snippet and serial number (as title)
 * onto the marker options. After the marker exists, it tells an optional listener. Drawing of
 * grouped clusters is left to DefaultClusterRenderer.
 */
package com.selvomex.readyapp.ui.clustering;

import android.content.Context;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.maps.android.clustering.view.DefaultClusterRenderer;

@SuppressWarnings("ALL")
public class MeterClusterRenderer extends DefaultClusterRenderer<MeterClusterItem> {

    public interface OnMarkerRenderedListener {

        /**
         * Called after the marker of an item has been rendered on the map.
         */
        void onMarkerRendered(MeterClusterItem item, Marker marker);
    }

    /**
     * Null until setListener is called, and onClusterItemRendered skips the notification while it
     * is null.
     */
    private OnMarkerRenderedListener listener;

    public MeterClusterRenderer(Context context, com.google.android.gms.maps.GoogleMap map,
                                com.google.maps.android.clustering.ClusterManager<MeterClusterItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(MeterClusterItem item, MarkerOptions markerOptions) {
        // Values are read from the item each time a marker is built, so setIcon or setPriority on
        // an item takes effect on the next render of that item.
        markerOptions.icon(item.getIcon());
        markerOptions.zIndex(item.getPriority());
        markerOptions.snippet(item.getSnippet());
        // the meter serial number
        markerOptions.title(item.getSerialNumber());
    }

    @Override
    protected void onClusterItemRendered(MeterClusterItem item, Marker marker) {
        // The superclass runs first, so the listener gets a marker that the default renderer has
        // already registered for the item.
        super.onClusterItemRendered(item, marker);
        if (listener != null) {
            listener.onMarkerRendered(item, marker);
        }
    }

    /**
     * Keeps a single listener and replaces any earlier one. Passing null stops the notifications.
     */
    public void setListener(OnMarkerRenderedListener listener) {
        this.listener = listener;
    }
}
