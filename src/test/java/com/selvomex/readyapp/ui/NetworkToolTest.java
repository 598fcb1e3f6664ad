/*
 * Drives the network tool screen under Robolectric against a DeviceBench connected to a
 * RadioConverterStandIn. After logging in and waiting for the converter to be accepted, one radio
 * telegram is fed to the converter, the activity is built, and the test waits until the first
 * fragment's list holds one row. It then checks the converter's mode and the row's serial, and
 * that a search query empties the list. assertToolbarIsTopBar is static and package-visible, so
 * other tests in this package can call it.
 */
package com.selvomex.readyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.R;

import meter.base.ByteStringDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.device.RadioConverterStandIn;
import standin.device.RadioMeterStandIn;
import standin.device.StandInMeter;

/** The network tool lists what the converter hears; a meter is added to a repeater. */
@RunWith(RobolectricTestRunner.class)
public class NetworkToolTest {

    private static final byte[] KEY = ByteStringDecoder.hexToBytes("0123456789ABCDEF1032547698BADCFE");
    private static final byte[] READING = ByteStringDecoder.hexToBytes("780C13270400004C131903000002FD170000");

    @Test
    public void networkToolListsTheMetersTheConverterHears() throws Exception {
        TestSession.logIn("2468");
        DeviceBench bench = new DeviceBench();
        RadioConverterStandIn converter = new RadioConverterStandIn(0x860B, 11, 80);
        bench.connect("selvomex 860B", "00:11:22:33:44:55", converter);
        // The telegram is fed in only after the bench reports the converter as supported.
        bench.await(() -> bench.readerManager.hasSupportedBcu());
        converter.hear(new RadioMeterStandIn(new StandInMeter(0x26, 0x01, 12345678), KEY, 0x1B, 0x07).telegram(READING));

        NetworkToolActivity tool = Robolectric.buildActivity(NetworkToolActivity.class).setup().get();
        assertToolbarIsTopBar(tool, R.string.title_installation_tool);
        // The first fragment the activity's manager holds is taken as the meter list; the cast
        // fails if another fragment comes first.
        ListFragment meters = (ListFragment) tool.getSupportFragmentManager().getFragments().get(0);
        // The adapter may still be null while loading, so it is checked before getCount; one row
        // is expected for the one telegram heard.
        bench.await(() -> meters.getListAdapter() != null && meters.getListAdapter().getCount() == 1);

        // By the time the list is filled, the converter reports mode 2.
        assertEquals(2, converter.getMode());
        // The row view is built through the adapter and turned into a string; the same string is
        // the assertion's failure message.
        String row = MeterScreensTest.texts(meters.getListAdapter().getView(0, null, meters.getListView()));
        assertTrue(row, row.contains("12345678"));
        // the toolbar's search filters the list
        ((SearchView) ((Toolbar) tool.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView()).setQuery("999", true);
        // The query 999 occurs nowhere in serial 12345678, so filtering should drop the list to
        // zero rows.
        bench.await(() -> meters.getListAdapter().getCount() == 0);
    }

    /** A view-pager screen's own toolbar is its top bar: no action bar above it, its title in it, the tabs below it. */
    static void assertToolbarIsTopBar(AppCompatActivity screen, int title) {
        // Runs pending main-looper work so the views are laid out and the heights and window
        // positions below are real.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        TextView shown = screen.findViewById(R.id.toolbar_title);
        // A null support action bar shows the toolbar was not installed as the activity's action
        // bar.
        assertNull(screen.getSupportActionBar());
        // The title view must be a direct child of the toolbar, not a separate view above it.
        assertSame(toolbar, shown.getParent());
        // isShown is false if any ancestor is hidden, and a zero height means no layout, so both
        // checks are needed.
        assertTrue(toolbar.isShown() && toolbar.getHeight() > 0 && shown.isShown() && shown.getHeight() > 0);
        assertEquals(screen.getString(title), shown.getText().toString());
        int[] bar = new int[2];
        int[] tabs = new int[2];
        toolbar.getLocationInWindow(bar);
        screen.findViewById(R.id.tab_layout).getLocationInWindow(tabs);
        // bar[1] is the toolbar's y in the window, and 0 means it sits at the very top. For
        // example, a toolbar of height 56 at y 0 needs the tabs at y 56 or more.
        assertEquals(0, bar[1]);
        assertTrue(tabs[1] >= bar[1] + toolbar.getHeight());
    }
}
