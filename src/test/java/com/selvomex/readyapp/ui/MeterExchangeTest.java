package com.selvomex.readyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeActivity;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeEditFragment;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeSelectionActivity;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeViewFragment;
import com.selvomex.readyapp.ui.synchronization.TransferDataActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.standin.BackendServer;

/**
 * G2, G3, G4 with B5 and B6: a meter exchange is recorded with old and new readings and a photo,
 * submitted to the server stand-in, and its receipt downloaded. The server grants no meter-exchange
 * licence, so home refuses the job and the test starts at the screen behind that gate.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterExchangeTest {

    private BackendServer server;
    static com.selvomex.readyapp.db.PersistenceManager DB;

    @After
    public void stopServer() {
        if (server != null) server.close();
    }

    @Test
    public void exchangeIsRecordedSubmittedAndItsReceiptDownloaded() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        DB = TestSession.logIn("2468");
        App app = App.getInstance();
        server = new BackendServer(new InputStreamReader(getClass().getResourceAsStream("meter-exchange-server.json"), StandardCharsets.UTF_8)).start();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        register(server.qrText());
        transfer(new Intent(app, TransferDataActivity.class).putExtra("EXTRA_SYNC_ALL_MEASURE_POINTS", true));

        // the old meter from the selection's search tab
        MeterExchangeSelectionActivity selection = Robolectric.buildActivity(MeterExchangeSelectionActivity.class).setup().get();
        assertFalse(selection.securityManager.getFeatures().contains(LoginManager.Feature.MeterExchange));
        ListFragment search = (ListFragment) selection.getSupportFragmentManager().getFragments().get(0);
        MeterScreensTest.awaitRows(search, 1); // the stock meter has no measure point
        ListView rows = search.getListView();
        int row = position(search, "68500643");
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, -1);
        ActivityController<MeterExchangeActivity> screen = Robolectric.buildActivity(MeterExchangeActivity.class,
                shadowOf(selection).getNextStartedActivity()).setup();
        StartSteps.idle(0);
        MeterExchangeEditFragment form = (MeterExchangeEditFragment) current(screen.get());

        form.getView().findViewById(R.id.btn_request_enter_manual_reading_old_meter).performClick();
        manualReading(screen.get(), R.id.register_energy1, "4711");
        dbg(form, "afterOld");
        ((EditText) form.getView().findViewById(R.id.new_meter_serialnumber_autocomplete)).setText("68500990");
        dbg(form, "afterSerial");
        form.getView().findViewById(R.id.btn_request_enter_manual_reading_new_meter).performClick();
        manualReading(screen.get(), R.id.register_energy1, "12");
        ((Spinner) form.getView().findViewById(R.id.spinner_reason)).setSelection(1);
        ((EditText) form.getView().findViewById(R.id.installer)).setText("T. Jensen");

        dbg(form, "beforeImage");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(screen.get()).clickMenuItem(R.id.menu_aquire_image);
        Intent chooser = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(screen.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        System.out.println("DBG view=" + form.getView() + " current=" + current(screen.get()) + " finishing=" + screen.get().isFinishing());
        await(() -> form.getView() != null && ((androidx.recyclerview.widget.RecyclerView) form.getView()
                .findViewById(R.id.image_recycler_view)).getAdapter().getItemCount() >= 1);

        dbg(form, "beforeContinue");
        { java.lang.reflect.Field f = MeterExchangeEditFragment.class.getDeclaredField("presenter"); f.setAccessible(true);
          com.selvomex.readyapp.db.model.MeterExchange x = ((com.selvomex.readyapp.meterexchange.MeterExchangeView) f.get(form)).getExchange();
          System.out.println("DBG2 reason=" + x.reason + " old=" + x.oldMeterReadTime + " new=" + x.newMeterReadTime + " newSite=" + x.newSite + " tech=" + x.technician + " note=" + x.note + " newSerial=" + x.newMeterSerialNumber + " oldR=" + x.oldMeterReading + " newR=" + x.newMeterReading); }
        form.getView().findViewById(R.id.btn_continue_meter_exchange).performClick();
        StartSteps.idle(1000);
        { java.lang.reflect.Field f = MeterExchangeEditFragment.class.getDeclaredField("presenter"); f.setAccessible(true);
          Object p = f.get(form); StringBuilder sb = new StringBuilder();
          for (String n : new String[]{"isSaving", "isValidating", "view"}) { java.lang.reflect.Field g = p.getClass().getDeclaredField(n); g.setAccessible(true); sb.append(n + "=" + g.get(p) + " "); }
          System.out.println("DBG3 " + sb + " state=" + ((com.selvomex.readyapp.meterexchange.MeterExchangeView) p).getExchange().state + " id=" + ((com.selvomex.readyapp.meterexchange.MeterExchangeView) p).getExchange().getId() + " frags=" + screen.get().getSupportFragmentManager().getFragments() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); }
        await(() -> current(screen.get()) instanceof MeterExchangeViewFragment && current(screen.get()).getView() != null);
        Fragment approve = current(screen.get());
        await(() -> approve.getView().findViewById(R.id.btn_perform_meter_exchange).isShown());
        approve.getView().findViewById(R.id.btn_perform_meter_exchange).performClick();
        Intent submit = awaitForResult(screen.get());
        assertEquals(3, submit.getIntExtra("requestCode", 0));
        Activity transfer = transfer(submit);
        shadowOf(screen.get()).receiveResult(submit, shadowOf(transfer).getResultCode(), shadowOf(transfer).getResultIntent());

        List<JsonObject> exchanges = server.uploads("meterexchanges");
        assertEquals(1, exchanges.size());
        JsonObject stored = exchanges.get(0).getAsJsonObject("Body");
        assertEquals("68500643", stored.get("OldMeterSerialNumber").getAsString());
        assertEquals("68500990", stored.get("NewMeterSerialNumber").getAsString());
        assertEquals(1, server.uploads("meterexchanges/images").size());

        // the receipt screen downloads the receipt
        Intent receiptIntent = shadowOf(screen.get()).getNextStartedActivity();
        ActivityController<MeterExchangeActivity> receipt = Robolectric.buildActivity(MeterExchangeActivity.class, receiptIntent).setup();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Fragment view = current(receipt.get());
        await(() -> view.getView().findViewById(R.id.btn_perform_meter_exchange).isShown());
        view.getView().findViewById(R.id.btn_perform_meter_exchange).performClick();
        Intent download = awaitForResult(receipt.get());
        assertEquals(4, download.getIntExtra("requestCode", 0));
        Activity downloading = transfer(download);
        shadowOf(receipt.get()).receiveResult(download, shadowOf(downloading).getResultCode(), shadowOf(downloading).getResultIntent());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        await(() -> downloads.listFiles() != null && downloads.listFiles().length == 1);
        String pdf = new String(Files.readAllBytes(downloads.listFiles()[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("68500643"));
    }

    /** The manual reading screen the exchange form opened: one register entered, saved, its result handed back. */
    private static void manualReading(MeterExchangeActivity host, int register, String value) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ManualMeterReadingActivity.class.getName(), started.intent.getComponent().getClassName());
        ManualMeterReadingActivity entry = Robolectric.buildActivity(ManualMeterReadingActivity.class, started.intent).setup().get();
        ((EditText) entry.findViewById(register)).setText(value);
        entry.findViewById(R.id.btn_save_manual_meter_reading).performClick();
        assertTrue(entry.isFinishing());
        shadowOf(host).receiveResult(started.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        StartSteps.idle(0);
    }

    /** Runs the transfer screen until its sync has ended and it has finished (the close button where it stays). */
    private static Activity transfer(Intent intent) throws Exception {
        ActivityController<TransferDataActivity> controller = Robolectric.buildActivity(TransferDataActivity.class, intent).setup();
        TransferDataActivity activity = controller.get();
        await(() -> activity.isFinishing() || ((TextView) activity.findViewById(R.id.sync_status)).length() > 0);
        System.err.println("TRANSFER " + ((android.widget.TextView) activity.findViewById(R.id.sync_status)).getText() + " / " + ((android.widget.TextView) activity.findViewById(R.id.sync_status_details)).getText() + " meters=" + DB.getTypedDao(com.selvomex.readyapp.db.model.Meter.class).countOf());
        if (!activity.isFinishing()) activity.findViewById(R.id.btn_close).performClick();
        return activity;
    }

    private static void register(String qrText) throws Exception {
        Intent intent = new Intent(App.getInstance(), QRscanActivity.class).putExtra("requestCode", 1);
        QRscanActivity scan = Robolectric.buildActivity(QRscanActivity.class, intent).create().get();
        scan.onBarcodeResult(new BarcodeResult(new Result(qrText, null, null, BarcodeFormat.QR_CODE), null));
        StartSteps.idle(10);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.device_name)).setText("Field phone 3");
        nameDialog.findViewById(R.id.dialog_ok).performClick();
        await(scan::isFinishing);
    }

    private static Intent awaitForResult(Activity host) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult[] started = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        await(() -> (started[0] = shadowOf(host).getNextStartedActivityForResult()) != null);
        return started[0].intent;
    }

    private static int position(ListFragment list, String serial) {
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            if (MeterScreensTest.texts(list.getListAdapter().getView(i, null, list.getListView())).contains(serial)) return i;
        }
        throw new AssertionError(serial + " not listed");
    }

    private static File photo() throws Exception {
        File file = new File(App.getInstance().getCacheDir(), "meter.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static void dbg(Fragment form, String at) throws Exception {
        java.lang.reflect.Field f = MeterExchangeEditFragment.class.getDeclaredField("presenter"); f.setAccessible(true);
        Object p = f.get(form); StringBuilder sb = new StringBuilder();
        for (String n : new String[]{"isSaving", "isValidating", "images", "importTask"}) { java.lang.reflect.Field g = p.getClass().getDeclaredField(n); g.setAccessible(true); sb.append(n + "=" + g.get(p) + " "); }
        System.out.println("DBG " + at + " " + sb);
    }

    private static Fragment current(MeterExchangeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            StartSteps.idle(10);
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
