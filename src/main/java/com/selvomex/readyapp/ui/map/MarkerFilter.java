/*
 * Decides whether a map marker is kept, from its distances and whether it has GPS.
 */
package com.selvomex.readyapp.ui.map;

public interface MarkerFilter {
    public boolean accept(int metersFromCenter, float distanceFromPreviousInMeters, int maxMetersFromCenter, boolean entityHasGps);
}
