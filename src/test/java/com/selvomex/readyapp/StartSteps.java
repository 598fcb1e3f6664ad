package com.selvomex.readyapp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import com.selvomex.androidutils.reader.ReaderService;
import com.selvomex.readyapp.ui.FeatureFlags;
import com.selvomex.readyapp.ui.LoginFragment;
import com.selvomex.readyapp.ui.QRscanActivity;
import com.selvomex.readyapp.ui.synchronization.TransferDataFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test steps through the launcher's code pad, for tests that start the app as its user does. */
public final class StartSteps {

    private static final int[] KEYS = {R.id.keypad_0, R.id.keypad_1, R.id.keypad_2, R.id.keypad_3, R.id.keypad_4,
            R.id.keypad_5, R.id.keypad_6, R.id.keypad_7, R.id.keypad_8, R.id.keypad_9};

    private StartSteps() {
    }

    /** Robolectric hands bindService a null binder unless told which service answers: let ReaderService answer. */
    public static void bindReaderService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ReaderService.class);
        ReaderService service = Robolectric.buildService(ReaderService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ReaderService.class), service.onBind(intent));
    }

    /**
     * Robolectric runs the tests of a class loader in one process: put back what the launcher keeps
     * per process (welcome shown once, a pending first entry, cached licence flags, the transfer screen's last sync).
     */
    public static void newProcess() throws ReflectiveOperationException {
        setStatic(LoginFragment.class, "welcomeShown", true);
        setStatic(LoginFragment.class, "keypadLocked", false);
        setStatic(LoginFragment.class, "pendingAccessCode", null);
        FeatureFlags.reset();
        setStatic(App.class, "initialized", false);
        freshTransferScreen();
    }

    /** The transfer screen keeps its last sync per process: put back a fresh one. */
    public static void freshTransferScreen() throws ReflectiveOperationException {
        setStatic(TransferDataFragment.class, "completed", false);
        setStatic(TransferDataFragment.class, "currentSync", null);
        setStatic(TransferDataFragment.class, "errorMessage", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void enterCode(Activity activity, String code) {
        for (char c : code.toCharArray()) {
            activity.findViewById(KEYS[c - '0']).performClick();
            idle(600);
        }
    }

    public static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txt_login_status)).getText().toString();
    }

    /** The login runs in an AsyncTask; its result comes back on the main looper. */
    public static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            idle(0);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        throw new AssertionError("login did not leave the launcher; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            idle(10);
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Scans the QR text on the server settings' scan screen and confirms the device name; waits until the
     * screen finishes or shows a dialog other than the name and progress dialogs (a refusal).
     */
    public static QRscanActivity scanQrCode(String qrText, String deviceName) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRscanActivity.class).putExtra("requestCode", 1);
        QRscanActivity scan = Robolectric.buildActivity(QRscanActivity.class, intent).create().get();
        scan.onBarcodeResult(new BarcodeResult(new Result(qrText, null, null, BarcodeFormat.QR_CODE), null));
        idle(10);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.device_name)).setText(deviceName);
        nameDialog.findViewById(R.id.dialog_ok).performClick();
        await(() -> scan.isFinishing() || ShadowDialog.getLatestDialog() != nameDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return scan;
    }

    /** The phone (with a fixed Android id) registered as "Field phone 3" with the server whose QR text is scanned. */
    public static void registerPhone(String qrText) throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        if (!scanQrCode(qrText, "Field phone 3").isFinishing()) throw new AssertionError("phone not registered");
    }
}
