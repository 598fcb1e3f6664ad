/*
 * Drives the AMI installation path in Robolectric. The first test checks that, after a plain
 * login, the installation menu hides both AMI job buttons while the network tool stays visible.
 * The second stores a meter, an AMI configuration option and an unsigned frequency licence, and
 * connects an optical eye to a KMP meter whose RFStatus is 1. It then walks
 * AmiInstallMeterActivity from meter choice through enabling the radio to the configuration page,
 * where OK must be refused.
 */
package com.selvomex.readyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.ui.installation.AmiInstallMeterActivity;
import com.selvomex.readyapp.ui.installation.AmiSelectConfigurationFragment;
import com.selvomex.readyapp.ui.installation.InstallationActivity;
import com.selvomex.readyapp.ui.installation.RadioActionFragment;

import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.device.OpticalEyeStandIn;
import standin.device.StandInMeter;

/** The AMI installation gate, and the installation wizard up to the frequency licence check. */
@RunWith(RobolectricTestRunner.class)
public class AmiInstallTest {

    @Test
    public void installationMenuHidesAmiJobsWithoutLicence() throws Exception {
        // Only a login is set up here, with no licence stored, so both AMI buttons are expected to
        // be GONE.
        TestSession.logIn("2468");
        InstallationActivity menu = Robolectric.buildActivity(InstallationActivity.class).setup().get();
        assertEquals(View.GONE, menu.findViewById(R.id.install_ami_button).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.install_mtu_ami_button).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.network_tool_button).getVisibility());
    }

    @Test
    public void wizardEnablesRadioThenRefusesUnlicensedFrequency() throws Exception {
        PersistenceManager db = TestSession.logIn("2468");
        TestSession.storeMeterWithInventory(db, "12345678", "MULTICAL 21", "0123456789ABCDEF1032547698BADCFE", "8B01");
        TestSession.storeConfigurationOption(db, "AMI 24h", "ValidateExecutePayloadAmi", "8B01");
        // This licence carries no signature, so it fails its check and the frequency spinner later
        // stays empty.
        TestSession.storeUnsignedFrequencyLicence(db);
        TestSession.dataSynced();
        DeviceBench bench = new DeviceBench();
        // RFStatus starts at 1; the enable-radio step must change it to 0, as asserted after the
        // wizard moves on.
        StandInMeter kmp = new StandInMeter(0x12, 0x01, 12345678)
                .put(new NumericRegister(RegisterId.RFStatus, Unit.number, (byte) 1, 0, 1));
        bench.connect("K01-BLUE 7", "00:11:22:33:44:66", new OpticalEyeStandIn(kmp));
        // The wizard is opened only after the reader manager reports an optical (BTO) reader
        // ready.
        bench.await(() -> bench.ready(ConnectDeviceType.BTO));

        AmiInstallMeterActivity wizard = Robolectric.buildActivity(AmiInstallMeterActivity.class).setup().get();
        Fragment select = current(wizard);
        StartSteps.idle(0);
        ListFragment list = (ListFragment) select.getChildFragmentManager().findFragmentByTag("METER_LIST_FRAGMENT");
        MeterScreensTest.awaitRows(list, 1);
        // Clicking row 0 with id -1 picks the single listed meter; the wizard must then show
        // RadioActionFragment.
        list.getListView().performItemClick(list.getListAdapter().getView(0, null, list.getListView()), 0, -1);
        StartSteps.idle(0);
        assertTrue(current(wizard) instanceof RadioActionFragment);
        View info = wizard.findViewById(R.id.meter_information_container);
        // A non-zero height is required as well as isShown, so a collapsed meter-information block
        // fails the test.
        assertTrue("the chosen meter is shown", info.isShown() && info.getHeight() > 0
                && wizard.findViewById(R.id.meter_serial_number).isShown());

        current(wizard).getView().findViewById(R.id.enable_radio).performClick();
        wizard.getSupportFragmentManager().executePendingTransactions();
        // The bar is kept in a local before waiting. Once the wizard moves on, current() returns
        // the configuration fragment, and only this reference can show whether the radio step's
        // bar was determinate with progress above 0.
        ProgressBar bar = current(wizard).getView().findViewById(R.id.progress_bar);
        bench.await(() -> current(wizard) instanceof AmiSelectConfigurationFragment);
        assertEquals(0, kmp.get(RegisterId.RFStatus).getValue());
        assertTrue("the radio step's bar showed its percentage", !bar.isIndeterminate() && bar.getProgress() > 0);

        View page = current(wizard).getView();
        Spinner frequencies = page.findViewById(R.id.frequency_spinner);
        assertEquals(0, frequencies.getAdapter().getCount()); // no licence passed its check
        ((Spinner) page.findViewById(R.id.configuration_file_spinner)).setSelection(1);
        StartSteps.idle(0);
        // A configuration is now selected but no frequency is, so OK must raise the toast and
        // leave the configuration fragment in place.
        page.findViewById(R.id.ok_button).performClick();
        StartSteps.idle(0);
        assertEquals(wizard.getString(R.string.you_must_select_a_configuration_and_frequencies_to_continue), ShadowToast.getTextOfLatestToast());
        assertTrue(current(wizard) instanceof AmiSelectConfigurationFragment);
    }

    /**
     * Every wizard step is placed in fragment_container_id, so this lookup tracks the current
     * step.
     */
    private static Fragment current(AmiInstallMeterActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_id);
    }
}
