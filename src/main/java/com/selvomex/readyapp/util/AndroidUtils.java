/*
 * Static Android helpers used across the app: asset lookup, device and version info, network
 * state, progress dialogs, file writing with media scanning, intents that open files, web pages or
 * the store, and screen and color handling. Two pieces of state are shared. The first is the
 * cached asset-name list filled by hasAsset, which hasTestData reads through. The second is one
 * CPU wake lock held in a static field, so acquireWakeLock and releaseWakeLock are meant to be
 * called as a pair. getFileUri feeds openFile, and the two file writers call scanMediaFile after
 * writing.
 */
package com.selvomex.readyapp.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.ui.WebviewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static app.util.AppLog.logDebug;
import static app.util.AppLog.logError;
import static app.util.AppLog.logInfo;
import static app.util.AppLog.logTrace;
import static app.util.AppLog.logVerbose;

public final class AndroidUtils {

    /**
     * The single wake lock shared by acquireWakeLock and releaseWakeLock; a new lock is created
     * only when this one is null or not held.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * Names at the root of the assets folder, loaded lazily on the first hasAsset call and reused
     * afterwards; package-private.
     */
    static List<String> assetNames;
    public static boolean hasAsset(Context context, String assetName) {
        // The root ("") is listed once, so the context argument matters only on the first call,
        // and later calls are a plain list lookup.
        if (assetNames == null) {
            AssetManager assetMgr = context.getAssets();
            try {
                assetNames = Arrays.asList(assetMgr.list(""));
            } catch (IOException ignore) {
            }
        }

        return assetNames.contains(assetName);
    }

    /**
     * Clears the sHasPermanentMenuKey flag of ViewConfiguration via reflection.
     * @param context
     */
    public static void disablePermanentMenuKey(Context context) {
        // Any failure, such as the field not existing on this platform build or access being
        // refused, is swallowed and leaves the configuration untouched.
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                // For a static field, reflection ignores the instance argument, so this flips the
                // process-wide flag rather than anything specific to config.
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex) {
        }
    }

    public static String getDeviceInfo(Context context){
        // Produces text such as "Manufacturer: M, Model: X, Android R". The app version is
        // appended only when the package lookup succeeds, and if it fails the device part is still
        // returned.
        String deviceInfo = String.format("Manufacturer: %s, Model: %s, Android %s",
                android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            deviceInfo += String.format(", READy App %s", versionName);
        } catch (PackageManager.NameNotFoundException nnfe) {
        }
        return deviceInfo;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which is reported as
        // not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    @SuppressWarnings("deprecation")
    private static int getColorLegacy(Context context, int color) {
        // Pre-API-23 path chosen by getColor2; it resolves the color without a theme.
        return context.getResources().getColor(color);
    }

    public static boolean hasTestData(Context context){
        try{
            // When isReleaseBuild is false this returns false without touching assets. Otherwise
            // it is true if either named asset exists, and any exception also yields false.
            if(!AppConfig.isReleaseBuild)
                return false;
            return hasAsset(context, "test_10000meters") ||
                    hasAsset(context, "RawLogData_flowIQ3100_68500643");
        }catch (Exception ignored){

        }

        return false;
    }

    public static boolean openGooglePlay(Context context, String packageName){
        boolean result = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id="+packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Checking for a matching activity first means that when none exists the method
            // returns false without calling startActivity. The result is true only after a launch.
            if(activities != null && activities.size() > 0){
                context.startActivity(intent);
                result = true;

                logInfo("AndroidUtils", "Launched Google Play for package: "+packageName);
            }
        } catch (Exception e) {
           logError("AndroidUtils", "Error starting Google Play activity for package: "+packageName, e);
        }

        return  result;
    }

    public static ProgressDialog showProgressDialog(Context context, int titleId, int msgId) {
        // The dialog is indeterminate and cannot be cancelled, and it is shown right away. The
        // caller must keep the returned instance and close it, for example with dismissDialog.
        ProgressDialog progress = new ProgressDialog(context);
        progress.setTitle(titleId);
        progress.setMessage(context.getString(msgId));
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        progress.show();

        return progress;
    }

    public static void dismissDialog(ProgressDialog dialog) {
        try {
            // Null-safe, and it dismisses only a dialog that is showing. Exceptions thrown while
            // dismissing, for example after the owning window is gone, are logged and not
            // rethrown.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

        }catch(Exception e){
            logError("AndroidUtils", "Error cleaning up dialog", e);
        }
    }

    public static Uri getFileUri(Context context, File file){
        Uri uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                ? Uri.fromFile(file)
                : FileProvider.getUriForFile(context.getApplicationContext(),
                "com.selvomex.readyapp.provider", file);
        return uri;
    }

    public static void hideKeyboard(Context context, View view){
        // Uses the view's window token to close the soft keyboard for the window that view belongs
        // to.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @TargetApi(23)
    private static int getColorModern(Context context, int color) {
        // Theme-aware getColor overload, available from API 23 and selected by getColor2.
        return context.getResources().getColor(color, context.getTheme());
    }

    public static void clearKeepScreenOn(Window window) {
        // A null window is only logged; no exception is thrown.
        if (window == null) {
            logDebug("AndroidUtils", "Failed to remove flag KEEP_SCREEN_ON. Window is null, not visible. Flag was removed from window by system.");
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            logInfo("AndroidUtils", "Cleared flag KEEP_SCREEN_ON");
        }
    }

    public static void openWebview(Activity activity, String title, String assetName, String section){
        // The title, asset name and section travel as string extras under the keys "title",
        // "asset_name" and "section".
        Intent i = new Intent(activity, WebviewActivity.class);
        i.putExtra("title", title);
        i.putExtra("asset_name", assetName);
        i.putExtra("section", section);
        activity.startActivity(i);
    }

    public static void scanMediaFile(File file){
        // Asks the media scanner, by broadcast, to index the file. The application context comes
        // from the App singleton, so callers need no context.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        scanIntent.setData(contentUri);
        Context context = App.getInstance().getApplicationContext();
        context.sendBroadcast(scanIntent);
    }

    /**
     * Creates the folder if needed and writes the text as UTF-8. An IOException is only logged at
     * verbose level, so callers cannot tell whether the write succeeded.
     */
    public static void writeTextFile(String folderPath, String fileName, String textBody) {
        OutputStreamWriter writer = null;
        File file = null;
        try {
            (new File(folderPath)).mkdirs();
            file = new File(folderPath, fileName);
            // Create a file output stream
            FileOutputStream outputStream = new FileOutputStream(file);
            // Create a new Writer out of the out put stream
            writer = new OutputStreamWriter(outputStream, "UTF-8");
            // Write the body of the file
            writer.write(textBody);
        } catch (IOException ex) {
            logVerbose("Exception", "File write failed: " + ex.toString());
        }finally {
            if(writer != null) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
            // The finally block scans whenever a File object was built, even if the write itself
            // failed.
            if(file != null) {
                scanMediaFile(file);
            }
        }
    }

    /**
     * Same flow as writeTextFile for raw bytes. The returned File is non-null once the path has
     * been built, so a non-null result does not prove the write succeeded; only a failure before
     * the File exists gives null.
     */
    public static File writeBytesFile(String folderPath, String fileName, byte[] data) {
        FileOutputStream outputStream = null;
        File file = null;
        try {
            (new File(folderPath)).mkdirs();
            file = new File(folderPath, fileName);
            // Create a file output stream
            outputStream = new FileOutputStream(file);
            // Write the body of the file
            outputStream.write(data);
        } catch (IOException ex) {
            logVerbose("Exception", "File write failed: " + ex.toString());
        }finally {
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignore) {
                }
            }
            if(file != null) {
                scanMediaFile(file);
            }
        }

        return file;
    }

    public static void scanFile(Context context, File file) {
        // Scans through MediaScannerConnection instead of a broadcast, passing no MIME types. The
        // callback only logs the scanned path and the content URI it received.
        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        logDebug("AndroidUtils",
                                "file " + path + " was scanned successfully: " + uri);
                    }
                });
    }

    public static void openFile(Context context, File file,  String type) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(getFileUri(context, file), type);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the type, the user gets a toast about a missing PDF reader,
            // whatever type was passed. A failure of the toast itself is only logged.
            logTrace("AndroidUtils", "Could not open pdf file, no app installed to view pdf-files. "+e.getMessage());
            //Notify user there was no pdf app installed
            try {
                Toast.makeText(context, R.string.no_pdf_reader_installed, Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                logVerbose("AndroidUtils", "Failed to notify user about missing pdf reader");
            }
        }
    }

    public static String getAndroidId(ContentResolver resolver) {
        // Reads ANDROID_ID from Settings.Secure through the given resolver.
        return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
    }

    public static int getColor2(Context context, int color) {
        // Picks the theme-aware lookup on API 23 and later and the legacy one below it.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? getColorModern(context, color)
                : getColorLegacy(context, color);
    }

    public static void setKeepScreenOn(Window window) {
        // Counterpart of clearKeepScreenOn: a null window is logged and left alone.
        if(window == null) {
            logTrace("AndroidUtils", "Failed to add flag KEEP_SCREEN_ON. Window is null, not visible.");
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            logInfo("AndroidUtils", "Added flag KEEP_SCREEN_ON");
        }
    }

    public static void acquireWakeLock(PowerManager pm) {
        // A null PowerManager is rejected with IllegalArgumentException before the shared lock is
        // read.
        if (pm == null)
            throw new IllegalArgumentException("Missing PowerManager");

        // If the current lock is still held, only its state is logged, so repeated calls do not
        // stack acquisitions. Otherwise a new PARTIAL_WAKE_LOCK, which keeps the CPU running while
        // the screen may turn off, is created and acquired without a timeout.
        if (wakeLock != null && wakeLock.isHeld()) {
            logInfo("AndroidUtils", "CPU WakeLock isHeld: "+wakeLock.isHeld());
        } else {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AppConfig.orderCpuWakeLockTag);
            wakeLock.acquire();

            logInfo("AndroidUtils", "CPU WakeLock acquired");
        }
    }

    public static void releaseWakeLock() {
        // A held lock is released but kept in the field; a lock that is not held is cleared to
        // null. Either way the release message is logged. A later acquireWakeLock sees isHeld
        // false and creates a fresh lock.
        if(wakeLock != null) {
            if (wakeLock.isHeld())
                wakeLock.release();
            else
                wakeLock = null;

            logInfo("AndroidUtils", "CPU WakeLock released");
        }
    }
}
