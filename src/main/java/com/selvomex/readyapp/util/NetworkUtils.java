/*
 * Wraps Android connectivity and Wi-Fi services. It checks whether a network is connected and
 * whether the user should be warned to turn Wi-Fi on before syncing. It opens the Wi-Fi settings
 * screen and derives the device's IPv4 and broadcast addresses. Access point and mobile data state
 * are read by reflection on methods the manager classes do not expose publicly, and a reflection
 * failure yields false. needsWifiEnableWarning combines the sync preference, the Wi-Fi state and
 * the access point state.
 */
package com.selvomex.readyapp.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import app.util.AppLog;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;

public class NetworkUtils {

    /**
     * Get the state of Wifi Access Point.
     *
     * @param wifiManager Wifimanager
     * @return state true = AP enabled, false = AP disabled
     */
    public static boolean isWifiApEnabled(WifiManager wifiManager) {
        // Searches the runtime class's own declared methods for one with this name and calls it
        // with no arguments. A failed call is logged and the search continues; false is returned
        // if no call succeeds.
        for (Method m : wifiManager.getClass().getDeclaredMethods()) {
            if (m.getName().equals("isWifiApEnabled")) {
                try {
                    return (Boolean) m.invoke(wifiManager);
                } catch (Exception ex) {
                    AppLog.logError("NetworkUtils", "Error detecting Wifi Access Point state", ex);
                }
            }
        }

        return false;
    }

    private static boolean isWifiOnOrEnabling(WifiManager wifiManager) {
        int wifiState = wifiManager.getWifiState();
        // Enabling counts as on, so Wi-Fi that is still starting up does not trigger the warning.
        return (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING);
    }

    /**
     * Checks if the WiFi or mobileNetwork data connection is connected
     *
     * @param context Activity context
     * @return true = WiFi or mobileNetwork data connection is connected else false
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Logs the interfaces on every call when logging is enabled, before the result is known.
        NetworkUtils.logNetworkInterfaces();

        // Only Wi-Fi and mobile types are checked; a connection of any other type gives false.
        if (wifi != null && wifi.isConnected()) {
            return true;
        } else if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }

        return false;
    }

    public static boolean needsWifiEnableWarning(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Without a Wi-Fi manager the state cannot be read, so the warning is shown.
        if (wifiManager == null) {
            AppLog.logVerbose("NetworkUtils", "Failed to get wifi manager, showing warning to enable wifi.");
            return true;
        } else {
            // Warn only when the user wants Wi-Fi on during sync, Wi-Fi is neither on nor
            // enabling, and the device is not running a Wi-Fi access point.
            return AppPreferences.isWifiOnSyncEnabled()
                    && !isWifiOnOrEnabling(wifiManager)
                    && !isWifiApEnabled(wifiManager);
        }
    }

    public static void openWifiSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // resolveActivity returns null when no activity handles the settings intent, so the toast
        // replaces a startActivity call that would throw ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, R.string.failed_open_settings, Toast.LENGTH_LONG).show();
            AppLog.logVerbose("NetworkUtils", "Not able to open wifi settings");
        }
    }

    public static boolean isMobileDataEnabled(Context context) {
        boolean mobileDataEnabled = false; // Assume disabled
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // getDeclaredMethod looks only at this exact class, not its superclasses, and
            // setAccessible lets a non-public method be invoked. Any exception leaves the result
            // false.
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception ex) {
            // Some problem accessible private API
            AppLog.logInfo("NetworkUtils", "Exception during check for mobile data state: " + ex.toString());
        }

        return mobileDataEnabled;
    }

    public static InetAddress getBroadcastAddress(Context context) throws UnknownHostException {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        // Without DHCP info no address can be derived, so null is returned.
        if (dhcp == null) return null;

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    public static void logNetworkInterfaces() {
        // Skips enumerating interfaces entirely when logging is off.
        if (!AppLog.isEnabled()) {
            return;
        }
        AppLog.logInfo("NetworkUtils", "EnableWifiWhenSyncing: " + AppPreferences.isWifiOnSyncEnabled());
        AppLog.logInfo("NetworkUtils", "Network interfaces: ");
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = addresses.nextElement();
                    // Loopback addresses are left out of the log.
                    if (!inetAddress.isLoopbackAddress()) {
                        AppLog.logInfo("NetworkUtils", "interface: " + networkInterface.getName() + " ip: " + inetAddress.getHostAddress().toString());
                    }
                }
            }
        } catch (SocketException exception) {
            AppLog.logErrorWithThrowable("NetworkUtils", "Unable to obtain IP: " + exception, exception);
        }
        AppLog.logInfo("NetworkUtils", "Finished enumerating network interfaces");
    }

    public static String getIpAddressString() {
        WifiManager wm = (WifiManager) App.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wm.getConnectionInfo().getIpAddress();

        // An address of 0 means the connection has no IPv4 address and is reported as null.
        // Otherwise, for example, 0x1401A8C0 formats as 192.168.1.20.
        if (ipAddress == 0) {
            return null;
        }

        // The address is stored with its first octet in the lowest byte
        return String.format(Locale.getDefault(), "%d.%d.%d.%d",
                (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
    }
}
