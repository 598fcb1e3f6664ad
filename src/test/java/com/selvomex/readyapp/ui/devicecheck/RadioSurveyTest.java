package com.selvomex.readyapp.ui.devicecheck;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.selvomex.readyapp.DeviceBench;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.TestSession;
import com.selvomex.readyapp.db.PersistenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.standin.BackendServer;

import standin.device.StandInMeter;

/**
 * Radio survey: installation mode over the optical eye, the installation place chosen, then the
 * radio-survey service (at the address and key pin the sync stores) reports how well the network hears
 * the meter; the success screen shows its quality and the collectors.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioSurveyTest {

    private BackendServer server;
    private String trustStore;

    @Test
    public void surveyShowsTheQualityTheNetworkReports() throws Exception {
        PersistenceManager db = TestSession.logIn("2468");
        TestSession.storeMeter(db, "12345678");
        TestSession.loadMeterCache();
        server = new BackendServer(new InputStreamReader(getClass().getResourceAsStream("radio-survey-server.json"), StandardCharsets.UTF_8)).start();
        // what the sync stores from the server's features answer
        db.setSecureString("radio_survey_url", server.radioSurveyUrl());
        db.setSecureString("radio_survey_public_key_hashes", server.radioSurveyPin());
        trust(server);

        StandInMeter kmp = DeviceBench.meterWithRadioOff();
        DeviceBench bench = DeviceBench.withOpticalEye(kmp);

        DeviceCheckActivity check = Robolectric.buildActivity(DeviceCheckActivity.class).setup().get();
        check.findViewById(R.id.btn_use_bto).performClick();
        bench.await(() -> current(check) instanceof DeviceCheckSelectInstallationTypeFragment);
        // the first row is the prompt; then the places in their order
        Spinner places = current(check).getView().findViewById(R.id.spinner_installation_type);
        places.setSelection(3);
        // the selection as the widget reports it after its next layout
        places.getOnItemSelectedListener().onItemSelected(places, null, 3, places.getItemIdAtPosition(3));
        current(check).getView().findViewById(R.id.ok_button).performClick();
        bench.await(() -> current(check) instanceof DeviceCheckCloseUpFragment && current(check).getView() != null);
        current(check).getView().findViewById(R.id.ok_button).performClick();
        check.getSupportFragmentManager().executePendingTransactions();
        ProgressBar bar = current(check).getView().findViewById(R.id.progressbar);
        bench.await(() -> current(check) instanceof DeviceCheckSuccessFragment || current(check) instanceof DeviceCheckFailureFragment);

        View shown = current(check).getView();
        assertEquals(String.valueOf(current(check).getArguments()), DeviceCheckSuccessFragment.class, current(check).getClass());
        assertEquals("12345678", text(shown, R.id.meter_serial_number));
        assertEquals(check.getString(R.string.eqi_fair_description), text(shown, R.id.link_quality_description));
        assertEquals(" (2)", text(shown, R.id.seen_by_collectors_cnt));
        assertEquals("the survey's bar showed its end", 100, bar.getProgress());
        // the survey asked about this meter, installed in a basement
        JsonObject asked = server.uploads("eqi/install").get(0).getAsJsonObject("Body");
        assertEquals(12345678, asked.get("endpointSerialNumber").getAsInt());
        assertEquals(2, asked.get("endpointInstallationType").getAsInt());
    }

    /** The phone trusts the stand-in's certificate, as a phone trusts a service's CA (the app's own pin is checked on top). */
    private void trust(BackendServer server) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("radio-survey", server.getCertificate());
        File file = File.createTempFile("trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "stand-in".toCharArray());
        }
        trustStore = System.getProperty("javax.net.ssl.trustStore");
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
    }

    @After
    public void close() {
        if (server != null) server.close();
        if (trustStore != null) System.setProperty("javax.net.ssl.trustStore", trustStore);
        else System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /** The screen's own text view (its list rows hold views of the same ids). */
    private static String text(View screen, int id) {
        ViewGroup views = (ViewGroup) screen;
        for (int i = 0; i < views.getChildCount(); i++) {
            if (views.getChildAt(i).getId() == id) return ((TextView) views.getChildAt(i)).getText().toString();
        }
        throw new AssertionError("no view " + id);
    }

    private static Fragment current(DeviceCheckActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
