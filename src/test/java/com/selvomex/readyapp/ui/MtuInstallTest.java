/*
 * Tests the MTU wizard in AmiInstallMTUActivity: reading, changing, naming, saving and writing a
 * configuration; a full install that maps the MTU to a meter; and removal. start() builds each
 * test's world: a session with one meter, a Gateway row holding the MTU's key, and a StandInMeter
 * heard through a RadioConverterStandIn connected on a DeviceBench. It then opens the wizard with
 * one of three intents. The test moves the wizard by sending READING telegrams through the
 * converter and by clicking views found by child index. Work the app queues for the job scheduler
 * is captured by the QueuedJobs shadow and only runs when runQueuedJobs is called. The results are
 * checked in the MTU's registers and in database rows.
 */
package com.selvomex.readyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.c2.ConnectionListener;
import com.selvomex.readyapp.c2.ConnectionManager;
import com.selvomex.readyapp.cache.CacheProvider;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Change;
import com.selvomex.readyapp.db.model.Gateway;
import com.selvomex.readyapp.db.model.MTUConfiguration;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.MtuMeterMap;
import com.selvomex.readyapp.installation.mtu.MTUJobIntentService;
import com.selvomex.readyapp.ui.installation.ConfirmConfigurationFragment;
import com.selvomex.readyapp.ui.installation.mtu.AmiInstallMTUActivity;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.AdvancedSettingsActivity;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.MtuSetupFinishedFragment;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.NameInputActivity;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.SelectMtuListFragment;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.SetupEncodedOutputFragment;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.SetupEncodedOutputIdFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;
import meter.base.ByteStringDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import standin.device.RadioConverterStandIn;
import standin.device.RadioMeterStandIn;
import standin.device.StandInMeter;

/**
 * An MTU heard through the converter, installed on a meter, removed, or its configuration
 * read, changed, named, saved and written to it over the two-way session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MtuInstallTest.QueuedJobs.class)
public class MtuInstallTest {

    /**
     * The same hex string is both the Gateway row's encryption key and the key bytes of the radio,
     * so the app and the radio use one key.
     */
    private static final String KEY = "0123456789ABCDEF1032547698BADCFE";
    /**
     * The payload the radio sends each time the converter hears the MTU.
     */
    private static final byte[] READING = ByteStringDecoder.hexToBytes("780C13270400004C131903000002FD170000");

    /**
     * All five fields are set afresh by start() in each test.
     */
    private PersistenceManager db;
    private StandInMeter mtu;
    private RadioMeterStandIn radio;
    private RadioConverterStandIn converter;
    private DeviceBench bench;

    @Test
    public void mtuConfigurationIsReadChangedSavedAndWritten() throws Exception {
        // The three-wire id "12345678" equals the meter's serial, so no new encoded output
        // relation has to be confirmed.
        AmiInstallMTUActivity wizard = start(AmiInstallMTUActivity.createConfigurationIntent(RuntimeEnvironment.getApplication()), "12345678").get();
        // Picks the MTU and waits until its configuration has been read.
        pickMtu(wizard, true);
        // the MTU picked stands in the information block that its pick shows
        View picked = ((ViewGroup) ((ViewGroup) wizard.findViewById(R.id.container).getParent()).getChildAt(1)).getChildAt(2);
        // The block must be laid out and must show the MTU's serial.
        assertTrue(picked.isShown() && picked.getHeight() > 0 && MeterScreensTest.texts(picked).contains("23456789"));

        // The unit the MTU holds is shown; the user picks m3 instead, then names the changed configuration.
        Fragment setup = current(wizard);
        // Child 1 of the setup screen is the file menu button.
        assertTrue("the file menu button has its image", ((ImageButton) field(setup, 1)).getDrawable() != null);
        // Child 3 is the unit spinner.
        Spinner units = (Spinner) field(setup, 3);
        // The selected unit matches the litre unit of the MTU's Volume1 register.
        assertEquals("l", units.getSelectedItem().toString());
        units.setSelection(4); // USgal, ImpGal, l, ft3, m3
        // Lets the screen apply the new unit before OK is tapped.
        StartSteps.idle(0);
        nameConfiguration(wizard, "Route 7 m3");
        // Only the first saved configuration row is read; it must carry both the name and the
        // chosen unit.
        MTUConfiguration saved = (MTUConfiguration) db.getTypedDao(MTUConfiguration.class).queryForAll().get(0);
        assertEquals("Route 7 m3", saved.friendlyName);
        assertEquals("m3", saved.unit);
        // the options menu opens the advanced settings of the configuration shown
        shadowOf(wizard).getOptionsMenu().performIdentifierAction(R.id.advanced_settings, 0);
        // The advanced settings screen is started for a result; only its layout is checked.
        Intent toAdvanced = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(AdvancedSettingsActivity.class.getName(), toAdvanced.getComponent().getClassName());
        AdvancedSettingsActivity advanced = Robolectric.buildActivity(AdvancedSettingsActivity.class, toAdvanced).setup().get();
        StartSteps.idle(0);
        ViewGroup timeSettings = advanced.findViewById(R.id.time_settings_view);
        // The time settings group must be laid out with five children and start at or below the
        // bottom of the advanced switch.
        assertTrue("the time settings hold their fields under the switch", timeSettings.isShown() && timeSettings.getHeight() > 0
                && timeSettings.getChildCount() == 5 && timeSettings.getTop() >= advanced.findViewById(R.id.switch_advanced).getBottom());
        // Finished without setting a result, so the configuration is left unchanged.
        advanced.finish();

        // Child 4 is OK; tapping it now writes the saved configuration to the MTU.
        field(current(wizard), 4).performClick();
        // The progress text must match exactly and be laid out.
        assertTrue(showsText(wizard.getWindow().getDecorView(), "Configuring MTU 23456789…"));
        // bench.await runs until the wizard shows its finished screen.
        bench.await(() -> current(wizard) instanceof MtuSetupFinishedFragment);
        assertEquals(Unit.m3, mtu.get(RegisterId.Volume1).unit);
        // Only the unit changed; the register's raw value 4270 is untouched by the write.
        assertEquals(4270, mtu.get(RegisterId.Volume1).getValue());
    }

    /** Writing a configuration runs two commands; the run reports its end once, after both. */
    @Test
    public void configurationWriteReportsItsEndOnceAfterBothCommands() throws Exception {
        AmiInstallMTUActivity wizard = start(AmiInstallMTUActivity.createConfigurationIntent(RuntimeEnvironment.getApplication()), "12345678").get();
        pickMtu(wizard, true);
        nameConfiguration(wizard, "Route 7");
        // Synchronized, because the listener appends to it while bench.await reads its size.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // The connection manager sits in a private field, so it is read by reflection.
        Field c2 = AmiInstallMTUActivity.class.getDeclaredField("c2Connection");
        c2.setAccessible(true);
        ((ConnectionManager) c2.get(wizard)).setListener((ConnectionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ConnectionListener.class}, (proxy, method, args) -> {
                    // Only the command finished and operation finished callbacks are recorded, by
                    // name.
                    if (method.getName().matches("onCommandFinished|onOperationFinished")) events.add(method.getName());
                    // Every callback still reaches the wizard, so recording does not change the
                    // run. method.invoke needs the wizard to implement ConnectionListener.
                    return method.invoke(wizard, args);
                }), false);
        // OK starts the write.
        field(current(wizard), 4).performClick();
        // The run is awaited until at least three events arrive; any that come later are not
        // checked.
        bench.await(() -> events.size() >= 3);
        // Exactly two command ends followed by one operation end: the end of the run is reported
        // once, after both commands.
        assertEquals("[onCommandFinished, onCommandFinished, onOperationFinished]", events.subList(0, 3).toString());
    }

    /** The MTU's wires report another id than the meter chosen; the user confirms the relation. */
    @Test
    public void mtuInstalledOnMeterIsMappedToItsEncodedOutputId() throws Exception {
        // The MTU's three-wire id "87654321" differs from the meter's serial "12345678", which
        // brings up the screen for confirming the relation.
        ActivityController<AmiInstallMTUActivity> controller = start(AmiInstallMTUActivity.createFullInstallIntent(RuntimeEnvironment.getApplication()), "87654321");
        AmiInstallMTUActivity wizard = controller.get();
        // The meter list is nested in the current fragment, so it is found through the child
        // fragment manager.
        ListFragment meters = (ListFragment) current(wizard).getChildFragmentManager().findFragmentByTag("METER_LIST_FRAGMENT");
        MeterScreensTest.awaitRows(meters, 1);
        // Picks the only meter; the MTU list follows.
        meters.getListView().performItemClick(meters.getListAdapter().getView(0, null, meters.getListView()), 0, -1);
        pickMtu(wizard, true);
        nameConfiguration(wizard, "Route 7"); // OK on the unsaved configuration read asks for a name first
        // OK writes the configuration, and the wizard then reports the mismatched encoded output
        // id.
        field(current(wizard), 4).performClick();
        // Both checks are needed, because the fragment can be current before its view exists.
        bench.await(() -> current(wizard) instanceof SetupEncodedOutputIdFragment && current(wizard).getView() != null);
        field(current(wizard), 2).performClick(); // confirm the new relation
        StartSteps.idle(0);
        // Child 4 is OK on the relation screen, which finishes the setup.
        field(current(wizard), 4).performClick();
        bench.await(() -> current(wizard) instanceof MtuSetupFinishedFragment && current(wizard).getView() != null);
        // The MTU's SyncID register has been written with 1.
        assertEquals(1, mtu.get(RegisterId.SyncID).getValue());
        // the meter and its reading stand in the block that a successful setup shows
        View result = ((ViewGroup) ((ViewGroup) current(wizard).getView()).getChildAt(0)).getChildAt(2);
        // Each text ends with a newline, so "\n\n" shows an empty text between the meter serial
        // and the reading, which is formatted as 4,270.000 l.
        assertTrue(result.isShown() && result.getHeight() > 0 && MeterScreensTest.texts(result).contains("12345678\n\n4,270.000 l"));
        wizard.finish();
        // Paused before the queued work runs, so the mapping is saved from work queued during the
        // run.
        controller.pause();
        // The mapping and the change row are written only by the queued work, which runs here.
        runQueuedJobs();
        MtuMeterMap map = (MtuMeterMap) db.getTypedDao(MtuMeterMap.class).queryForAll().get(0);
        // The four fields are joined into one string so that a single assertion checks them all:
        // MTU serial, encoded output id, sync id and meter serial.
        assertEquals("23456789 87654321 1 12345678", map.mtuSerialNumber + " " + map.mtuEncodedOutputId + " " + map.mtuSyncId + " " + map.meterSerialNumber);
        // Exactly one Change row is recorded for the install.
        assertEquals(1, db.getTypedDao(Change.class).queryForAll().size());
    }

    /** The MTU picked for removal gets its radio switched off. */
    @Test
    public void mtuRemovalSwitchesItsRadioOff() throws Exception {
        // recreated (as on rotation), the removal keeps its title
        AmiInstallMTUActivity wizard = start(AmiInstallMTUActivity.createRemoveIntent(RuntimeEnvironment.getApplication()), "12345678").recreate().get();
        // The title must still be the removal title after the wizard is recreated.
        assertEquals(wizard.getString(R.string.remove_mtu), wizard.getTitle().toString());
        // No configuration is read for a removal; the pick leads straight to the confirm screen.
        pickMtu(wizard, false);
        assertTrue(current(wizard) instanceof ConfirmConfigurationFragment);
        // Accepting starts the connection, shown by the text checked next.
        current(wizard).getView().findViewById(R.id.accept_button).performClick();
        StartSteps.idle(0);
        assertTrue(showsText(wizard.getWindow().getDecorView(), "Connecting to device: 23456789"));
        // The telegram heard here lets the session open and the radio be switched off.
        converter.hear(radio.telegram(READING));
        // Done when the container is empty and the ready-to-remove message is shown in the window.
        bench.await(() -> current(wizard) == null && MeterScreensTest.texts(wizard.getWindow().getDecorView())
                .contains(wizard.getString(R.string.meter_is_ready_to_be_removed)));
        assertEquals(1, mtu.get(RegisterId.RFStatus).getValue()); // 1: radio off
        // the MTU's details and the message stand one below the other
        ViewGroup screen = (ViewGroup) wizard.findViewById(R.id.container).getParent();
        // The message's top must be at or below the bottom of the details block, and that block
        // must have been laid out.
        assertTrue(screen.getChildAt(1).getBottom() > 0 && screen.getChildAt(2).getTop() >= screen.getChildAt(1).getBottom());
    }

    /** Meter 12345678 and MTU 23456789 (its key in a Gateway row) heard through converter 8607; then the wizard. */
    private ActivityController<AmiInstallMTUActivity> start(Intent intent, String threeWireId) throws Exception {
        // The list is static, so it is cleared here to drop work queued in an earlier test.
        QueuedJobs.work.clear();
        // Logging in gives a fresh database; all rows below are created in it.
        db = TestSession.logIn("2468");
        Meter meter = new Meter();
        meter.syncId = "meter-12345678";
        meter.serialNumber = "12345678";
        meter.internalMeterType = "Water meter";
        meter.measurePointId = 1L;
        // A single meter, so the meter list of a full install has exactly one row.
        db.getDao(Meter.class).create(meter);
        Gateway gateway = new Gateway();
        gateway.syncId = "gateway-23456789";
        gateway.serialNumber = "23456789";
        gateway.deviceName = AppConfig.mtuDeviceName;
        gateway.encryptionKey = KEY;
        // The device name marks this Gateway row as an MTU; it is the row that gives the app the
        // MTU's key.
        db.getDao(Gateway.class).create(gateway);
        ((CacheProvider) TestSession.loadMeterCache()).loadGateways();

        // The MTU starts with Volume1 at 4270 litres and both SyncID and RFStatus at 0; the tests
        // read these registers back after the writes.
        mtu = new StandInMeter(0x8B, 0x01, 23456789).threeWire(threeWireId)
                .put(new NumericRegister(RegisterId.Volume1, Unit.l, (byte) 4, 0, 4270))
                .put(new NumericRegister(RegisterId.SyncID, Unit.number, (byte) 4, 0, 0))
                .put(new NumericRegister(RegisterId.RFStatus, Unit.number, (byte) 1, 0, 0));
        // The radio wraps the MTU with the same key as the Gateway row.
        radio = new RadioMeterStandIn(mtu, ByteStringDecoder.hexToBytes(KEY), 0x02, 0x37);
        bench = new DeviceBench();
        // The converter carries the radio, so every call to hear delivers a telegram from this
        // MTU.
        converter = new RadioConverterStandIn(0x8607, 4, 80).addMeter(radio);
        bench.connect("selvomex 8607", "00:11:22:33:44:58", converter);
        // The wizard is started only after the reader manager reports a supported device.
        bench.await(() -> bench.readerManager.hasSupportedBcu());

        // A device always has an Android id; Robolectric's has none until set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0de0ff1ce");
        // The activity is built and set up last, after the bench, the data and the Android id are
        // ready.
        return Robolectric.buildActivity(AmiInstallMTUActivity.class, intent).setup();
    }

    /** Taps the MTU in the list of those heard; with read, the configuration read when the session opens on its next telegram. */
    private void pickMtu(AmiInstallMTUActivity wizard, boolean read) throws Exception {
        // The first telegram makes the MTU appear in the list of MTUs heard.
        converter.hear(radio.telegram(READING));
        ListFragment mtus = (ListFragment) current(wizard);
        MeterScreensTest.awaitRows(mtus, 1);
        View help = mtus.getView().findViewById(R.id.mtu_search_help);
        // The search help must be laid out and show the prompt to enter search text.
        assertTrue("the search help is shown", help.isShown() && help.getHeight() > 0
                && MeterScreensTest.texts(help).contains(wizard.getString(R.string.enter_search_text)));
        // Tapping the only row picks the MTU.
        mtus.getListView().performItemClick(mtus.getListAdapter().getView(0, null, mtus.getListView()), 0, -1);
        if (!read) return;
        // A second telegram is sent because the session opens only on the next telegram after the
        // pick.
        converter.hear(radio.telegram(READING));
        // The configuration has been read once the encoded output screen is current and has its
        // view.
        bench.await(() -> current(wizard) instanceof SetupEncodedOutputFragment && current(wizard).getView() != null);
    }

    /** Taps OK on the unsaved configuration, answers the name screen it opens, and waits until the named configuration is saved and selected. */
    private void nameConfiguration(AmiInstallMTUActivity wizard, String name) throws Exception {
        Fragment setup = current(wizard);
        // Child 4 is OK. On an unsaved configuration it asks for a name instead of writing.
        field(setup, 4).performClick();
        StartSteps.idle(0);
        // The name screen is started for a result; its intent is read from the shadow.
        Intent toName = shadowOf(wizard).getNextStartedActivityForResult().intent;
        // Built and recreated only to show the screen survives rotation; the name is returned
        // through receiveResult below.
        Robolectric.buildActivity(NameInputActivity.class, toName).setup().recreate(); // the name screen survives rotation
        // The name goes back in the extra_name extra with RESULT_OK.
        shadowOf(wizard).receiveResult(toName, Activity.RESULT_OK, new Intent().putExtra("extra_name", name));
        // Each poll runs the queued save work first, and runQueuedJobs always returns true, then
        // checks that the saved configuration is selected.
        bench.await(() -> runQueuedJobs() && setupFragmentSaved(wizard, name));
    }

    private static boolean setupFragmentSaved(AmiInstallMTUActivity wizard, String name) {
        // Child 0 of the setup screen is the configuration spinner.
        Spinner configurations = (Spinner) field(current(wizard), 0);
        Object selected = configurations.getSelectedItem();
        // An entry whose text contains "id=0," is treated as not yet saved, so only an entry with
        // a stored id and the given name counts.
        return selected != null && selected.toString().contains(name) && !selected.toString().contains("id=0,");
    }

    /** The encoded output screen's fields: configuration, file menu, multiplier, unit, OK. */
    private static View field(Fragment setup, int index) {
        // Takes the root's first child group and returns its child at the index. The whole helper
        // depends on the layout's child order, so reordering the layout breaks every caller.
        return ((ViewGroup) ((ViewGroup) setup.getView()).getChildAt(0)).getChildAt(index);
    }

    /** Whether a text view on screen, with a size, shows the text. */
    private static boolean showsText(View v, String text) {
        // A TextView matches only if it is shown, laid out with a height, and its text equals the
        // whole string.
        if (v instanceof TextView) return v.isShown() && v.getHeight() > 0 && ((TextView) v).getText().toString().equals(text);
        // The search walks children depth first and stops at the first match; a view that is not a
        // group has no children to search.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static Fragment current(AmiInstallMTUActivity activity) {
        // Idling first lets pending fragment transactions commit, so the fragment returned is the
        // one now shown.
        StartSteps.idle(0);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the work the app queued for MTUJobIntentService, as the job scheduler would. */
    private static boolean runQueuedJobs() {
        try {
            // onHandleWork is protected in JobIntentService, so it is reached by reflection.
            Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            // Work queued while a job runs is also handled, because the loop checks the list again
            // after each job.
            while (!QueuedJobs.work.isEmpty()) {
                // Each intent gets a freshly set-up service and is taken from the front, so work
                // runs in the order it was queued.
                work.invoke(Robolectric.setupService(MTUJobIntentService.class), QueuedJobs.work.remove(0));
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an unchecked exception, so the helper can be used inside
            // a lambda.
            throw new IllegalStateException(e);
        }
        StartSteps.idle(0);
        // Always true, so it can lead an && chain in a condition passed to bench.await.
        return true;
    }

    /** Robolectric's job scheduler keeps enqueued jobs but drops their work; this one keeps the work. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class QueuedJobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so the app's enqueue calls and the test share one list; start() clears it in
         * each test.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The intent is kept first, then the call is passed to the superclass so the job is
            // still recorded as enqueued.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }
}
