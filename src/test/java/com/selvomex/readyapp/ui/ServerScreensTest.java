/*
 * Drives the app's screens under Robolectric against a local BackendServer loaded from a JSON
 * fixture. Each test builds activities by hand and feeds each one the intent that the previous
 * screen started. It waits for background work with the await helper and the statically imported
 * idle step. The scan helper delivers a decoded QR result through the barcode view's private
 * result handler and confirms the device name, which registers the phone before any sync.
 * sendReceive takes a count-screen intent through to a transfer screen whose status text has been
 * filled. setUp starts a new server before every test and tearDown closes it, so each test talks
 * to its own server instance.
 */
package com.selvomex.readyapp.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Group;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.ui.synchronization.SyncRetrieveMeasurePointCountActivity;
import com.selvomex.readyapp.ui.synchronization.TransferDataActivity;
import com.selvomex.readyapp.ui.synchronization.TransferDataFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.standin.BackendServer;

import static com.selvomex.readyapp.StartSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Against the back-end server stand-in: the wizard's QR scan registers the phone and the
 * server settings show the host; send/receive on the home screen runs the full sync to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {

    private BackendServer server;
    private App app;

    @Before
    public void setUp() throws Exception {
        // The fixture is read from the classpath as UTF-8, and the BackendServer returned by
        // start() is the one kept in the field.
        server = new BackendServer(new InputStreamReader(getClass().getResourceAsStream(
                "/com/selvomex/readyapp/sync/server-data.json"), StandardCharsets.UTF_8)).start();
        app = (App) RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID is written, so any code that reads the device id sees the same
        // non-empty value in every run.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The camera permission is granted up front, so camera permission checks pass when the
        // scan screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        StartSteps.freshTransferScreen();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void wizardScanRegistersAndServerSettingsShowHost() throws Exception {
        newProcess();
        bindReaderService();
        StartupActivity launcher = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The same code is entered twice at the launcher. awaitStartedActivity then returns the
        // intent the launcher started, and that intent builds the wizard.
        enterCode(launcher, "2580");
        enterCode(launcher, "2580");
        StartupWizardActivity wizard = Robolectric.buildActivity(StartupWizardActivity.class, awaitStartedActivity(launcher)).setup().get();

        wizard.findViewById(R.id.btn_scan_qr_code).performClick();
        Intent scanIntent = shadowOf(wizard).getNextStartedActivity();
        // The scan screen is started with requestCode 1 as an intent extra. The other tests build
        // the same intent by hand to reach the scan screen directly.
        assertEquals(1, scanIntent.getIntExtra("requestCode", 0));
        QRscanActivity scan = scan(scanIntent, server.qrText(), "Field phone 3");
        assertTrue("registration finished", scan.isFinishing());
        // Exactly one device is registered once the scan screen has finished.
        assertEquals(1, server.devices().size());
        // Hand-built activities do not pass results to each other, so the scan's result code is
        // handed back to the wizard by hand. Only after that does the sync button become visible.
        shadowOf(wizard).receiveResult(scanIntent, shadowOf(scan).getResultCode(), null);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.btn_start_sync).getVisibility());

        // The wizard's sync step; the count screen's result reaches the wizard once the transfer closes.
        wizard.findViewById(R.id.btn_start_sync).performClick();
        Intent countIntent = shadowOf(wizard).getNextStartedActivity();
        TransferDataActivity transfer = sendReceive(countIntent);
        assertEquals(transfer.getString(R.string.sending_receiving_data_complete), text(transfer, R.id.sync_status));
        transfer.findViewById(R.id.btn_close).performClick();
        // The count screen's result is fed in as RESULT_CANCELED. The wizard's completing button
        // must be visible after it.
        shadowOf(wizard).receiveResult(countIntent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.btn_complete_wizard).getVisibility());
        wizard.findViewById(R.id.btn_complete_wizard).performClick();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(wizard).getNextStartedActivity()).setup().get();

        shadowOf(home).clickMenuItem(R.id.menu_server_settings);
        ServerSettingsActivity settings = Robolectric.buildActivity(ServerSettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        android.view.ViewGroup serverTable = settings.findViewById(R.id.tableDataServer);
        // The table is read only after idle(0), so queued work that fills and lays out the rows
        // has run before their tops are compared.
        idle(0);
        // Row 1 having a greater top than row 0 shows the rows stack vertically rather than side
        // by side.
        assertTrue("rows stacked", serverTable.getChildAt(1).getTop() > serverTable.getChildAt(0).getTop());
        String shown = texts(serverTable);
        // texts() ends each TextView's text with "\n", so host + "\n" matches a view whose text
        // ends with the host. For example, the host "localhost" matches a cell reading
        // "localhost".
        assertTrue(shown, shown.contains(new java.net.URL(server.serviceUrl()).getHost() + "\n"));
        assertTrue(shown, shown.contains(server.getPort() + "\n"));
    }

    @Test
    public void sendReceiveRunsFullSyncToItsEnd() throws Exception {
        // The returned PersistenceManager is kept to count the synced rows at the end.
        PersistenceManager db = TestSession.logIn("2580");
        // The phone is registered through the scan screen directly, without going through the
        // wizard.
        scan(new Intent(app, QRscanActivity.class).putExtra("requestCode", 1), server.qrText(), "Field phone 3");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(0);

        home.findViewById(R.id.mainmenu_button1).performClick();
        Intent countIntent = shadowOf(home).getNextStartedActivity();
        // Send/receive on the home screen starts the count screen, not the transfer screen.
        assertEquals(SyncRetrieveMeasurePointCountActivity.class.getName(), countIntent.getComponent().getClassName());
        TransferDataActivity transfer = sendReceive(countIntent);

        assertEquals(transfer.getString(R.string.sending_receiving_data_complete), text(transfer, R.id.sync_status));
        android.widget.ProgressBar bar = transfer.findViewById(R.id.progress_sync);
        // A determinate bar at 100 shows the transfer reported its final progress, not just a
        // status text.
        assertTrue(!bar.isIndeterminate() && bar.getProgress() == 100);
        // After the full sync with this fixture, 4 meters and 2 groups are stored.
        assertEquals(4, db.getTypedDao(Meter.class).countOf());
        assertEquals(2, db.getTypedDao(Group.class).countOf());
    }

    @Test
    public void transferLeftAsItsSyncEndsSyncsAfreshNextTime() throws Exception {
        TestSession.logIn("2580");
        scan(new Intent(app, QRscanActivity.class).putExtra("requestCode", 1), server.qrText(), "Field phone 3");
        // The transfer screen is opened directly with the same sync-all extra that the count
        // screen sets when it hands over.
        Intent intent = new Intent(app, TransferDataActivity.class).putExtra("EXTRA_SYNC_ALL_MEASURE_POINTS", true);
        TransferDataActivity first = Robolectric.buildActivity(TransferDataActivity.class, intent).setup().get();
        // currentSync is a static field, read with get(null), that holds the running AsyncTask, so
        // the test can watch that exact task.
        Field current = TransferDataFragment.class.getDeclaredField("currentSync");
        current.setAccessible(true);
        android.os.AsyncTask<?, ?, ?> running = (android.os.AsyncTask<?, ?, ?>) current.get(null);
        // AsyncTask's private mFuture is done once the background work has returned. Polling it
        // (at most 1200 × 50 ms = 60 s) stops the test in the window where the result is posted
        // but not yet handled on the main looper.
        Field future = android.os.AsyncTask.class.getDeclaredField("mFuture");
        future.setAccessible(true);
        for (int i = 0; i < 1200 && !((java.util.concurrent.Future<?>) future.get(running)).isDone(); i++) Thread.sleep(50);
        // the user leaves as the sync ends, before its result reaches the screen
        first.onBackPressed();
        // This waits up to 100 × 20 ms = 2 s for the back press to clear currentSync.
        for (int i = 0; i < 100 && current.get(null) != null; i++) Thread.sleep(20);
        Thread.sleep(200); // cancelSync's thread has ended
        // await idles the main looper, so the old task's queued result is handled even though its
        // screen is gone. FINISHED confirms that the task ended.
        await(() -> running.getStatus() == android.os.AsyncTask.Status.FINISHED);

        TransferDataActivity again = Robolectric.buildActivity(TransferDataActivity.class, intent).setup().get();
        // A fresh task in currentSync shows the ended sync left nothing in the way of the next
        // one.
        assertNotNull("a new sync runs", current.get(null));
        await(() -> !text(again, R.id.sync_status).isEmpty());
        assertEquals(again.getString(R.string.sending_receiving_data_complete), text(again, R.id.sync_status));
    }

    @Test
    public void countScreenLeftAndResumedWhileCountingStillHandsOver() throws Exception {
        TestSession.logIn("2580");
        scan(new Intent(app, QRscanActivity.class).putExtra("requestCode", 1), server.qrText(), "Field phone 3");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(0);

        home.findViewById(R.id.mainmenu_button1).performClick();
        // the user leaves the count screen and comes back before the server's count arrives
        SyncRetrieveMeasurePointCountActivity count = Robolectric.buildActivity(SyncRetrieveMeasurePointCountActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().pause().resume().get();
        // A one-element array lets the lambda store the intent it found, because a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // The count screen moves on only when the server's count arrives, so the next started
        // activity is polled.
        await(() -> (next[0] = shadowOf(count).getNextStartedActivity()) != null);
        assertEquals(TransferDataActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /** The code scanned on the scan screen (delivered as the camera decoder does), then the device name confirmed. */
    private static QRscanActivity scan(Intent intent, String qrText, String deviceName) throws Exception {
        QRscanActivity scan = Robolectric.buildActivity(QRscanActivity.class, intent).setup().get();
        BarcodeView view = ((DecoratedBarcodeView) scan.findViewById(R.id.barcode_scanner)).getBarcodeView();
        // resultHandler is private to BarcodeView. Posting zxing_decode_succeeded with a
        // BarcodeResult to it delivers the QR text the way a camera decode does, without any
        // camera frame.
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        Message.obtain((Handler) handler.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(qrText, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        // After idling, the latest dialog is the device-name dialog that the scan screen opened
        // for the decoded code.
        idle(10);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.device_name)).setText(deviceName);
        nameDialog.findViewById(R.id.dialog_ok).performClick();
        // The scan screen finishing is taken as the end of registration, and callers then check
        // the server's device list.
        await(scan::isFinishing);
        return scan;
    }

    /** Send/receive: the count screen hands over to the transfer screen, which runs the sync to its end. */
    private static TransferDataActivity sendReceive(Intent countIntent) throws Exception {
        SyncRetrieveMeasurePointCountActivity count = Robolectric.buildActivity(SyncRetrieveMeasurePointCountActivity.class, countIntent).setup().get();
        Intent[] next = new Intent[1];
        // This loops until the count screen starts its next activity. getNextStartedActivity
        // consumes the intent, so the found intent is kept in next[0].
        await(() -> (next[0] = shadowOf(count).getNextStartedActivity()) != null);
        assertEquals(TransferDataActivity.class.getName(), next[0].getComponent().getClassName());
        // the server counted 4 measure points, within AppConfig.maxMeasurePointCount: all of them are transferred
        assertTrue(next[0].getBooleanExtra("EXTRA_SYNC_ALL_MEASURE_POINTS", false));
        TransferDataActivity transfer = Robolectric.buildActivity(TransferDataActivity.class, next[0]).setup().get();
        // A non-empty status marks that the sync posted its outcome. Callers then compare it with
        // the completion string.
        await(() -> !text(transfer, R.id.sync_status).isEmpty());
        return transfer;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String texts(View v) {
        // Each TextView adds its text plus "\n", child groups are walked depth-first in child
        // order, and other views add nothing. For example, a row holding "Port" and "8080" yields
        // "Port\n8080\n".
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
        }
        return sb.toString();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each of up to 1200 rounds idles the main looper, checks the condition, then sleeps 50 ms
        // to give background threads real time. That adds up to at least 60 s of sleeping before
        // "timed out".
        for (int i = 0; i < 1200; i++) {
            // Idling comes before the check, so results that background threads posted to the main
            // looper are handled before the condition is read.
            idle(20);
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
