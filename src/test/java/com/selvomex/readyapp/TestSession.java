package com.selvomex.readyapp;

import com.selvomex.meterdriver.deviceidentification.IDeviceTableFactory;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.loggermanager.registertable.DeviceFactory;
import com.selvomex.readyapp.loggermanager.registertable.RegisterTableSource;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.db.model.DeviceInventory;
import com.selvomex.readyapp.db.model.FrequencyLicense;
import com.selvomex.readyapp.db.model.RegisterValue;
import com.selvomex.readyapp.orderexecution.OrderExecutionUtil;
import com.selvomex.readyapp.util.DateUtils;
import com.selvomex.readyapp.db.model.OrderCommandOption;
import com.selvomex.readyapp.meter.FileResourceUtil;
import com.selvomex.readyapp.sync.SyncSession;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvomex.readyapp.mapper.DataMapper;
import com.selvomex.readyapp.mapper.GsonProvider;
import com.selvomex.readyapp.server.dto.OrderCommandOptionDataV2;
import com.selvomex.readyapp.ui.synchronization.TransferDataActivity;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.Robolectric;

import server.standin.BackendServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import javax.inject.Provider;

/**
 * Logs in the way LoginFragment does once the code pad has a complete code (PersistenceManager2
 * unlocks the database key for the code, then LoginManager.onLogin), for tests that start at a
 * screen behind the home screen.
 */
public final class TestSession {

    private TestSession() {
    }

    public static PersistenceManager logIn(String code) throws Exception {
        StartSteps.newProcess();
        StartSteps.bindReaderService();
        App app = App.getInstance();
        if (!app.database.loadKeys(code)) throw new AssertionError("code refused");
        app.database.setInt("login_retries_left", 4);
        app.loginManager.onLogin();
        return app.database;
    }

    /** Data written straight to the database: the meter cache reloads it, as at the end of a sync. */
    public static void dataSynced() {
        App.getInstance().meterRepository.reset();
    }

    /** Meters written straight to the database: the cache reloads them, as the meter lists do after a sync. */
    public static MeterRepository loadMeterCache() throws Exception {
        dataSynced();
        App.getInstance().meterRepository.getMeters();
        return App.getInstance().meterRepository;
    }

    /** A flowIQ 2200 water meter row, as the sync stores it. */
    public static void storeMeter(PersistenceManager db, String serial) throws Exception {
        Meter meter = new Meter();
        meter.syncId = "meter-" + serial;
        meter.serialNumber = serial;
        meter.meterType = meter.internalMeterType = "flowIQ 2200";
        meter.consumptionType = "VolumeCold";
        meter.measurePointId = 1L;
        db.getDao(Meter.class).create(meter);
    }

    /** A meter row with the device (at address 1) the sync lists in its inventory; key may be null. */
    public static Meter storeMeterWithInventory(PersistenceManager db, String serial, String meterType, String key,
                                                String device) throws Exception {
        Meter meter = new Meter();
        meter.syncId = "meter-" + serial;
        meter.serialNumber = serial;
        meter.internalMeterType = meterType;
        meter.encryptionKey = key;
        meter.measurePointId = 1L;
        db.getDao(Meter.class).create(meter);
        DeviceInventory inventory = new DeviceInventory();
        inventory.meter = meter;
        inventory.address = 1;
        inventory.value = device;
        db.getDao(DeviceInventory.class).create(inventory);
        return meter;
    }

    /** A configuration option for the device type, as the sync stores it ("option-1", no arguments). */
    public static void storeConfigurationOption(PersistenceManager db, String name, String topic, String device) throws Exception {
        OrderCommandOption option = new OrderCommandOption();
        option.name = name;
        option.commandType = "ValidateExecutePayload";
        option.commandArgs = option.presentationArgs = "{}";
        option.topic = topic;
        option.deviceTypeFilter = option.deviceInventoryFilter = device;
        option.syncId = "option-1";
        db.getDao(OrderCommandOption.class).create(option);
    }

    /** A frequency licence as the sync stores it, not signed by the licence CA. */
    public static void storeUnsignedFrequencyLicence(PersistenceManager db) throws Exception {
        FrequencyLicense licence = new FrequencyLicense();
        licence.syncId = "licence-1";
        licence.licenseVersion = 1;
        licence.license = new byte[]{0x30, 0x03, 0x02, 0x01, 0x01};
        db.getDao(FrequencyLicense.class).create(licence);
    }

    /** A manual reading of the meter (6.8.0, 123.45 kWh, origin value 12345), held by the app until the next sync. */
    public static void storeManualEnergyReading(PersistenceManager db, Meter meter) throws Exception {
        Date readTime = new Date();
        RegisterValue energy = new RegisterValue();
        energy.obisCode = "6.8.0";
        energy.value = new BigDecimal("123.45");
        energy.unit = energy.originUnit = "kWh";
        energy.originValue = "12345";
        energy.originScale = -2;
        energy.readTime = DateUtils.formatTimestamp(readTime);
        OrderExecutionUtil.createOrderExecution(db, new CachedMeter(meter), Collections.singletonList(energy), readTime, true);
    }

    /**
     * Registers the phone with the server stand-in on a test's data file and runs a full sync from the transfer
     * screen (home's send/receive). Its order command options hold their configuration as an object
     * ("Configuration"), which the server holds as the back end sends it: base64 of its JSON as the command's
     * Payload. Options come with a sync only behind the AMI/AMR licence, which the server grants none: they are
     * stored as that sync stores them.
     */
    public static BackendServer syncWithConfigurations(PersistenceManager db, InputStream dataFile) throws Exception {
        JsonObject data = JsonParser.parseReader(new InputStreamReader(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        List<OrderCommandOption> options = new ArrayList<>();
        for (JsonElement item : data.getAsJsonObject("Collections").getAsJsonArray("ordercommandoptions")) {
            JsonObject option = item.getAsJsonObject(), args = new JsonObject();
            args.addProperty("Payload", Base64.getEncoder().encodeToString(option.remove("Configuration").toString().getBytes(StandardCharsets.UTF_8)));
            option.addProperty("CommandArgs", args.toString());
            options.add(DataMapper.toOrderCommandOptionV2(GsonProvider.getGson().fromJson(option, OrderCommandOptionDataV2.class)));
        }
        BackendServer server = new BackendServer(new StringReader(data.toString())).start();
        StartSteps.registerPhone(server.qrText());
        StartSteps.freshTransferScreen();
        Intent intent = new Intent(App.getInstance(), TransferDataActivity.class).putExtra("EXTRA_SYNC_ALL_MEASURE_POINTS", true);
        TextView status = Robolectric.buildActivity(TransferDataActivity.class, intent).setup().get().findViewById(R.id.sync_status);
        StartSteps.await(() -> status.length() > 0);
        if (!status.getText().toString().equals(App.getInstance().getString(R.string.sending_receiving_data_complete))) {
            throw new AssertionError("sync: " + status.getText());
        }
        for (OrderCommandOption option : options) db.getDao(OrderCommandOption.class).create(option);
        return server;
    }

    /** Runs a sync session to its end; returns its error, null on success. */
    public static Exception runSync(SyncSession session) throws Exception {
        final boolean[] done = new boolean[1];
        SyncSession.SyncTask task = session.startSync(new SyncSession.SyncListener() {
            @Override public void onFailure(SyncSession.SyncTask t) { done[0] = true; }
            @Override public void onProgress(SyncSession.SyncTask t, SyncSession.ProgressTracker p) { }
            @Override public void onCancel(SyncSession.SyncTask t) { done[0] = true; }
            @Override public void onFinish(SyncSession.SyncTask t) { done[0] = true; }
        });
        StartSteps.await(() -> done[0]);
        return task.getError();
    }

    /** Without tables from the server, the sync stores the bundled ones and loads them; so does this. */
    public static void tablesAsSyncStoresThem() throws Exception {
        FileResourceUtil.unpackAndStore("rm_1_18_deviceTable.json", "device_table.json");
        FileResourceUtil.unpackAndStore("default_logger_register_table.json", "register_table.json");
        FileResourceUtil.unpackAndStore("default_logger_device_table.json", "logger_device_table.json");
        TestSession.<IDeviceTableFactory>singleton("deviceTableFactoryProvider").setDeviceTable(FileResourceUtil.openInput("device_table.json"));
        TestSession.<RegisterTableSource>singleton("registerTableSourceProvider").load(FileResourceUtil.openInput("register_table.json"));
        TestSession.<DeviceFactory>singleton("deviceFactoryProvider").load(FileResourceUtil.openInput("logger_device_table.json"));
    }

    /** The app component's single instance behind the named provider field. */
    @SuppressWarnings("unchecked")
    public static <T> T singleton(String provider) throws Exception {
        Object component = App.getInstance().getAppDatabase();
        Field field = component.getClass().getDeclaredField(provider);
        field.setAccessible(true);
        T value = ((Provider<T>) field.get(component)).get();
        if (value == null) throw new AssertionError(provider);
        return value;
    }
}
