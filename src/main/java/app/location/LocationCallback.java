/*
 * Receives each fix as heading, latitude, longitude and accuracy from a location service.
 */
package app.location;

public interface LocationCallback {

    void onLocationUpdate(final float azimuth,
                          final double latitude,
                          final double longitude,
                          final float accuracy);
}
