package com.selvomex.readyapp.sync;


import com.google.gson.JsonObject;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.OrderExecution;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.ui.QRscanActivity;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A QR text that names a router, with the REST service not reachable (its pinned certificate does not match):
 * registration and the full sync fall back to the router (WebSocket) transport of the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterSyncTest {

    private BackendServer server;

    /**
     * The server is created inside the test, so it may still be null if the test failed before
     * that point.
     */
    @After
    public void tearDown() {
        if (server != null) server.close();
    }

    @Test
    public void registrationAndSyncGoThroughTheRouter() throws Exception {
        com.selvomex.readyapp.StartSteps.newProcess();
        server = new BackendServer(new InputStreamReader(getClass().getResourceAsStream("server-data.json"), StandardCharsets.UTF_8)).start().startRouter();
        App app = (App) RuntimeEnvironment.getApplication();
        // Constructed only for its persistence and clientProvider fields, which are the database
        // and the session factory under test.
        RetrieveMeasurePointCountManager injected = new RetrieveMeasurePointCountManager(app);
        PersistenceManager db = injected.persistence;
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // a phone with 512 MB free (Robolectric reports none, and the router client refuses what would not fit)
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        // 512 × 1024 × 1024 = 536,870,912 bytes.
        memory.availMem = 512L * 1024 * 1024;
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertTrue(db.loadKeys("2580"));

        // The reversed string is handed over as the REST fingerprint, so it does not pin the REST
        // service's real certificate.
        String otherRestFingerprint = new StringBuilder(server.getFingerprint()).reverse().toString();
        QRscanActivity scan = StartSteps.scanQrCode(server.routerQrText(otherRestFingerprint), "Field phone 3");
        assertTrue("registration finished", scan.isFinishing());
        assertEquals("Field phone 3", server.devices().values().iterator().next().get("DeviceName").getAsString());

        // A null result means the sync ended without an error; ServerSyncTest shows the returned
        // exception when one fails.
        assertNull(TestSession.runSync(injected.clientProvider.createIncrementalSession()));

        List<String> serials = new ArrayList<>();
        // Serial numbers are stored encrypted and read back through the database cipher; sorting
        // makes the comparison independent of order.
        for (Meter m : db.getTypedDao(Meter.class).queryForAll()) serials.add(db.getCipher().decrypt(m.serialNumber));
        Collections.sort(serials);
        assertEquals(java.util.Arrays.asList("68500643", "68500644", "71200010", "71200099"), serials);
        assertEquals("false", db.getSecureString("license_meter_readings_enabled", null));
        assertTrue(server.requests().contains("ROUTER GetMeasurePoints"));

        // a manual reading of meter 68500643 goes up through the router with the next sync
        TestSession.storeManualEnergyReading(db, db.getTypedDao(Meter.class).queryForEq("syncid", "1001").get(0));
        assertNull(TestSession.runSync(injected.clientProvider.createIncrementalSession()));
        // The Body of the first orderexecutions upload holds the status array; its first entry is
        // the manual reading.
        JsonObject status = server.uploads("orderexecutions").get(0).getAsJsonObject("Body").getAsJsonArray("MeterOrderStatuses").get(0).getAsJsonObject();
        assertTrue(status.get("Meter").getAsString().endsWith("1001"));
        assertEquals(12345L, status.getAsJsonArray("RegisterValues").get(0).getAsJsonObject().get("OriginValue").getAsLong());
        // Once uploaded, the order execution is removed from the phone.
        assertEquals(0, db.getTypedDao(OrderExecution.class).countOf());
        // Every logged request carries the "ROUTER " prefix, so none of them reached the REST
        // service.
        assertTrue("nothing passed the REST handshake", server.requests().stream().allMatch(r -> r.startsWith("ROUTER ")));
    }
}
