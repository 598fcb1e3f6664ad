/*
 * Accepts a marker only when it has GPS, the maximum is nonzero, it is not at the maximum
 * distance, it lies nearer than the centre threshold and it is farther than the street minimum
 * from the previous marker.
 */
package com.selvomex.readyapp.ui.map;

public class ThresholdMarkerFilter implements MarkerFilter {
    private final int distanceToCenter;

    private final int minStreetDistance;

    public ThresholdMarkerFilter(int distanceToCenter, int minStreetDistance) {
        this.distanceToCenter = distanceToCenter;
        this.minStreetDistance = minStreetDistance;
    }

    @Override
    public boolean accept(int metersFromCenter, float distanceFromPreviousInMeters, int maxMetersFromCenter, boolean entityHasGps) {
        if (!entityHasGps || (maxMetersFromCenter == 0)) {
            return false;
        }
        if (metersFromCenter == maxMetersFromCenter) {
            return false;
        }
        // For example, with thresholds of 100 and 20, a marker at 50 m that is 30 m from the
        // previous one is accepted.
        boolean tooClose = metersFromCenter < distanceToCenter;
        boolean isAtLastPosition = distanceFromPreviousInMeters > minStreetDistance;
        return tooClose && isAtLastPosition;
    }
}
