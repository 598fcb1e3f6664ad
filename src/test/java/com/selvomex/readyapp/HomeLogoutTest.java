/*
 * Drives one standalone start through the real activities under Robolectric. The launcher takes a
 * new code twice and opens the wizard; skipping the QR scan and completing the wizard opens home,
 * and home's Exit returns to the launcher. A second launcher then takes the code once and goes
 * straight home. Pausing that home arms an alarm, and once the session's last activity is pushed
 * past the timeout, firing it logs out, so resuming home starts the launcher. Each activity is
 * built from the intent the previous one started, and newProcess resets shared static state first,
 * so the steps only work in this order.
 */
package com.selvomex.readyapp;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.ui.HomeActivity;
import com.selvomex.readyapp.ui.StartupActivity;
import com.selvomex.readyapp.ui.StartupWizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

import static com.selvomex.readyapp.StartSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Standalone start: the wizard's skip leaves every licence off, home shows only the
 * unlicensed features, its Exit returns to the code pad, and the inactivity alarm logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLogoutTest {

    @Test
    public void skipLeadsHomeWithoutLicencesAndExitAndAlarmReturnToLauncher() throws Exception {
        // The reader service binding is set up before the launcher is built, so the launcher's
        // bindService gets a real binder instead of null.
        newProcess();
        bindReaderService();
        StartupActivity launcher = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The first entry sets a new code and the second confirms it. Only then does the login run
        // on an AsyncTask, which is why awaitStartedActivity polls for the started wizard.
        enterCode(launcher, "4711");
        enterCode(launcher, "4711");
        StartupWizardActivity wizard = Robolectric.buildActivity(StartupWizardActivity.class, awaitStartedActivity(launcher)).setup().get();

        // The complete button is expected to be visible only after the skip. Completing without a
        // server is what leaves every licence flag off.
        wizard.findViewById(R.id.text_skip_scan_qr).performClick();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.btn_complete_wizard).getVisibility());
        wizard.findViewById(R.id.btn_complete_wizard).performClick();
        Intent toHome = shadowOf(wizard).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
        // Runs the main-looper tasks posted during setup, so the menu buttons have their final
        // text and visibility before they are read.
        idle(0);
        // Licences all "false": no reading, no logger, no exchange; send/receive and repeater installation only.
        assertEquals(home.getString(R.string.sync), ((Button) home.findViewById(R.id.mainmenu_button1)).getText().toString());
        assertEquals(home.getString(R.string.title_installation_tool), ((Button) home.findViewById(R.id.mainmenu_button2)).getText().toString());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.mainmenu_button3).getVisibility());

        // Exit comes from the options menu, and its started intent is used to build the next
        // launcher.
        shadowOf(home).clickMenuItem(R.id.menu_exit);
        Intent exit = shadowOf(home).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), exit.getComponent().getClassName());

        // The code again: server host and licence keys are now present, so the gate opens home.
        StartupActivity again = Robolectric.buildActivity(StartupActivity.class, exit).setup().get();
        // Shows the plain enter prompt, not the confirm prompt, because the code already exists; a
        // single entry then logs in.
        assertEquals(again.getString(R.string.login_enter_access_code), status(again));
        enterCode(again, "4711");
        Intent home2Intent = awaitStartedActivity(again);
        assertEquals(HomeActivity.class.getName(), home2Intent.getComponent().getClassName());
        ActivityController<HomeActivity> home2 = Robolectric.buildActivity(HomeActivity.class, home2Intent).setup();
        idle(0);

        // Hidden longer than the session timeout: the alarm set on pause logs the user out.
        home2.pause();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("logout alarm armed on pause", alarm);
        // Rather than waiting in real time, reflection reaches the LoginManager held in
        // BaseActivity's securityManager and sets its lastActivityTime one second beyond
        // sessionTimeoutMs. When the alarm's PendingIntent is sent, the receiver then sees the
        // session as expired.
        Field lastActivity = LoginManager.class.getDeclaredField("lastActivityTime");
        lastActivity.setAccessible(true);
        Field manager = com.selvomex.readyapp.ui.BaseActivity.class.getDeclaredField("securityManager");
        manager.setAccessible(true);
        lastActivity.setLong(manager.get(home2.get()), System.currentTimeMillis() - AppConfig.sessionTimeoutMs - 1000);
        alarm.operation.send();
        idle(0);
        assertNull("receiver ran, logged out and did not re-arm", alarms.getNextScheduledAlarm());

        // After the logout, resuming home does not show home but starts the launcher.
        home2.resume();
        Intent back = shadowOf(home2.get()).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), back.getComponent().getClassName());
    }
}
