/*
 * Runs one meter exchange end to end under Robolectric: a logged-in session, a BackendServer
 * loaded from a JSON resource, a full sync, then the selection list, the exchange form, the
 * approve view and the receipt view in turn. Activities are never launched for real. Each step
 * reads the intent its host recorded on the shadow, builds that activity, and hands the result
 * back with receiveResult, so the steps must run in this order. The transfer and awaitTransfer
 * helpers run the data transfer screen, and await polls the app until a condition holds. Last, the
 * uploads the server recorded are checked field by field and the downloaded PDF is read back from
 * disk.
 */
package com.selvomex.readyapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.StartSteps;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeActivity;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeSelectionActivity;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeViewFragment;
import com.selvomex.readyapp.ui.synchronization.TransferDataActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import server.standin.BackendServer;

/**
 * A meter exchange is recorded with old and new readings and a photo,
 * submitted to the server stand-in, and its receipt downloaded. The server grants no meter-exchange
 * licence, so home refuses the job and the test starts at the screen behind that gate.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterExchangeTest {

    /**
     * Assigned only after login and storage setup succeed, so it stays null when the test fails
     * earlier; stopServer then skips close.
     */
    private BackendServer server;

    @After
    public void stopServer() {
        // The null check keeps a failure before the server started from turning into a second
        // exception in teardown.
        if (server != null) server.close();
    }

    @Test
    public void exchangeIsRecordedSubmittedAndItsReceiptDownloaded() throws Exception {
        TestSession.logIn("2468");
        App app = App.getInstance();
        // as on a device, the public directories lie under the external storage root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The server must be started before registerPhone, because the phone registers with the
        // text of the QR code that the running server supplies.
        server = new BackendServer(new InputStreamReader(getClass().getResourceAsStream("meter-exchange-server.json"), StandardCharsets.UTF_8)).start();
        StartSteps.registerPhone(server.qrText());
        // A full sync of all measure points brings the stock meter into the local database, so the
        // selection screen has a row to list.
        transfer(new Intent(app, TransferDataActivity.class).putExtra("EXTRA_SYNC_ALL_MEASURE_POINTS", true));

        // home offers no meter exchange without the licence; the selection screen behind that gate
        MeterExchangeSelectionActivity selection = Robolectric.buildActivity(MeterExchangeSelectionActivity.class).setup().get();
        // Shows that the feature is absent, so only a direct start reaches this screen.
        assertFalse(selection.securityManager.getFeatures().contains(LoginManager.Feature.MeterExchange));
        NetworkToolTest.assertToolbarIsTopBar(selection, R.string.title_meter_exchange);
        // The search list is taken to be the first fragment the screen holds.
        ListFragment search = (ListFragment) selection.getSupportFragmentManager().getFragments().get(0);
        MeterScreensTest.awaitRows(search, 1); // the stock meter is at no measure point
        ListView rows = search.getListView();
        // The row view is freshly inflated from the adapter for position 0. The click only records
        // the next started activity on the shadow, which is read just below.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, -1);
        ActivityController<MeterExchangeActivity> screen = Robolectric.buildActivity(MeterExchangeActivity.class,
                shadowOf(selection).getNextStartedActivity()).setup();
        // Runs the pending main-thread work so the form fragment is attached and laid out before
        // its views are read.
        StartSteps.idle(0);
        View form = current(screen.get()).getView();
        // The old meter's serial is filled in from the row picked in the selection list.
        assertEquals("68500643", ((TextView) form.findViewById(R.id.old_meter_serial_number)).getText().toString());
        // Each of the five buttons must be shown, laid out with a width, and carry a drawable.
        for (int id : new int[]{R.id.btn_request_read_old_meter, R.id.btn_request_enter_manual_reading_old_meter,
                R.id.id_scan_new_meter_button, R.id.btn_request_read_new_meter, R.id.btn_request_enter_manual_reading_new_meter}) {
            assertShownWithImage(form.findViewById(id));
        }

        // The click starts the manual reading screen for a result; manualReading picks up that
        // intent, enters the value and returns the result.
        form.findViewById(R.id.btn_request_enter_manual_reading_old_meter).performClick();
        manualReading(screen.get(), "4711");
        ((EditText) form.findViewById(R.id.new_meter_serialnumber_autocomplete)).setText("68500990");
        // The new meter gets its reading only after its serial is set, so the reading belongs to
        // that meter.
        form.findViewById(R.id.btn_request_enter_manual_reading_new_meter).performClick();
        manualReading(screen.get(), "12");
        ((Spinner) form.findViewById(R.id.spinner_reason)).setSelection(1);
        ((EditText) form.findViewById(R.id.installer)).setText("T. Jensen");
        // Granted before the menu click; the next step expects a chooser to have been started.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(screen.get()).clickMenuItem(R.id.menu_aquire_image);
        Intent chooser = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The result carries a file Uri to the small JPEG that photo() writes into the cache
        // directory.
        shadowOf(screen.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        RecyclerView photos = form.findViewById(R.id.image_recycler_view);
        await(() -> photos.getAdapter().getItemCount() == 2); // the photo and the slot for another
        photos.scrollToPosition(0); // the list shows its last card, the slot; the photo's card lies left of it
        await(() -> photos.findViewHolderForAdapterPosition(0) != null);
        // The photo's card must show its delete button with an image.
        assertShownWithImage(photos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete));

        // saved, then submitted from the approve view: the transfer screen sends it (request 3)
        form.findViewById(R.id.btn_continue_meter_exchange).performClick();
        // Both checks are needed: the fragment can be in the container before onCreateView has
        // given it a view.
        await(() -> current(screen.get()) instanceof MeterExchangeViewFragment && current(screen.get()).getView() != null);
        View approve = current(screen.get()).getView();
        await(() -> approve.findViewById(R.id.btn_perform_meter_exchange).isShown());
        approve.findViewById(R.id.btn_perform_meter_exchange).performClick();
        // The submit intent is the transfer screen the approve view starts for a result; other
        // screens started before it are skipped.
        Intent submit = awaitTransfer(screen.get());
        // The requestCode extra marks this transfer as the submission; the receipt download uses
        // 4.
        assertEquals(3, submit.getIntExtra("requestCode", 0));
        // Runs the transfer until it ends; the server receives the exchange, its image and the
        // readings during this call.
        Activity sending = transfer(submit);
        assertEquals(Activity.RESULT_OK, shadowOf(sending).getResultCode());
        // The transfer's result goes back to the exchange screen, which then starts the receipt
        // screen read further down.
        shadowOf(screen.get()).receiveResult(submit, shadowOf(sending).getResultCode(), shadowOf(sending).getResultIntent());

        // Uploads are grouped by path segment; exactly one exchange must have been sent.
        List<JsonObject> exchanges = server.uploads("meterexchanges");
        assertEquals(1, exchanges.size());
        // Each recorded upload wraps the sent JSON under Body and carries its request path under
        // Path.
        JsonObject stored = exchanges.get(0).getAsJsonObject("Body");
        assertEquals("68500643", stored.get("OldMeterSerialNumber").getAsString());
        assertEquals("68500990", stored.get("NewMeterSerialNumber").getAsString());
        assertEquals("T. Jensen", stored.get("Technician").getAsString());
        // The count of images must match the single photo taken.
        assertEquals(1, stored.get("NumberOfImages").getAsInt());
        List<JsonObject> images = server.uploads("meterexchanges/images");
        assertEquals(1, images.size());
        // The image's upload path must lie under the exchange's own path plus "/images/", which
        // ties the image to this exchange.
        assertTrue(images.get(0).get("Path").getAsString().startsWith(exchanges.get(0).get("Path").getAsString() + "/images/"));
        // The image travels as Base64 text and is decoded to raw bytes here.
        byte[] jpeg = Base64.getDecoder().decode(images.get(0).getAsJsonObject("Body").get("Image").getAsString());
        // The first two bytes must be the JPEG start-of-image marker 0xFF 0xD8. Masking with 0xFF
        // undoes Java's sign extension of byte, so 0xFF reads as 255 and not -1.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        // Both manual readings must be sent: 4711 against the old meter's path and 12 against the
        // new meter's path, in that upload order.
        assertEquals("/data/meters/1001=4711 /data/meters/2001=12", readings(server.uploads("orderexecutions")));

        // the receipt screen downloads the receipt (request 4) and opens it
        ActivityController<MeterExchangeActivity> receipt = Robolectric.buildActivity(MeterExchangeActivity.class,
                shadowOf(screen.get()).getNextStartedActivity()).setup();
        // Granted before the download; the PDF is later read from the public Downloads directory.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        View receiptView = current(receipt.get()).getView();
        await(() -> receiptView.findViewById(R.id.btn_perform_meter_exchange).isShown());
        receiptView.findViewById(R.id.btn_perform_meter_exchange).performClick();
        Intent download = awaitTransfer(receipt.get());
        assertEquals(4, download.getIntExtra("requestCode", 0));
        Activity downloading = transfer(download);
        shadowOf(receipt.get()).receiveResult(download, shadowOf(downloading).getResultCode(), shadowOf(downloading).getResultIntent());
        // A one-element array lets the lambda store the intent it found, since a captured local
        // cannot be reassigned.
        Intent[] viewer = new Intent[1];
        // getNextStartedActivity takes each recorded intent off the queue, so intents that are not
        // ACTION_VIEW are passed over until the viewer appears or await times out.
        await(() -> (viewer[0] = shadowOf(app).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(viewer[0].getAction()));
        assertEquals("application/pdf", viewer[0].getType());
        // The file name is the last path segment of the viewer's Uri, resolved in the public
        // Downloads directory that was mapped under external storage at the start.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), viewer[0].getData().getLastPathSegment());
        // ISO_8859_1 maps every byte to one char, so the binary PDF converts to text without
        // decoding errors and its ASCII parts can be searched.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // The whole text is the failure message. It must start with the PDF header and name both
        // meter serials.
        assertTrue(text, text.startsWith("%PDF") && text.contains("68500643") && text.contains("68500990"));
    }

    /**
     * isShown needs the button and all its ancestors visible. A width above 0 shows it was laid
     * out. The resource entry name in the message tells which button failed.
     */
    private static void assertShownWithImage(ImageButton button) {
        assertTrue(button.getResources().getResourceEntryName(button.getId()) + " shows its image",
                button.isShown() && button.getWidth() > 0 && button.getDrawable() != null);
    }

    /** "meter=origin value" of each uploaded reading, in upload order. */
    private static String readings(List<JsonObject> orderExecutions) {
        // For example, two statuses for meters /a and /b with origin values 4711 and 12 give
        // "/a=4711 /b=12".
        StringBuilder sb = new StringBuilder();
        for (JsonObject execution : orderExecutions) {
            // Every meter status of every execution is read, in the order the executions were
            // uploaded.
            for (JsonElement status : execution.getAsJsonObject("Body").getAsJsonArray("MeterOrderStatuses")) {
                // Only the first register value of each status is read; any others are ignored.
                JsonObject value = status.getAsJsonObject().getAsJsonArray("RegisterValues").get(0).getAsJsonObject();
                // A space goes before every entry except the first, so the result has no leading
                // or trailing space.
                sb.append(sb.length() == 0 ? "" : " ").append(status.getAsJsonObject().get("Meter").getAsString())
                        .append('=').append(value.get("OriginValue").getAsString());
            }
        }
        return sb.toString();
    }

    /** The manual reading screen the exchange form opened: one register entered, saved, its result handed back. */
    private static void manualReading(MeterExchangeActivity host, String energy) throws Exception {
        // The host's next for-result intent must be the manual reading screen, or the assertion
        // below fails.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ManualMeterReadingActivity.class.getName(), started.intent.getComponent().getClassName());
        ManualMeterReadingActivity entry = Robolectric.buildActivity(ManualMeterReadingActivity.class, started.intent).setup().get();
        ((EditText) entry.findViewById(R.id.register_energy1)).setText(energy);
        // Saving with the single energy register filled must finish the screen; a screen left open
        // means the value was refused.
        entry.findViewById(R.id.btn_save_manual_meter_reading).performClick();
        assertTrue(entry.isFinishing());
        // The result goes back with the original intent so the host matches it to its request.
        shadowOf(host).receiveResult(started.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        // Lets the exchange form process the returned reading before the test continues.
        StartSteps.idle(0);
    }

    /** Runs the transfer screen until its sync has ended, and closes it where it stays open. */
    private static Activity transfer(Intent intent) throws Exception {
        // setup() runs create, start and resume, so the sync starts immediately.
        ActivityController<TransferDataActivity> controller = Robolectric.buildActivity(TransferDataActivity.class, intent).setup();
        TransferDataActivity activity = controller.get();
        // The sync has ended when the screen finishes itself or when it writes any text into its
        // status field and stays open.
        await(() -> activity.isFinishing() || ((TextView) activity.findViewById(R.id.sync_status)).length() > 0);
        // The close button is pressed only when the screen stayed open, so its result is set in
        // both cases.
        if (!activity.isFinishing()) activity.findViewById(R.id.btn_close).performClick();
        // The activity is returned so the caller can read its result code and result intent from
        // the shadow.
        return activity;
    }

    /** The transfer screen the exchange screen starts for its result (earlier screens it started are passed over). */
    private static Intent awaitTransfer(Activity host) throws Exception {
        // The found intent goes into a one-element array because the lambda cannot assign a local.
        Intent[] started = new Intent[1];
        await(() -> {
            // Each poll takes every intent started for a result off the shadow. Intents for other
            // screens are dropped, and if several are for the transfer screen, the last one wins.
            for (ShadowActivity.IntentForResult next; (next = shadowOf(host).getNextStartedActivityForResult()) != null; ) {
                if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(TransferDataActivity.class.getName())) {
                    started[0] = next.intent;
                }
            }
            // false keeps await polling while no transfer screen has been started yet.
            return started[0] != null;
        });
        return started[0];
    }

    private static File photo() throws Exception {
        // Written to the app's cache directory under a fixed name, so each run overwrites the same
        // file.
        File file = new File(App.getInstance().getCacheDir(), "meter.jpg");
        // A blank 64 by 48 bitmap is enough to give the screen a real, decodable JPEG.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The compressed bytes begin with the JPEG marker that the upload check later expects.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static Fragment current(MeterExchangeActivity activity) {
        // Returns the fragment currently in the container, or null if none has been added yet.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 polls. Each one runs pending app work through StartSteps.idle(10), then checks
        // the condition, then sleeps 50 ms so background threads can progress: at most about 30 s
        // of sleeping.
        for (int i = 0; i < 600; i++) {
            StartSteps.idle(10);
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        // An AssertionError makes a timeout fail the test like any other assertion.
        throw new AssertionError("timed out");
    }
}
