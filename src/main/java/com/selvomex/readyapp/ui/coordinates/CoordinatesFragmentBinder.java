/*
 * Lets code outside CoordinatesFragment supply its location service by setting the package-private
 * field directly.
 */
package com.selvomex.readyapp.ui.coordinates;

import app.location.LocationService;

public final class CoordinatesFragmentBinder {

    public static void setLocationSource(CoordinatesFragment fragment, LocationService locationSource) {
	fragment.locationSource = locationSource;
    }
}
