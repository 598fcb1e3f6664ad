package com.selvomex.readyapp;

import com.selvomex.meterdriver.deviceidentification.IDeviceTableFactory;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.model.Meter;
import com.selvomex.readyapp.loggermanager.registertable.DeviceFactory;
import com.selvomex.readyapp.loggermanager.registertable.RegisterTableSource;
import com.selvomex.readyapp.meter.FileResourceUtil;

import java.lang.reflect.Field;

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
        if (!app.dataCache.hasKey(code)) throw new AssertionError("code refused");
        app.dataCache.setInt("login_retries_left", 4);
        app.securityHelper.onLogin();
        return app.dataCache;
    }

    /** Data written straight to the database: the meter cache reloads it, as at the end of a sync. */
    public static void dataSynced() {
        App.getInstance().orderProcessor.reset();
    }

    /** Meters written straight to the database: the cache reloads them, as the meter lists do after a sync. */
    public static MeterRepository loadMeterCache() throws Exception {
        dataSynced();
        App.getInstance().orderProcessor.getMetersNeedingSync();
        return App.getInstance().orderProcessor;
    }

    /** A flowIQ 2200 water meter row, as the sync stores it. */
    public static void storeMeter(PersistenceManager db, String serial) throws Exception {
        Meter meter = new Meter();
        meter.syncId = "meter-" + serial;
        meter.serialNumber = serial;
        meter.meterType = meter.internalMeterType = "flowIQ 2200";
        meter.consumptionType = "Water";
        meter.measurePointId = 1L;
        db.getDao(Meter.class).create(meter);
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
