/*
 * Covers the meter screens behind the meter-readings licence: text search and the meter view, the
 * meter list's loaders, the home gate, the info code list, and manual readings. Before each test,
 * a session is logged in with three meters, each at its own location, and two info codes are
 * stored, then the data is marked as synced. findByText goes from the meter list through a search
 * to the meter view and returns its controller, so tests can pause and resume it. awaitRows and
 * texts are package-visible and are also used by the meter exchange and MTU tests.
 */
package com.selvomex.readyapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;

import com.selvomex.readyapp.R;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.InfoCodeDb;
import com.selvomex.readyapp.db.model.Location;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.orderexecution.OrderExecutionUtil;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.util.DateUtils;

import app.telegram.decode.DeviceType;
import f.b.b.match.ObisCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A meter found by text search shows its data; the info code list shows the meters with
 * active codes; a manual reading is stored and shows on the meter's view. Home offers these only with
 * the meter-readings licence, so the tests start at the screens behind that gate.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterScreensTest {

    /**
     * The database of the logged-in session; fixtures are written straight through its DAOs.
     */
    private PersistenceManager db;
    /**
     * Database id of the first meter, used to attach a stored pressure reading.
     */
    private int birkeMeterId;
    /**
     * Database id of the second meter, which gets the active info code "17".
     */
    private int alarmMeterId;

    @Before
    public void logInWithMeters() throws Exception {
        db = TestSession.logIn("2468");
        birkeMeterId = meter("66120001", "Birkevej", "12");
        alarmMeterId = meter("66120002", "Egevej", "3");
        meter("66120003", "Egevej", "5");
        infoCode(alarmMeterId, "17");
        // alarmMeterId + 1 assumes the third meter got the next id. It gets code "0", and the info
        // code list test expects only one row, so a "0" code is not listed.
        infoCode(alarmMeterId + 1, "0");
        // Marks the fixtures as synced after they are written, as the screens expect.
        TestSession.dataSynced();
    }

    @Test
    public void textSearchFindsMeterAndItsDataShows() throws Exception {
        // a stored pressure reading at a location with a pressure offset: the readings tab adds the adjusted values
        db.getTypedDao(Location.class).updateRaw("UPDATE location SET pressureOffset = '0.5' WHERE syncid = 'loc-66120001'");
        // A pressure maximum reading, created as an order execution for the first meter so the
        // meter view shows it.
        RegisterValue pressure = new RegisterValue();
        // The OBIS code is taken for a water meter device type.
        pressure.obisCode = ObisCodes.PressureMaximum.extract(DeviceType.WaterMeter);
        pressure.value = new BigDecimal("4.2");
        // Value and origin share the unit bar, so no unit conversion applies.
        pressure.unit = pressure.originUnit = "bar";
        pressure.readTime = DateUtils.formatTimestamp(new Date());
        // The meter is wrapped in a CachedMeter loaded by its id, and the reading is stored as an
        // order execution dated now.
        OrderExecutionUtil.createOrderExecution(db, new CachedMeter(db.getTypedDao(Meter.class).queryForId(birkeMeterId)),
                Collections.singletonList(pressure), new Date(), false);
        // Marks the data synced again after the extra reading and the offset were written.
        TestSession.dataSynced();

        // The lowercase query "birke" must narrow the list to exactly one row, the first meter,
        // whose serial the started view must carry.
        MeterViewActivity meterView = findByText("birke", "66120001").get();
        View adjusted = meterView.findViewById(R.id.dataAdjustedContainer);
        // A positive height shows the adjusted block was laid out, not merely set visible.
        assertTrue("adjusted block", adjusted.isShown() && adjusted.getHeight() > 0);
        // The adjusted block must hold the relative pressure maximum label; its full text is the
        // failure message.
        assertTrue(texts(adjusted), texts(adjusted).contains(meterView.getString(R.string.pressure_relative_max)));
        ViewPager pager = meterView.findViewById(R.id.view_pager);
        // Three pages are expected; the third one holds the meter and location data checked next.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        // Lets the pager create and lay out the newly selected page before its text is read.
        StartSteps.idle(0);
        String shown = texts(pager);
        assertTrue(shown, shown.contains("66120001"));
        assertTrue(shown, shown.contains("Birkevej"));
        ViewGroup meterTable = meterView.findViewById(R.id.tableDataMeter);
        // A later top for the second row means the table's rows stack vertically, not side by
        // side.
        assertTrue("rows stacked", meterTable.getChildAt(1).getTop() > meterTable.getChildAt(0).getTop());
        // no valve: none of the valve items in its menu
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) meterView.findViewById(R.id.toolbar)).getMenu();
        // Each of the three valve-related menu items must be hidden for a meter with no valve.
        for (int item : new int[]{R.id.menu_change_valve_status, R.id.menu_enable_valve_configuration, R.id.menu_clear_tamper_info})
            assertFalse(menu.findItem(item).isVisible());
    }

    @Test
    public void resetMeterLoaderMakesNoSecondLoader() throws Exception {
        // setup() starts the meter list, whose loader fills the fragment in the background.
        MeterListActivity list = Robolectric.buildActivity(MeterListActivity.class).setup().get();
        ListFragment fragment = (ListFragment) list.getSupportFragmentManager().findFragmentByTag("METER_LIST_FRAGMENT");
        // Waits until all three meters are listed, so the meter loader has run.
        awaitRows(fragment, 3);
        LoaderManager loaders = LoaderManager.getInstance(fragment);
        // Destroying the meter loader must not register a loader under id 0; the next line checks
        // that slot.
        loaders.destroyLoader(110); // the meter loader's id
        // A loader found under id 0 would mean that resetting the meter loader created a second
        // loader.
        assertNull("a loader under id 0", loaders.getLoader(0));
    }

    @Test
    public void homeGateRefusesMeterScreensWithoutMeterReadingsLicence() {
        MeterListActivity list = Robolectric.buildActivity(MeterListActivity.class).setup().get();
        // The session's licence gives the features home offers: send and receive, but not find
        // meter or info codes.
        List<LoginManager.Feature> home = list.securityManager.getFeatures();
        assertTrue(home.contains(LoginManager.Feature.SendReceive));
        assertFalse(home.contains(LoginManager.Feature.FindMeter));
        assertFalse(home.contains(LoginManager.Feature.InfoCodes));
    }

    @Test
    public void infoCodeListShowsOnlyMetersWithActiveCodes() throws Exception {
        // setup() creates the info code screen and starts its list loader.
        InfocodeActivity infocodes = Robolectric.buildActivity(InfocodeActivity.class).setup().get();
        ListFragment fragment = (ListFragment) infocodes.getSupportFragmentManager().findFragmentById(R.id.fragment_infocode_list);
        // Only the meter with code "17" is expected; the third meter's code "0" and the first
        // meter without a code are not listed.
        awaitRows(fragment, 1);
        ListAdapter adapter = fragment.getListAdapter();
        assertEquals(1, adapter.getCount());
        ListView rows = fragment.getListView();
        View rowView = adapter.getView(0, null, rows);
        // The cast fails with a ClassCastException if the row background is not a
        // GradientDrawable. Its shape must be a rectangle.
        assertEquals("row background", android.graphics.drawable.GradientDrawable.RECTANGLE,
                ((android.graphics.drawable.GradientDrawable) rowView.getBackground()).getShape());
        String row = texts(rowView);
        // The row must show the second meter's street and number, joined as the address was built
        // in meter().
        assertTrue(row, row.contains("Egevej 3"));
    }

    @Test
    public void manualReadingIsStoredAndShownOnMeterView() throws Exception {
        // a meter without a consumption type: the screen asks for one, and the user picks Heat
        db.getTypedDao(Meter.class).updateRaw("UPDATE meter SET consumption_type = NULL WHERE _id = ?", String.valueOf(alarmMeterId + 1));
        // Searching for the serial itself must leave just the third meter, whose consumption type
        // was cleared above.
        ActivityController<MeterViewActivity> meterView = findByText("66120003", "66120003");
        // -1 is passed as the first argument together with the meter serial.
        meterView.get().openManualReading(-1, "66120003");
        // openManualReading starts the entry screen; its intent is read from the shadow and built
        // below.
        Intent manual = shadowOf(meterView.get()).getNextStartedActivity();
        assertEquals(ManualMeterReadingActivity.class.getName(), manual.getComponent().getClassName());

        ManualMeterReadingActivity entry = Robolectric.buildActivity(ManualMeterReadingActivity.class, manual).setup().get();
        ((Spinner) entry.findViewById(R.id.spinner_consumption_type)).setSelection(1);
        // Lets the entry screen change its register fields for the chosen consumption type before
        // they are checked.
        StartSteps.idle(0);
        // Picking the consumption type at index 1 must hide the electricity register field.
        assertFalse("a heat meter has no electricity register", entry.findViewById(R.id.register_energy14).isShown());
        ((EditText) entry.findViewById(R.id.register_volume)).setText("123.45");
        // Typed through key events rather than setText, so the field's key listener and input
        // filters see the comma the way a keyboard would send it.
        type(entry.findViewById(R.id.register_energy1), "3102,5");
        entry.findViewById(R.id.btn_save_manual_meter_reading).performClick();
        // Saving must finish the screen with RESULT_OK, which shows the values were accepted and
        // stored.
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());

        // Pausing and resuming makes the meter view reload, so the new reading shows.
        meterView.pause().resume();
        StartSteps.idle(0);
        // Reads every text on the pager's pages to find both stored values.
        String shown = texts(meterView.get().findViewById(R.id.view_pager));
        // the comma typed is the decimal point: 3102.5 kWh, shown grouped as 3,102.500
        assertTrue(shown, shown.contains("123") && shown.contains("3,102.5"));
    }

    @Test
    public void unreadableManualValueIsNotStoredAsZero() throws Exception {
        ActivityController<MeterViewActivity> meterView = findByText("66120003", "66120003");
        meterView.get().openManualReading(-1, "66120003");
        Intent manual = shadowOf(meterView.get()).getNextStartedActivity();
        ManualMeterReadingActivity entry = Robolectric.buildActivity(ManualMeterReadingActivity.class, manual).setup().get();
        // Number of stored register values before saving; it must not change.
        long stored = db.getTypedDao(RegisterValue.class).countOf();
        // "5." typed, then the 5 deleted: the field keeps only the decimal point
        EditText volume = entry.findViewById(R.id.register_volume);
        volume.setText("5.");
        // Deleting the first character leaves "." in the field, a value that cannot be read as a
        // number.
        volume.getText().delete(0, 1);
        assertEquals(".", volume.getText().toString());
        entry.findViewById(R.id.btn_save_manual_meter_reading).performClick();
        // Saving an unreadable value cancels the screen instead of returning OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
        // The count is unchanged, so nothing was stored in place of the unreadable value.
        assertEquals("no register stored with value 0", stored, db.getTypedDao(RegisterValue.class).countOf());
    }

    /** A hardware keyboard: one key event per character, through the field's key listener and filters. */
    private static void type(View field, String text) {
        // The field must be shown and laid out, otherwise it would not take focus and the key
        // events would not reach it.
        assertTrue(field.isShown() && field.getHeight() > 0);
        // Focus first, so the field handles the key events dispatched to it.
        field.requestFocus();
        // The virtual keyboard map turns each character into its key down and key up events, which
        // are sent to the field in order.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
            field.dispatchKeyEvent(key);
    }

    /** Home's "find meter": the list, a text search that leaves one row, and that row opens the meter's view. */
    private static ActivityController<MeterViewActivity> findByText(String query, String serial) throws Exception {
        // setup() starts the list, which loads all meters in the background.
        MeterListActivity list = Robolectric.buildActivity(MeterListActivity.class).setup().get();
        ListFragment fragment = (ListFragment) list.getSupportFragmentManager().findFragmentByTag("METER_LIST_FRAGMENT");
        // The search runs only after all three meters are listed, so the filter works on loaded
        // data.
        awaitRows(fragment, 3);
        ImageButton scan = fragment.getView().findViewById(R.id.id_search_button);
        // The scan button beside the search must be shown with a height and an image.
        assertTrue("scan button", scan.isShown() && scan.getHeight() > 0 && scan.getDrawable() != null);
        ((SearchView) fragment.getView().findViewById(R.id.search_view)).setQuery(query, false);
        // The filter runs off the main thread; waiting for exactly one row shows the search has
        // applied.
        awaitRows(fragment, 1);
        ListView rows = fragment.getListView();
        // Clicking the single remaining row records an intent for the meter view on the list's
        // shadow.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, -1);

        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(MeterViewActivity.class.getName(), view.getComponent().getClassName());
        // The meter view is addressed by serial through the meter_id extra, which must match the
        // serial the caller expects.
        assertEquals(serial, view.getStringExtra("meter_id"));
        ActivityController<MeterViewActivity> meterView = Robolectric.buildActivity(MeterViewActivity.class, view).setup();
        // Lets the meter view load and lay out its data before the caller reads it.
        StartSteps.idle(0);
        return meterView;
    }

    /**
     * Creates a location and then a meter linked to it; the location is created first because the
     * meter stores that location's id.
     */
    private int meter(String serial, String street, String number) throws Exception {
        Location location = new Location();
        // Sync ids are derived from the serial, for example "loc-66120001", which the pressure
        // offset update looks up.
        location.syncId = "loc-" + serial;
        location.streetName = street;
        location.streetNumber = number;
        // The address joins street and number with one space, as the info code row test expects to
        // see them.
        location.address = street + " " + number;
        location.city = "Skanderborg";
        db.getDao(Location.class).create(location);
        Meter meter = new Meter();
        meter.syncId = "meter-" + serial;
        meter.serialNumber = serial;
        meter.internalMeterType = "flowIQ 2100";
        meter.meterType = "flowIQ 2100";
        meter.consumptionType = "Heat";
        meter.measurePointId = 1L;
        // The location id exists only after create() has stored the row, and it is stored as a
        // string.
        meter.locationId = String.valueOf(location.id);
        db.getDao(Meter.class).create(meter);
        // The id is the one set by create(); callers keep it to find the meter again.
        return meter.id;
    }

    private void infoCode(int meterId, String code) throws Exception {
        InfoCodeDb infoCode = new InfoCodeDb();
        // The info code's id is the meter's database id, which ties the code to that meter.
        infoCode.id = meterId;
        infoCode.infoCode = code;
        // The read time is set to now.
        infoCode.readTime = new Date();
        db.getDao(InfoCodeDb.class).create(infoCode);
    }

    /** The list loaders and the search filter run off the main thread. */
    static void awaitRows(ListFragment fragment, int count) throws InterruptedException {
        // Up to 200 polls of 25 ms each, about 5 s in all. Each poll runs pending main-thread work
        // first so that results from the loader or filter reach the adapter.
        for (int i = 0; i < 200; i++) {
            StartSteps.idle(0);
            ListAdapter adapter = fragment.getListAdapter();
            // The adapter is null until the first load delivers, and the count must match exactly.
            // A list that overshoots waits until the timeout.
            if (adapter != null && adapter.getCount() == count) return;
            Thread.sleep(25);
        }
        // The message gives the count reached, or notes that no adapter was set.
        throw new AssertionError("list did not reach " + count + " rows; has "
                + (fragment.getListAdapter() == null ? "no adapter" : fragment.getListAdapter().getCount()));
    }

    static String texts(View v) {
        // A TextView gives its text plus a newline. For example, a group with TextViews "a" and
        // "b" gives "a\nb\n".
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        // Groups are walked depth first in child order. Any view that is neither a TextView nor a
        // group adds nothing.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
        }
        return sb.toString();
    }
}
