package com.selvomex.readyapp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selvomex.androidutils.reader.ReaderService;
import com.selvomex.readyapp.ui.FeatureFlags;
import com.selvomex.readyapp.ui.LoginFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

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
     * per process (welcome shown once, a pending first entry, cached licence flags).
     */
    public static void newProcess() throws ReflectiveOperationException {
        setStatic(LoginFragment.class, "welcomeShown", true);
        setStatic(LoginFragment.class, "keypadLocked", false);
        setStatic(LoginFragment.class, "pendingAccessCode", null);
        FeatureFlags.reset();
        setStatic(App.class, "initialized", false);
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
}
