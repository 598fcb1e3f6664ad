package com.selvomex.readyapp.ui.clustering;

import android.content.Context;

import com.google.android.gms.maps.model.d_2;
import com.google.android.gms.maps.model.e_2;

import f.a.d.a.e.e.b;

/**
 * Builds markers for MeterClusterItem and can tell one listener about each rendered marker.
 */
@SuppressWarnings("ALL")
public class MeterClusterRenderer extends b<MeterClusterItem> {

    public interface OnMarkerRenderedListener {

        /**
         * Called after the marker of an item has been rendered on the map.
         */
        void onMarkerRendered(MeterClusterItem item, d_2 marker);
    }

    private OnMarkerRenderedListener listener;

    public MeterClusterRenderer(Context context, com.google.android.gms.maps.c_2 map,
                                f.a.d.a.e.c_2<MeterClusterItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void a(MeterClusterItem item, e_2 markerOptions) {
        markerOptions.a(item.getIcon());
        markerOptions.a(item.getPriority());
        markerOptions.a(item.e());
        // the meter serial number
        markerOptions.b(item.getSerialNumber());
    }

    @Override
    protected void a(MeterClusterItem item, d_2 marker) {
        // The base handling runs first, so the listener sees the marker after it.
        super.a(item, marker);
        // The listener is optional; with none set, no callback is made.
        if (listener != null) {
            listener.onMarkerRendered(item, marker);
        }
    }

    /**
     * Only one listener is kept. A new call replaces it, and null removes it.
     */
    public void setListener(OnMarkerRenderedListener listener) {
        this.listener = listener;
    }
}
