package com.selvomex.readyapp.sync;


import com.google.gson.JsonObject;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.OrderExecution;
import com.selvomex.readyapp.error.DefaultAppException;
import com.selvomex.readyapp.ui.FeatureFlags;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.ui.QRscanActivity;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Registration by QR text and the full sync, through the app's own screens and sync classes, against
 * the back-end server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    private BackendServer server;
    private App app;
    private PersistenceManager db;
    /**
     * A session factory; each createIncrementalSession call gives a new sync session.
     */
    private SyncFactory syncFactory;

    @Before
    public void setUp() throws Exception {
        com.selvomex.readyapp.StartSteps.newProcess();
        // Only the REST service is started here; the router is not.
        server = new BackendServer(new InputStreamReader(getClass().getResourceAsStream("server-data.json"), StandardCharsets.UTF_8)).start();
        app = (App) RuntimeEnvironment.getApplication();
        RetrieveMeasurePointCountManager injected = new RetrieveMeasurePointCountManager(app);
        db = injected.persistence;
        syncFactory = injected.clientProvider;
        // this phone's Android id, which registration sends to the server
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // the access code opens the database, as the launcher's code pad does
        assertTrue(db.loadKeys("2580"));
    }

    @After
    public void tearDown() {
        // Closes the server that setUp started, after every test.
        server.close();
    }

    @Test
    public void registrationWithQrTextStoresTheSettings() throws Exception {
        QRscanActivity scan = StartSteps.scanQrCode(server.qrText(), "Field phone 3");

        assertTrue("registration finished", scan.isFinishing());
        // The service URL is stored in parts: host, path and port, with the port kept as a string,
        // next to the pinned fingerprint and the token.
        assertEquals(new java.net.URL(server.serviceUrl()).getHost(), db.getSecureString("server_host_name", null));
        assertEquals("/ready", db.getSecureString("server_path", null));
        assertEquals(String.valueOf(server.getPort()), db.getSecureString("server_port", null));
        assertEquals(server.getFingerprint(), db.getSecureString("server_ssl_fingerprint", null));
        assertEquals(server.getToken(), db.getSecureString("server_token", null));
        JsonObject device = server.devices().values().iterator().next();
        // The device name entered at the scan reaches the server's device record.
        assertEquals("Field phone 3", device.get("DeviceName").getAsString());
    }

    @Test
    public void wrongCertificateFingerprintIsRefused() throws Exception {
        // A reversed fingerprint no longer matches the server's certificate.
        String otherFingerprint = new StringBuilder(server.getFingerprint()).reverse().toString();
        QRscanActivity scan = StartSteps.scanQrCode(server.qrText(otherFingerprint), "Field phone 3");

        // On a refused certificate the scan screen stays open, no token is stored and the server
        // records neither a request nor a device.
        assertFalse(scan.isFinishing());
        assertNull(db.getSecureString("server_token", null));
        assertTrue("no request passed the TLS handshake", server.requests().isEmpty());
        assertTrue(server.devices().isEmpty());
    }

    @Test
    public void fullSyncDownloadsMetersAndGroupsUploadsReadingsAndGrantsNoLicence() throws Exception {
        StartSteps.scanQrCode(server.qrText(), "Field phone 3");

        // FeatureFlags reads what the sync stores, so its answer turns from false to true across
        // the first sync with no other call.
        assertFalse("no manager version before the sync", FeatureFlags.isDeviceCheckEnabled());
        SyncSession first = syncFactory.createIncrementalSession();
        assertNull(TestSession.runSync(first));
        assertTrue("screen gates follow what the sync stored", FeatureFlags.isDeviceCheckEnabled());

        assertEquals(sortedOf("68500643", "68500644", "71200010", "71200099"), meterSerials());
        List<String> groups = new ArrayList<>();
        for (Group g : db.getTypedDao(Group.class).queryForAll()) groups.add(g.syncId);
        Collections.sort(groups);
        assertEquals(sortedOf("7", "9"), groups);
        // Each of the six licence flags is stored as the string "false" rather than left absent.
        for (String flag : new String[]{"license_meter_readings_enabled", "license_logger_readings_enabled",
                "license_repeater_pairing_enabled", "license_meter_exchange_enabled", "license_ami_enabled", "license_amr_enabled"}) {
            assertEquals(flag, "false", db.getSecureString(flag, null));
        }
        // The cast requires the factory's session to be a BaseSyncManager; its security object
        // then reports no reading rights and no full access.
        assertFalse(((BaseSyncManager) first).security.isAnyReadingEnabled());
        assertFalse(((BaseSyncManager) first).security.hasFullAccess());
        assertFalse("no frequency licence", server.requests().stream().anyMatch(r -> r.contains("frequencylicenses")));

        // a manual reading of meter 68500643 is held by the app and goes up with the next sync
        TestSession.storeManualEnergyReading(db, db.getTypedDao(Meter.class).queryForEq("syncid", "1001").get(0));

        assertNull(TestSession.runSync(syncFactory.createIncrementalSession()));

        List<JsonObject> uploaded = server.uploads("orderexecutions");
        // There is exactly one upload, carrying the reading under OBIS 6.8.0 with origin value
        // 12345 for the meter whose reference ends in 1001.
        assertEquals(1, uploaded.size());
        JsonObject status = uploaded.get(0).getAsJsonObject("Body").getAsJsonArray("MeterOrderStatuses").get(0).getAsJsonObject();
        assertTrue(status.get("Meter").getAsString().endsWith("1001"));
        JsonObject value = status.getAsJsonArray("RegisterValues").get(0).getAsJsonObject();
        assertEquals("6.8.0", value.get("ObisCode").getAsString());
        assertEquals(12345L, value.get("OriginValue").getAsLong());
        assertEquals("uploaded readings leave the phone", 0, db.getTypedDao(OrderExecution.class).countOf());
    }

    @Test
    public void serverVersionOutsideTheWindowIsRefused() throws Exception {
        StartSteps.scanQrCode(server.qrText(), "Field phone 3");
        // The version is changed after registration, so only the following sync meets it.
        server.setApiVersion("1.7.4");

        Exception error = TestSession.runSync(syncFactory.createIncrementalSession());

        assertTrue(String.valueOf(error), error instanceof DefaultAppException);
        // The refused version stops the sync before any measurepoints request, so no meter is
        // stored.
        assertEquals(0, db.getTypedDao(Meter.class).countOf());
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("measurepoints")));
    }

    /**
     * Decrypts each stored serial number with the database cipher and sorts the results, so the
     * comparison ignores query order.
     */
    private List<String> meterSerials() throws Exception {
        List<String> serials = new ArrayList<>();
        for (Meter m : db.getTypedDao(Meter.class).queryForAll()) serials.add(db.getCipher().decrypt(m.serialNumber));
        Collections.sort(serials);
        return serials;
    }

    /**
     * Sorts the expected values in the same way as meterSerials and the group list are sorted.
     */
    private static List<String> sortedOf(String... values) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, values);
        Collections.sort(list);
        return list;
    }
}
