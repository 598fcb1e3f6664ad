package com.selvomex.readyapp.sync;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.OrderExecution;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.error.DefaultAppException;
import com.selvomex.readyapp.orderexecution.OrderExecutionUtil;
import com.selvomex.readyapp.ui.FeatureFlags;
import com.selvomex.readyapp.ui.QRscanActivity;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration by QR text and the full sync, through the app's own screens and sync classes, against
 * the back-end server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    private BackendServer server;
    private App app;
    private PersistenceManager db;
    private SyncFactory syncFactory;

    @Before
    public void setUp() throws Exception {
        com.selvomex.readyapp.StartSteps.newProcess();
        server = new BackendServer(new InputStreamReader(getClass().getResourceAsStream("server-data.json"), StandardCharsets.UTF_8)).start();
        app = (App) RuntimeEnvironment.getApplication();
        RetrieveMeasurePointCountManager injected = new RetrieveMeasurePointCountManager(app);
        db = injected.persistence;
        syncFactory = injected.clientProvider;
        // this phone's Android id, which registration sends to the server
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // the access code opens the database, as the launcher's code pad does
        assertTrue(db.hasKey("2580"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void registrationWithQrTextStoresTheSettings() throws Exception {
        QRscanActivity scan = scan(server.qrText(), "Field phone 3");

        assertTrue("registration finished", scan.isFinishing());
        assertEquals(new java.net.URL(server.serviceUrl()).getHost(), db.getStringOrDefault("server_host_name", null));
        assertEquals("/ready", db.getStringOrDefault("server_path", null));
        assertEquals(String.valueOf(server.getPort()), db.getStringOrDefault("server_port", null));
        assertEquals(server.getFingerprint(), db.getStringOrDefault("server_ssl_fingerprint", null));
        assertEquals(server.getToken(), db.getStringOrDefault("server_token", null));
        JsonObject device = server.devices().values().iterator().next();
        assertEquals("Field phone 3", device.get("DeviceName").getAsString());
    }

    @Test
    public void wrongCertificateFingerprintIsRefused() throws Exception {
        String otherFingerprint = new StringBuilder(server.getFingerprint()).reverse().toString();
        QRscanActivity scan = scan(server.qrText(otherFingerprint), "Field phone 3");

        assertFalse(scan.isFinishing());
        assertNull(db.getStringOrDefault("server_token", null));
        assertTrue("no request passed the TLS handshake", server.requests().isEmpty());
        assertTrue(server.devices().isEmpty());
    }

    @Test
    public void fullSyncDownloadsMetersAndGroupsUploadsReadingsAndGrantsNoLicence() throws Exception {
        scan(server.qrText(), "Field phone 3");

        assertFalse("no manager version before the sync", FeatureFlags.isDeviceCheckEnabled());
        SyncSession first = syncFactory.createIncrementalSession();
        assertNull(runSync(first));
        assertTrue("screen gates follow what the sync stored", FeatureFlags.isDeviceCheckEnabled());

        assertEquals(sortedOf("68500643", "68500644", "71200010", "71200099"), meterSerials());
        List<String> groups = new ArrayList<>();
        for (Group g : db.getTypedDao(Group.class).queryForAll()) groups.add(g.syncId);
        Collections.sort(groups);
        assertEquals(sortedOf("7", "9"), groups);
        for (String flag : new String[]{"license_meter_readings_enabled", "license_logger_readings_enabled",
                "license_repeater_pairing_enabled", "license_meter_exchange_enabled", "license_ami_enabled", "license_amr_enabled"}) {
            assertEquals(flag, "false", db.getStringOrDefault(flag, null));
        }
        assertFalse(((BaseSyncManager) first).security.isAnyReadingEnabled());
        assertFalse(((BaseSyncManager) first).security.hasFullAccess());
        assertFalse("no frequency licence", server.requests().stream().anyMatch(r -> r.contains("frequencylicenses")));

        // a manual reading of meter 68500643 is held by the app and goes up with the next sync
        Meter meter = db.getTypedDao(Meter.class).queryForEq("syncid", "1001").get(0);
        Date readTime = new Date();
        RegisterValue energy = new RegisterValue();
        energy.obisCode = "6.8.0";
        energy.value = new java.math.BigDecimal("123.45");
        energy.unit = energy.originUnit = "kWh";
        energy.originValue = "12345";
        energy.originScale = -2;
        energy.readTime = com.selvomex.readyapp.util.DateUtils.formatTimestamp(readTime);
        OrderExecutionUtil.createOrderExecution(db, new CachedMeter(meter), Collections.singletonList(energy), readTime, true);

        assertNull(runSync(syncFactory.createIncrementalSession()));

        List<JsonObject> uploaded = server.uploads("orderexecutions");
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
        scan(server.qrText(), "Field phone 3");
        server.setApiVersion("1.7.4");

        Exception error = runSync(syncFactory.createIncrementalSession());

        assertTrue(String.valueOf(error), error instanceof DefaultAppException);
        assertEquals(0, db.getTypedDao(Meter.class).countOf());
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("measurepoints")));
    }

    /** Scans the QR text on the server settings' scan screen and confirms the device name. */
    private QRscanActivity scan(String qrText, String deviceName) throws Exception {
        Intent intent = new Intent(app, QRscanActivity.class).putExtra("requestCode", 1);
        QRscanActivity scan = Robolectric.buildActivity(QRscanActivity.class, intent).create().get();
        scan.onBarcodeResult(new BarcodeResult(new Result(qrText, null, null, BarcodeFormat.QR_CODE), null));
        idle();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.device_name)).setText(deviceName);
        nameDialog.findViewById(R.id.dialog_ok).performClick();
        await(() -> scan.isFinishing() || ShadowDialog.getLatestDialog() != nameDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return scan;
    }

    /** Runs a sync session to its end; returns its error, null on success. */
    private static Exception runSync(SyncSession session) throws Exception {
        final boolean[] done = new boolean[1];
        final SyncSession.SyncTask[] task = new SyncSession.SyncTask[1];
        task[0] = session.startSync(new SyncSession.SyncListener() {
            @Override public void onStart(SyncSession.SyncTask t) { done[0] = true; }
            @Override public void onResult(SyncSession.SyncTask t, SyncSession.ProgressTracker p) { }
            @Override public void onCancel(SyncSession.SyncTask t) { done[0] = true; }
            @Override public void onFinish(SyncSession.SyncTask t) { done[0] = true; }
        });
        await(() -> done[0]);
        return task[0].getError();
    }

    private List<String> meterSerials() throws Exception {
        List<String> serials = new ArrayList<>();
        for (Meter m : db.getTypedDao(Meter.class).queryForAll()) serials.add(db.getConnection().decrypt(m.serialNumber));
        Collections.sort(serials);
        return serials;
    }

    private static List<String> sortedOf(String... values) {
        List<String> list = new ArrayList<>();
        Collections.addAll(list, values);
        Collections.sort(list);
        return list;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
