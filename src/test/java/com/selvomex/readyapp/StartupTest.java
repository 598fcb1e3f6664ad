package com.selvomex.readyapp;

import android.content.Intent;

import com.selvomex.readyapp.ui.StartupActivity;
import com.selvomex.readyapp.ui.StartupWizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.selvomex.readyapp.StartSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start through the launcher: a new access code leads to the wizard, backing out of
 * the wizard without a server logs out, and the launcher then refuses a wrong code.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void newCodeReachesWizardAndAfterLogoutWrongCodeIsRefused() throws Exception {
        newProcess();
        bindReaderService();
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
}
