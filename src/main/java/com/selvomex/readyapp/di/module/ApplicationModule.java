/*
 * Builds the app's services from one Android Context and one database name, and every provide
 * method except providePowerManager constructs new objects on each call. Methods without
 * parameters build leaf objects from the context, from bundled resources or from fixed values.
 * Methods with parameters only forward collaborators such as a KmpConnection, PersistenceManager
 * or DeviceRepository into constructors, so which instances end up shared is decided by the
 * caller, here the factory classes in this package. Nothing in the module caches a result.
 */
package com.selvomex.readyapp.di.module;

import android.content.Context;
import android.os.PowerManager;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.meterdriver.deviceidentification.DeviceTableFactory;
import com.selvomex.meterdriver.deviceidentification.IDeviceTableFactory;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.infrastructure.InfrastructureStore;
import com.selvomex.readyapp.infrastructure.InfrastructureRepositoryImpl;
import com.selvomex.readyapp.infrastructure.InfrastructureUpdater;
import com.selvomex.readyapp.infrastructure.InfrastructureUpdaterImpl;
import com.selvomex.readyapp.bulletin.BulletinManager;
import com.selvomex.readyapp.notice.provider.AndroidMinimumVersionBulletin;
import com.selvomex.readyapp.meter2.SetMeterRadioManager;
import com.selvomex.readyapp.orderexecution.FormatSignatureManager;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.analytics.LogFileAnalyticsManager;
import com.selvomex.readyapp.cache.InfrastructureProvider;
import com.selvomex.readyapp.cache.CachedInfrastructureProvider;
import com.selvomex.readyapp.cache.CacheProvider;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.MeterExchangeDao;
import com.selvomex.readyapp.db.MeterExchangeRepositoryImpl;
import com.selvomex.readyapp.db.MeterUpdaterImpl;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.PersistenceManager2;
import com.selvomex.readyapp.model.DeviceCheckManager;
import com.selvomex.readyapp.model.DeviceCheckService;
import com.selvomex.readyapp.meterexchange.MeterExchangeManager;
import com.selvomex.readyapp.logger.LoggerContract;
import com.selvomex.readyapp.logger.LoggerGraphManager;
import com.selvomex.readyapp.connection.KmpCommunicationManager;
import com.selvomex.readyapp.connection.KmpConnection;
import app.location.GpsLocationManager;
import app.location.LocationService;
import com.selvomex.readyapp.loggermanager.registertable.DeviceFactory;
import com.selvomex.readyapp.loggermanager.registertable.LoggerDeviceFactory;
import com.selvomex.readyapp.loggermanager.registertable.RegisterTableFactory;
import com.selvomex.readyapp.loggermanager.registertable.RegisterTableSource;
import com.selvomex.readyapp.c2.ConnectionManager;
import com.selvomex.readyapp.c2.C2ConnectionManager;
import com.selvomex.readyapp.operation.ObjectStore;
import com.selvomex.readyapp.meter.FileResourceUtil;
import com.selvomex.readyapp.meter.UpdateManager;
import com.selvomex.readyapp.meter.AmiStateChecker;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.meter.DeviceIdentificationManager;
import com.selvomex.readyapp.meter.UpdateController;
import com.selvomex.readyapp.meter.DeviceUpdateManager;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.order.OrderManager;
import com.selvomex.readyapp.commandrunners.CommandRunnerFactory;
import com.selvomex.readyapp.radio.RadioController;
import com.selvomex.readyapp.radio.MeterRadioManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.installation.mode.InstallationModeManager;
import com.selvomex.readyapp.radiosurvey.RadioSurveyManager;
import com.selvomex.readyapp.util.SoundManager;
import com.selvomex.readyapp.sync.OperationFactory;
import com.selvomex.readyapp.sync.RetrieveMeasurePointCountManager;
import com.selvomex.readyapp.sync.SyncOperationFactoryImpl;
import com.selvomex.readyapp.sync.SyncFactory;
import com.selvomex.readyapp.sync.SyncProviderImpl;
import com.selvomex.readyapp.sync.SyncFactory2;
import com.selvomex.readyapp.ui.map.ThresholdMarkerFilter;
import com.selvomex.readyapp.ui.map.MarkerFilter;
import com.selvomex.readyapp.ui.map.ContextMarkerIconCache;

import java.io.InputStream;

import app.util.AppLog;
import com.selvomex.readyapp.logger2.LoggerManager2;
import app.crypto.AesCbcX923Padding;
import app.crypto.AesCtrNoPadding;
import f.b.b.crypto.Decryptor;
import f.b.b.crypto.IvDecryptor;
import f.b.b.signing.SignedDataExtractor;
import f.b.b.signing.CmsSignedDataExtractor;

/**
 * Creates the application-wide objects handed out by the factories in this package.
 */
public class ApplicationModule {
    /**
     * Passed into constructors or used to reach resources and system services; it is the only
     * Context that objects built by these methods receive.
     */
    protected Context context;
    /**
     * Read only by provideDatabase, which hands it to PersistenceManager2.
     */
    protected String databaseName;

    /**
     * Stores both values without checking them; nothing is built until a provide method is called.
     */
    public ApplicationModule(final Context context, final String databaseName) {
        this.context = context;
        this.databaseName = databaseName;
    }

    LocationService provideLocationService() {
        return new GpsLocationManager(context);
    }

    /**
     * Protected, like provideDatabase and provideReaderManager, so a subclass can replace just these
     * three.
     */
    protected MeterRepository provideMeterRepository() {
        return new CacheProvider(context);
    }

    /**
     * Each call constructs a new PersistenceManager2 for the same databaseName. Whether
     * provideMeterDataStore, provideRadioSurveyManager, provideLoggerContract and
     * provideUpdateController share one database object depends on what their caller passes.
     */
    protected PersistenceManager provideDatabase() {
        return new PersistenceManager2(context, databaseName);
    }

    InfrastructureProvider provideInfrastructureProvider() {
        return new CachedInfrastructureProvider(context);
    }

    /**
     * The updater and the store are built without the context and independently of
     * provideInfrastructureProvider.
     */
    InfrastructureUpdater provideInfrastructureUpdater() {
        return new InfrastructureUpdaterImpl();
    }

    InfrastructureStore provideInfrastructureStore() {
        return new InfrastructureRepositoryImpl();
    }

    /**
     * Opens device_table.json through FileResourceUtil.openInput on every call and hands the
     * stream straight to the DeviceTableFactory constructor.
     */
    IDeviceTableFactory provideDeviceTableFactory() {
        return new DeviceTableFactory(FileResourceUtil.openInput("device_table.json"));
    }

    /**
     * Each call opens a new KmpCommunicationManager on the context, so the methods that take a
     * KmpConnection share one only if their caller passes the same instance.
     */
    KmpConnection provideKmpConnection() {
        return new KmpCommunicationManager(context);
    }

    /**
     * Combines a new AesCtrNoPadding with the string resource packit_encryption_key, read on each
     * call, so every Decryptor built here uses whatever that resource currently holds.
     */
    Decryptor provideEncryptionCipher() {
        return new IvDecryptor(new AesCtrNoPadding(), context.getString(R.string.packit_encryption_key));
    }

    /**
     * Looks the service up through getSystemService instead of constructing it; Android can return
     * null there, which PowerManagerFactory turns into a NullPointerException.
     */
    PowerManager providePowerManager() {
        return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * A new SyncFactory2 is built for each SyncProviderImpl, so two providers from this method
     * never share one.
     */
    SyncFactory provideSyncFactory() {
        return new SyncProviderImpl(context, new SyncFactory2());
    }

    OperationFactory provideOperationFactory() {
        return new SyncOperationFactoryImpl();
    }

    /**
     * Creates the table, loads register_table.json into it and returns it already loaded, so
     * callers need not call load themselves.
     */
    RegisterTableSource provideRegisterTable() {
        RegisterTableSource registerTableFactory = new RegisterTableFactory();
        InputStream registerTableIs = FileResourceUtil.openInput("register_table.json");
        if (registerTableIs == null) {
            AppLog.logVerbose("ApplicationModule", "Failed to get register table!");
        }
        registerTableFactory.load(registerTableIs);
        return registerTableFactory;
    }

    /**
     * Same steps as provideRegisterTable, but with logger_device_table.json and a
     * LoggerDeviceFactory, which is also returned already loaded.
     */
    DeviceFactory provideLoggerDeviceTable() {
        DeviceFactory deviceTableFactory = new LoggerDeviceFactory();
        InputStream deviceTableIs = FileResourceUtil.openInput("logger_device_table.json");
        if (deviceTableIs == null) {
            AppLog.logVerbose("ApplicationModule", "Failed to get logger device table!");
        }
        deviceTableFactory.load(deviceTableIs);
        return deviceTableFactory;
    }

    /**
     * Reads the raw CA bundle and the intermediate-thumbprint string array from resources on each
     * call and passes both to the extractor; CaBundleFactory uses this method.
     */
    SignedDataExtractor provideCaBundleStore() {
        InputStream is = context.getResources().openRawResource(R.raw.signit_ca_bundle);
        String[] intermediateThumbprints = context.getResources().getStringArray(R.array.signit_intermediate_thumbprints);
        return new CmsSignedDataExtractor(is, intermediateThumbprints);
    }

    /**
     * Certificate store without a CA bundle and without intermediate thumbprints.
     */
    SignedDataExtractor provideNullCaBundle() {
        return new CmsSignedDataExtractor(null, null);
    }

    /**
     * The connection comes from the caller, so the controller uses whichever KmpConnection instance the
     * caller supplies.
     */
    RadioController provideRadioController(final KmpConnection connection) {
        return new MeterRadioManager(connection);
    }

    /**
     * Wraps whatever PersistenceManager the caller supplies; DaoFactory passes the one its
     * provider returns.
     */
    MeterDataStore provideMeterDataStore(final PersistenceManager db) {
        return new MeterUpdaterImpl(db);
    }

    /**
     * Only forwards its four arguments, in the same order, to DeviceIdentificationManager; none of
     * them is created here.
     */
    DeviceRepository provideDeviceRepository(final KmpConnection connection, final IDeviceTableFactory deviceTableFactory, final MeterDataStore meterDataStore, final MeterRepository meterRepository) {
        return new DeviceIdentificationManager(connection, deviceTableFactory, meterDataStore, meterRepository);
    }

    UpdateController provideUpdateController(final PersistenceManager db, final Decryptor cipher, final SignedDataExtractor certs, final MeterRepository meterRepository, final KmpConnection connection, final ReaderManager readerManager, final DeviceRepository deviceRepository) {
        // A new AesCbcX923Padding is created for each UpdateController and passed next to the injected
        // Decryptor. The argument order must match the DeviceUpdateManager constructor.
        return new DeviceUpdateManager(db, new AesCbcX923Padding(), cipher, certs, meterRepository, connection, readerManager, deviceRepository);
    }

    MeterExchangeManager provideMeterExchanger() {
        return new MeterExchangeManager(context);
    }

    /**
     * Forwards the caller's repository, connection and device repository unchanged, so they are
     * the same objects the caller may also hand to other services.
     */
    InstallationModeManager provideInstallationModeManager(final MeterRepository meterRepository, final KmpConnection connection, final DeviceRepository deviceRepository) {
        return new InstallationModeManager(meterRepository, connection, deviceRepository);
    }

    ContextMarkerIconCache provideContextMarkerIconCache() {
        return new ContextMarkerIconCache(context);
    }

    /**
     * Built on the caller's PersistenceManager, like provideLoggerContract below.
     */
    RadioSurveyManager provideRadioSurveyManager(final PersistenceManager db) {
        return new RadioSurveyManager(db);
    }

    SoundManager provideSoundManager() {
        return new SoundManager(context);
    }

    OrderExecutionManager provideOrderExecutionManager() {
        return new OrderExecutionManager(context);
    }

    RetrieveMeasurePointCountManager provideRetrieveMeasurePointCountManager() {
        return new RetrieveMeasurePointCountManager(context);
    }

    /**
     * Calls initialize(context) before returning, so callers receive a manager that needs no
     * further setup; a new one is created and initialized on every call.
     */
    AnalyticsManager provideAnalyticsManager() {
        AnalyticsManager analyticsManager = new LogFileAnalyticsManager();
        analyticsManager.initialize(context);
        return analyticsManager;
    }

    FormatSignatureManager provideFormatSignatureManager() {
        return new FormatSignatureManager(context);
    }

    LoggerManager2 provideLoggerManager2() {
        return new LoggerManager2(context);
    }

    SetMeterRadioManager provideSetMeterRadioManager() {
        return new SetMeterRadioManager(context);
    }

    CommandRunnerFactory provideCommandRunnerFactory() {
        return new CommandRunnerFactory(context);
    }

    OrderManager provideOrderManager() {
        return new OrderManager(context);
    }

    MeterExchangeDao provideMeterExchangeDao() {
        return new MeterExchangeRepositoryImpl();
    }

    /**
     * Forwards its six collaborators in the same order to C2ConnectionManager;
     * MainControllerFactory supplies each one from its own provider.
     */
    ConnectionManager provideConnectionManager(final KmpConnection connection, final CommandRunnerFactory commandRunnerFactory, final NetworkManager networkManager, final UpdateController updateController, final DeviceCheckService deviceCheckService, final ObjectStore objectStore) {
        return new C2ConnectionManager(connection, commandRunnerFactory, networkManager, updateController, deviceCheckService, objectStore);
    }

    /**
     * Returns a new MapObjectStore on each call, so two consumers share a store only if the caller
     * reuses one result.
     */
    ObjectStore provideObjectStore() {
        return new MapObjectStore();
    }

    LoggerContract provideLoggerContract(final PersistenceManager db) {
        return new LoggerGraphManager(db);
    }

    LoginManager provideLoginManager() {
        return new LoginManager(context);
    }

    /**
     * Combines the module's context with the connection and reader manager that the caller
     * provides.
     */
    DeviceCheckService provideDeviceCheckService(final KmpConnection connection, final ReaderManager readerManager) {
        return new DeviceCheckManager(context, connection, readerManager);
    }

    /**
     * Only this method constructs a ReaderManager; provideUpdateController and
     * provideDeviceCheckService take one as an argument instead.
     */
    protected ReaderManager provideReaderManager() {
        return new ReaderManager(context);
    }

    MarkerFilter provideMarkerFilter() {
        // The bounds are fixed, so every MarkerFilter from this module covers the same two
        // values.
        return new ThresholdMarkerFilter(10, 11);
    }

    /**
     * The declared type is UpdateManager but the object built is an AmiStateChecker;
     * LoginSessionFactory is the factory that calls this.
     */
    UpdateManager provideUpdateManager() {
        return new AmiStateChecker(context);
    }

    NetworkManager provideNetworkManager() {
        return new NetworkManager(context);
    }

    /**
     * Each BulletinManager gets its own new AndroidMinimumVersionBulletin.
     */
    BulletinManager provideBulletinManager() {
        return new BulletinManager(context, new AndroidMinimumVersionBulletin());
    }
}
