/*
 * Tracks the device position through Android's LocationManager and passes GPS fixes to registered
 * LocationCallback objects. One inner GpsListener is registered when a callback is added while
 * none is active. It is removed when the last callback goes or stop runs. lastLocation is shared
 * state: getBestLocation and the listener write it, and describe reads it. The listener also
 * borrows its bearing and accuracy when a new fix lacks them.
 */
package app.location;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import app.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class GpsLocationManager implements LocationService {

    public GpsLocationManager(Context context){
        this.context = context;
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean hasLocationPermission(){
        // Only the coarse-location permission is checked, and every guarded provider call in this
        // class relies on this answer.
        return (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasGpsFeature(){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    @Override
    public void stop(){
        // Callbacks are dropped first so no further fix is delivered; nulling the listener
        // afterwards lets the next addCallback register a fresh one.
        callbacks.clear();
        if ( locationManager != null) {
            if ( listener != null && hasLocationPermission() ){
                locationManager.removeUpdates(listener);
            }
        }
        listener = null;
    }

    @Override
    public String describe(){
        if ( lastLocation == null ){
            return "Unknown";
        }
        return  Location.convert(lastLocation.getLatitude(), Location.FORMAT_DEGREES) + " " + Location.convert(lastLocation.getLongitude(), Location.FORMAT_DEGREES);
    }

    @Override
    public boolean isGpsEnabled(){
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    /**
     * LocationManager.isLocationEnabled exists only from Android P on, as the annotation marks, so
     * callers must check the SDK level first.
     */
    @TargetApi(Build.VERSION_CODES.P)
    @Override
    public boolean isLocationEnabled(){
        return locationManager.isLocationEnabled();
    }
    @Override
    public Location getBestLocation(){

        // Either lookup yields null when its provider is disabled, the permission is missing or
        // the provider cannot be accessed.
        Location gpsLoc = getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location netLoc = getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if ( gpsLoc == null ){
            AppLog.logInfo("GpsLocationManager", "No GPS Location available.");
            lastLocation = netLoc;
            return netLoc;
        }

        if ( netLoc == null ){
            AppLog.logInfo("GpsLocationManager", "No Network Location available");
            lastLocation = gpsLoc;
            return gpsLoc;
        }

        // A fix is current if its timestamp lies within the last two minutes. Example: a GPS fix
        // from 30 s ago and a network fix from 5 s ago are both current, so GPS is returned
        // although network is newer.
        long moment = System.currentTimeMillis() - 2 * 60 * 1000; // 2 Minuten
        boolean gpsOld = (gpsLoc.getTime() < moment);
        boolean netOld = (netLoc.getTime() < moment);

        if ( gpsOld == false ){
            AppLog.logInfo("GpsLocationManager", "Returning current GPS Location");
            lastLocation = gpsLoc;
            return gpsLoc;
        }

        if ( netOld == false ){
            AppLog.logInfo("GpsLocationManager", "GPS is old, Network is current, returning network");
            lastLocation = netLoc;
            return netLoc;
        }

        // When both are older than two minutes the more recent timestamp wins, and a tie goes to
        // network.
        if (gpsLoc.getTime() > netLoc.getTime() ){
            AppLog.logInfo("GpsLocationManager", "Both are old, returning gps(newer)");
            lastLocation = gpsLoc;
            return gpsLoc;
        } else{
            AppLog.logInfo("GpsLocationManager", "Both are old, returning network(newer)");
            lastLocation = netLoc;
            return netLoc;
        }
    }

    public Location getLastKnownLocation(String provider){

        Location loc;
        if ( locationManager.isProviderEnabled(provider) == false ){
            return null;
        }

        try {
            if (locationManager.isProviderEnabled(provider) && hasLocationPermission()) {
                loc = locationManager.getLastKnownLocation(provider);
            } else{
                loc = null;
            }
        } catch (IllegalArgumentException ex){
            AppLog.logInfo("GpsLocationManager", "Cannot acces Provider " + provider);
            loc = null;
        }
        return loc;
    }
    @Override
    public void release(){

    }

    @Override
    public void removeCallback(LocationCallback callback) {
        if ( callbacks.contains(callback) ){
            callbacks.remove(callback);
        }

        if ( locationManager == null ){
            return;
        }

        // Updates stop only once the last callback has gone, so a single remaining subscriber
        // keeps the GPS listener alive.
        if ( listener != null && callbacks.size() <= 0 && hasLocationPermission()) {
            locationManager.removeUpdates(listener);
            listener = null;
        }
    }

    @Override
    public void addCallback(LocationCallback callback){
        // The listener is created once and shared by all callbacks. Without GPS hardware or
        // permission none is registered, yet the callback is still stored and simply gets no
        // updates.
        if ( listener == null ){
            if ( hasGpsFeature() && hasLocationPermission() ) {
                listener = new GpsListener();
                try {
                    // Asks for GPS fixes at most every 5000 ms and only after a move of at least
                    // 10 metres.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, listener);
                } catch (IllegalArgumentException ex ){
                    AppLog.logError("GpsLocationManager", "Failed to request location updates", ex );
                }
            }
        }

        if ( callbacks.contains(callback) == false ){
            callbacks.add(callback);
        }
    }

    private class GpsListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {

            float hdg = 0.0f;
            float acc = 0.0f;

            // The previous fix is read before lastLocation is replaced below, so its bearing and
            // accuracy can stand in for values missing from the new one.
            if ( lastLocation != null ){
                hdg = lastLocation.getBearing();
                acc = lastLocation.getAccuracy();
            }

            // A bearing of exactly 0.0 is treated as absent and keeps the previous heading.
            if ( loc.getBearing() != 0.0f ){
                hdg = loc.getBearing();
            }

            if ( loc.hasAccuracy() ){
                acc = loc.getAccuracy();
            }

            lastLocation = loc;
            double lat = lastLocation.getLatitude();
            double lng = lastLocation.getLongitude();

            for( LocationCallback callback : callbacks ){
                callback.onLocationUpdate(hdg, lat, lng, acc);
            }
        }

        @Override
        public void onProviderDisabled(String data) {

        }

        @Override
        public void onProviderEnabled(String data) {

        }

        @Override
        public void onStatusChanged(String data, final int status, final Bundle extras) {

        }
    }

    private LocationManager locationManager;
    private Location lastLocation;
    private GpsListener listener;
    private final Context context;
    private List<LocationCallback> callbacks = new ArrayList<>();
}
