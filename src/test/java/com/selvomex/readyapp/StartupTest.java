package com.selvomex.readyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selvomex.readyapp.ui.StartupActivity;
import com.selvomex.readyapp.ui.StartupWizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start through the launcher (issue 8): a new access code leads to the wizard, backing out of
 * the wizard without a server logs out, and the launcher then refuses a wrong code.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private static final int[] KEYS = {R.id.keypad_0, R.id.keypad_1, R.id.keypad_2, R.id.keypad_3, R.id.keypad_4,
            R.id.keypad_5, R.id.keypad_6, R.id.keypad_7, R.id.keypad_8, R.id.keypad_9};

    @Test
    public void newCodeReachesWizardAndAfterLogoutWrongCodeIsRefused() throws Exception {
        StartupActivity launcher = Robolectric.buildActivity(StartupActivity.class).setup().get();
        idle(0);
        assertNotNull("welcome dialog on first run", launcher.getSupportFragmentManager().findFragmentByTag("welcomeDialog"));

        enterCode(launcher, "2580");
        assertEquals(launcher.getString(R.string.login_confirm_access_code), status(launcher));
        enterCode(launcher, "2580");

        Intent next = awaitStartedActivity(launcher);
        assertEquals(StartupWizardActivity.class.getName(), next.getComponent().getClassName());
        StartupWizardActivity wizard = Robolectric.buildActivity(StartupWizardActivity.class, next).setup().get();

        // No server yet: back from the wizard logs out and returns to the launcher.
        wizard.onBackPressed();
        Intent back = shadowOf(wizard).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), back.getComponent().getClassName());

        StartupActivity again = Robolectric.buildActivity(StartupActivity.class, back).setup().get();
        idle(0);
        assertEquals(again.getString(R.string.login_enter_access_code), status(again));
        enterCode(again, "1111");
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(again.getString(R.string.login_wrong_access_code, "4"), status(again));
    }

    private static void enterCode(Activity activity, String code) {
        for (char c : code.toCharArray()) {
            activity.findViewById(KEYS[c - '0']).performClick();
            idle(600);
        }
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txt_login_status)).getText().toString();
    }

    /** The login runs in an AsyncTask; its result comes back on the main looper. */
    private static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            idle(0);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        throw new AssertionError("login did not leave the launcher; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
