package com.selvomex.readyapp.ui.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Order;
import com.selvomex.readyapp.ui.DeviceUpdateMenuActivity;
import com.selvomex.readyapp.ui.HomeActivity;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * E4: the bulk AMI/AMR reconfiguration behind home's "update devices" (not offered without a
 * licence): an AMI configuration needs a frequency, and a stored frequency licence that fails its
 * signature check offers none, so no order is made.
 */
@RunWith(RobolectricTestRunner.class)
public class AmiAmrBulkReconfigureTest {

    @Test
    public void amiConfigurationIsRefusedWithoutALicensedFrequency() throws Exception {
        PersistenceManager db = TestSession.logIn("2468");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StartSteps.idle(0);
        assertFalse(texts(home.getWindow().getDecorView()).contains(home.getString(R.string.title_update_devices)));

        TestSession.storeMeterWithInventory(db, "12345678", "flowIQ 2200", null, "8B01");
        TestSession.storeConfigurationOption(db, "AMI 24h", "ValidateExecutePayloadAmi", "8B01");
        TestSession.storeUnsignedFrequencyLicence(db);
        RuntimeEnvironment.getApplication().getSharedPreferences("restsyncmanager", Context.MODE_PRIVATE).edit()
                .putLong("last_successfull_sync_date", new Date().getTime()).commit();
        TestSession.loadMeterCache();

        DeviceUpdateMenuActivity menu = Robolectric.buildActivity(DeviceUpdateMenuActivity.class).setup().get();
        menu.findViewById(R.id.install_meters_for_ami_btn).performClick();
        AmiAmrBulkInstallationActivity wizard = Robolectric.buildActivity(AmiAmrBulkInstallationActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        wizard.findViewById(R.id.single_meter_btn).performClick();
        StartSteps.idle(0);
        ListFragment meters = (ListFragment) current(wizard);
        for (long end = System.currentTimeMillis() + 20000; meters.getListAdapter() == null || meters.getListAdapter().getCount() != 1; Thread.sleep(5)) {
            assertTrue("meter list", System.currentTimeMillis() < end);
            StartSteps.idle(0);
        }
        ListView rows = meters.getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, -1);
        StartSteps.idle(0);
        assertTrue(current(wizard) instanceof SelectAmiConfigurationFragment);
        assertEquals("12345678", ((TextView) wizard.findViewById(R.id.meter_serial_number)).getText().toString());

        View page = current(wizard).getView();
        ((Spinner) page.findViewById(R.id.configuration_file_spinner)).setSelection(1);
        StartSteps.idle(0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.frequency_view).getVisibility());
        assertEquals(0, ((Spinner) page.findViewById(R.id.frequency_spinner)).getAdapter().getCount());
        page.findViewById(R.id.ok_button).performClick();
        StartSteps.idle(0);
        assertEquals(wizard.getString(R.string.you_must_select_a_configuration_and_frequencies_to_continue), ShadowToast.getTextOfLatestToast());
        assertTrue(current(wizard) instanceof SelectAmiConfigurationFragment);
        assertEquals(0, db.getTypedDao(Order.class).countOf());
    }

    private static Fragment current(AmiAmrBulkInstallationActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder(v instanceof TextView && v.isShown() ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
