package com.selvomex.readyapp.ui.clustering;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.selvomex.readyapp.ui.map.MarkerFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Takes a Collection<MeterClusterItem>, keeps the items near the visible map area and hands them
 * to the cluster manager on a background thread.
 */
public class MeterClusterUpdater {

    private final com.google.maps.android.clustering.ClusterManager<MeterClusterItem> clusterManager;
    private final MarkerFilter displayPolicy;
    private final com.google.android.gms.maps.GoogleMap map;
    private final ExecutorService executor;

    public MeterClusterUpdater(com.google.android.gms.maps.GoogleMap map, com.google.maps.android.clustering.ClusterManager<MeterClusterItem> clusterManager,
                               MarkerFilter displayPolicy) {
        this.map = map;
        this.displayPolicy = displayPolicy;
        this.clusterManager = clusterManager;
        // A single worker thread runs the updates one at a time, in the order they are submitted.
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Updates the clusters of points. If the marker filter returns true, the clusters are left as
     * they are and the camera is updated instead. Clustering is animated for fewer than 5000 items.
     *
     * @param data    the items to place on the map
     * @param animate passed on to the marker filter
     */
    public void updateClusters(Collection<MeterClusterItem> data, boolean animate) {
        // save this thread map data for later when it needs it
        final float currentZoom = map.getCameraPosition().zoom;
        // Zoom and bounds are read here on the calling thread, before the background task runs, so
        // the task works with the camera as it was at call time.
        final LatLngBounds currentBounds = map.getProjection().getVisibleRegion().latLngBounds;
        // make a slightly larger bounds to account for larger markers that only have their center
        // position in the map area.
        final LatLngBounds pointProfileBounds = expandBounds(currentBounds, 0.2f);
        // Copying the collection means later changes to the caller's collection do not affect the
        // background pass.
        final ArrayList<MeterClusterItem> dataList = new ArrayList<>(data);

        // create task for map/rendering
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            // Sized for the worst case, where every item lies in the expanded bounds.
            final ArrayList<MeterClusterItem> itemsToCluster = new ArrayList<>(dataList
                    .size());
            int inBoundsCount = 0;
            for (MeterClusterItem mci : dataList) {
                // Only items in the unexpanded visible bounds are counted. Items in the extra
                // margin are clustered but not counted.
                boolean inBounds = currentBounds.contains(mci.getPosition());
                if (inBounds) {
                    inBoundsCount += 1;
                }
                boolean onGuardListWithSlightlyLarger = pointProfileBounds.contains(mci.getPosition());
                if (onGuardListWithSlightlyLarger) {
                    itemsToCluster.add(mci);
                }
            }
            boolean skipClustering = displayPolicy.accept(inBoundsCount, currentZoom,
                    dataList.size(), animate);
            if (!skipClustering) {
                clusterManager.clearItems();
                clusterManager.addItems(itemsToCluster);
                // Animation is on for up to 4999 items and off from 5000 items.
                clusterManager.setAnimation(itemsToCluster.size() < 5000);
            }

            // finally render the result on the UI layer
            handler.post(() -> {
                if (!skipClustering) {
                    clusterManager.cluster();
                } else {
                    map.moveCamera(CameraUpdateFactory.zoomIn());
                }
            });
        });
    }

    /**
     * Returns the bounds expanded on every side by the given fraction of their height and width.
     *
     * @param percent fraction of the height and width added on each side
     */
    private LatLngBounds expandBounds(LatLngBounds bounds, float percent) {
        // Example: a latitude span of 1.0 with percent 0.2 gives dh = 0.2, so the result spans
        // 1.4. The same applies to longitude with dw.
        double latDiff = (bounds.northeast.latitude - bounds.southwest.latitude);
        double lonDiff = (bounds.northeast.longitude - bounds.southwest.longitude);
        double dh = (latDiff * percent);
        double dw = (lonDiff * percent);
        LatLng neExpanded = new LatLng(bounds.northeast.latitude + dh, bounds.northeast.longitude + dw);
        LatLng swExpanded = new LatLng(bounds.southwest.latitude - dh, bounds.southwest.longitude - dw);
        return new LatLngBounds(swExpanded, neExpanded);
    }


}
