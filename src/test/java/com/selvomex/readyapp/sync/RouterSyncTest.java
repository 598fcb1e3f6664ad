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
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.db.model.OrderExecution;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.orderexecution.OrderExecutionUtil;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    @After
    public void tearDown() {
        if (server != null) server.close();
    }

    @Test
    public void registrationAndSyncGoThroughTheRouter() throws Exception {
        com.selvomex.readyapp.StartSteps.newProcess();
        server = new BackendServer(new InputStreamReader(getClass().getResourceAsStream("server-data.json"), StandardCharsets.UTF_8)).start().startRouter();
        App app = (App) RuntimeEnvironment.getApplication();
        RetrieveMeasurePointCountManager injected = new RetrieveMeasurePointCountManager(app);
        PersistenceManager db = injected.persistence;
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // a phone with 512 MB free (Robolectric reports none, and the router client refuses what would not fit)
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        memory.availMem = 512L * 1024 * 1024;
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertTrue(db.hasKey("2580"));

        String otherRestFingerprint = new StringBuilder(server.getFingerprint()).reverse().toString();
        QRscanActivity scan = scan(app, server.routerQrText(otherRestFingerprint), "Field phone 3");
        assertTrue("registration finished", scan.isFinishing());
        assertEquals("Field phone 3", server.devices().values().iterator().next().get("DeviceName").getAsString());

        assertNull(runSync(injected.clientProvider.createIncrementalSession()));

        List<String> serials = new ArrayList<>();
        for (Meter m : db.getTypedDao(Meter.class).queryForAll()) serials.add(db.getConnection().decrypt(m.serialNumber));
        Collections.sort(serials);
        assertEquals(java.util.Arrays.asList("68500643", "68500644", "71200010", "71200099"), serials);
        assertEquals("false", db.getStringOrDefault("license_meter_readings_enabled", null));
        assertTrue(server.requests().contains("ROUTER GetMeasurePoints"));

        // a manual reading of meter 68500643 goes up through the router with the next sync
        Meter meter = db.getTypedDao(Meter.class).queryForEq("syncid", "1001").get(0);
        RegisterValue energy = new RegisterValue();
        energy.obisCode = "6.8.0";
        energy.value = new java.math.BigDecimal("123.45");
        energy.unit = energy.originUnit = "kWh";
        energy.originValue = "12345";
        energy.originScale = -2;
        Date readTime = new Date();
        energy.readTime = com.selvomex.readyapp.util.DateUtils.formatTimestamp(readTime);
        OrderExecutionUtil.createOrderExecution(db, new CachedMeter(meter), Collections.singletonList(energy), readTime, true);
        assertNull(runSync(injected.clientProvider.createIncrementalSession()));
        JsonObject status = server.uploads("orderexecutions").get(0).getAsJsonObject("Body").getAsJsonArray("MeterOrderStatuses").get(0).getAsJsonObject();
        assertTrue(status.get("Meter").getAsString().endsWith("1001"));
        assertEquals(12345L, status.getAsJsonArray("RegisterValues").get(0).getAsJsonObject().get("OriginValue").getAsLong());
        assertEquals(0, db.getTypedDao(OrderExecution.class).countOf());
        assertTrue("nothing passed the REST handshake", server.requests().stream().allMatch(r -> r.startsWith("ROUTER ")));
    }

    /** Scans the QR text on the server settings' scan screen and confirms the device name. */
    private static QRscanActivity scan(App app, String qrText, String deviceName) throws Exception {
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
        SyncSession.SyncTask task = session.startSync(new SyncSession.SyncListener() {
            @Override public void onStart(SyncSession.SyncTask t) { done[0] = true; }
            @Override public void onResult(SyncSession.SyncTask t, SyncSession.ProgressTracker p) { }
            @Override public void onCancel(SyncSession.SyncTask t) { done[0] = true; }
            @Override public void onFinish(SyncSession.SyncTask t) { done[0] = true; }
        });
        await(() -> done[0]);
        return task.getError();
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
