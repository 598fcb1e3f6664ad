/*
 * Requests single Android runtime permissions from an Activity or Fragment and checks the results.
 * Each request method returns true at once if the permission is already granted. Otherwise it
 * starts the system request and returns false. The answer arrives later in the caller's
 * onRequestPermissionsResult, whose arguments go to onLocationResult, onCameraResult or isGranted.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionHelper {

    /**
     * These are the fixed request codes used by the overloads without a requestCode, and matched
     * by onLocationResult and onCameraResult.
     */
    private static final int RC_LOCATION_ACCESS = 35;
    private static final int RC_CAMERA_ACCESS = 36;

    public static boolean requestLocationPermission(final Activity activity){

       return requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, RC_LOCATION_ACCESS);
    }

    public static boolean requestLocationPermission(final Fragment fragment, final int requestCode){

        return requestPermissionFragment(fragment, Manifest.permission.ACCESS_FINE_LOCATION, requestCode);
    }

    /**
     * Matches only RC_LOCATION_ACCESS, so a request made with a custom requestCode must be checked
     * with isGranted and that code.
     */
    public static boolean onLocationResult(int requestCode, int[] grantResults){

        return isGranted(requestCode, grantResults, RC_LOCATION_ACCESS);
    }

    public static boolean requestCameraPermission(final Fragment fragment){

        return requestPermissionFragment(fragment, Manifest.permission.CAMERA, RC_CAMERA_ACCESS);
    }

    public static boolean requestCameraPermission(final Fragment fragment, final int requestCode){

        return requestPermissionFragment(fragment, Manifest.permission.CAMERA, requestCode);
    }

    public static boolean onCameraResult(int requestCode, int[] grantResults){

        return isGranted(requestCode, grantResults, RC_CAMERA_ACCESS);
    }

    public static boolean requestStoragePermission(final Fragment fragment, final int requestCode){

        return requestPermissionFragment(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
    }

    private static boolean requestPermission(final Activity activity, final String permission, final int permissionId) {

        final int hasPermission = ContextCompat.checkSelfPermission(activity, permission);
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            final String[] perms = new String[]{ permission };
            ActivityCompat.requestPermissions(activity, perms, permissionId);
            return false;
        }
    }

    public static boolean requestPermissionFragment(final Fragment fragment, final String permission, final int permissionId ) {

        // requireContext throws IllegalStateException when the fragment is not attached to a
        // context.
        final int hasPermission = ContextCompat.checkSelfPermission(fragment.requireContext(), permission);
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            final String[] perms = new String[]{ permission };
            fragment.requestPermissions(perms, permissionId);
            return false;
        }
    }

    public static boolean isGranted(int requestCode, int[] grantResults, int permissionId){

        // Only the first result is checked, since each request here asks for one permission; an
        // empty array, as from an interrupted request, counts as denied.
        return (requestCode == permissionId && grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
}
