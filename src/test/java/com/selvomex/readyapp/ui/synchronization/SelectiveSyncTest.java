/*
 * Drives the send/receive flow under Robolectric against a BackendServer loaded from a JSON
 * resource, going from HomeActivity through the measure point count screen and group selection to
 * TransferDataActivity. Robolectric does not start activities by itself, so the test builds each
 * screen from the intent the previous one recorded, and await polls between steps while background
 * work finishes. The test lowers the static AppConfig.maxMeasurePointCount and opens a server, and
 * tearDown undoes both. The outcome is checked by decrypting the serial numbers of the meters left
 * in the local database.
 */
package com.selvomex.readyapp.ui.synchronization;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvomex.readyapp.AppConfig;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.ui.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server counts more measure points than the phone may hold, so send/receive routes to the
 * group selection; one group is picked and only its meters arrive, one of them also in the group not
 * picked. Without a reading licence the orders tab is not offered.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectiveSyncTest {

    /**
     * Read when JUnit creates the instance, before the test lowers the static limit, so tearDown
     * can put back the value other tests expect.
     */
    private final int maxCount = AppConfig.maxMeasurePointCount;
    private BackendServer server;

    @Before
    public void freshTransferScreen() throws Exception {
        StartSteps.freshTransferScreen();
    }

    @After
    public void tearDown() {
        AppConfig.maxMeasurePointCount = maxCount;
        // server stays null when the test fails before start() returns, and close is then skipped.
        if (server != null) server.close();
    }

    @Test
    public void onlyTheChosenGroupIsTransferred() throws Exception {
        // The returned database handle is kept so the stored meters can be read and decrypted
        // after the transfer.
        PersistenceManager db = TestSession.logIn("2580");
        server = new BackendServer(new InputStreamReader(getClass().getResourceAsStream(
                "/com/selvomex/readyapp/sync/server-data.json"), StandardCharsets.UTF_8)).start();
        // Registration uses the QR text of the running server, so it must follow start().
        StartSteps.registerPhone(server.qrText());
        // Lowered before HomeActivity is built, so the count screen meets a limit of 2, which the
        // assertion below expects to send it to group selection.
        AppConfig.maxMeasurePointCount = 2; // the server counts more

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StartSteps.idle(0);
        home.findViewById(R.id.mainmenu_button1).performClick();
        SyncRetrieveMeasurePointCountActivity count = Robolectric.buildActivity(SyncRetrieveMeasurePointCountActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // One-slot array because the lambda may only capture effectively final locals, yet must
        // hand the found intent out of await.
        Intent[] next = new Intent[1];
        // The count screen starts its successor some time after setup, so the intent is polled for
        // instead of read once.
        await(() -> (next[0] = shadowOf(count).getNextStartedActivity()) != null);
        assertEquals(SyncSelectGroupsOrdersActivity.class.getName(), next[0].getComponent().getClassName());

        SyncSelectGroupsOrdersActivity select = Robolectric.buildActivity(SyncSelectGroupsOrdersActivity.class, next[0]).setup().get();
        assertEquals(View.GONE, select.findViewById(R.id.orders_btn).getVisibility());
        SyncSelectGroupsFragment groups = (SyncSelectGroupsFragment) select.getSupportFragmentManager().findFragmentById(R.id.group_fragment_container);
        // Rows arrive asynchronously; waiting for exactly 2 keeps the click below from landing on
        // a list that is not yet filled.
        await(() -> groups.getListAdapter() != null && groups.getListAdapter().getCount() == 2);
        ListView rows = groups.getListView();
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1); // "South route", one meter (also on the North route)
        select.findViewById(R.id.ok_button).performClick();

        TransferDataActivity transfer = Robolectric.buildActivity(TransferDataActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
        TextView status = transfer.findViewById(R.id.sync_status);
        // Returns at the first non-empty status text, so any interim message written there would
        // make the next assertion fail.
        await(() -> status.length() > 0);
        assertEquals(transfer.getString(R.string.sending_receiving_data_complete), status.getText().toString());
        List<String> serials = new ArrayList<>();
        // Serial numbers are stored encrypted and are decrypted with the session's cipher; the
        // expected string also relies on the order queryForAll returns.
        for (Meter meter : db.getTypedDao(Meter.class).queryForAll()) serials.add(db.getCipher().decrypt(meter.serialNumber));
        // the South route meter and the stock meter (at no measure point); none of the North route
        assertEquals("[71200010, 71200099]", serials.toString());
        transfer.findViewById(R.id.btn_close).performClick();
    }

    /**
     * Polls up to 1200 rounds, each running StartSteps.idle(20) and then sleeping 50 ms, so it
     * gives up after at least 1200 × 50 ms = 60 s; the condition is tested after idling, so even a
     * condition that is already true costs one idle call.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            StartSteps.idle(20);
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
