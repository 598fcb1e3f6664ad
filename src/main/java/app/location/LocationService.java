/*
 * Contract for a location source: callbacks subscribe through addCallback and removeCallback, stop
 * ends updates, and getBestLocation and describe report the latest known position.
 */
package app.location;

import android.annotation.TargetApi;
import android.location.Location;
import android.os.Build;

public interface LocationService {

    void stop();

    void release();

    String describe();

    boolean isGpsEnabled();

    @TargetApi(Build.VERSION_CODES.P)
    boolean isLocationEnabled();

    Location getBestLocation();

    void addCallback(LocationCallback callback);

    void removeCallback(LocationCallback callback);
}
