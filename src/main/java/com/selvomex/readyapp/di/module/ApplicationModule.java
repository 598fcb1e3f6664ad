package com.selvomex.readyapp.di.module;

import android.content.Context;
import android.os.PowerManager;

import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.meterdriver.deviceidentification.DeviceTableFactory;
import com.selvomex.meterdriver.deviceidentification.IDeviceTableFactory;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.blob.BlobCodec;
import com.selvomex.readyapp.blob.BlobCodecImpl;
import com.selvomex.readyapp.blob.BlobDecoder;
import com.selvomex.readyapp.blob.BlobDecoderImpl;
import com.selvomex.readyapp.bulletin.BulletinManager;
import com.selvomex.readyapp.bulletin.parser.BulletinParser;
import com.selvomex.readyapp.connectivity.NetworkState;
import com.selvomex.readyapp.connectivity.NetworkStateImpl;
import com.selvomex.readyapp.data.FormatSpecStore;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.analytics.LogFileAnalyticsManager;
import com.selvomex.readyapp.data.settings.AppSettingsRepository;
import com.selvomex.readyapp.data.settings.AppSettingsRepositoryImpl;
import com.selvomex.readyapp.data.settings.CachedSettingsStore;
import com.selvomex.readyapp.data.settings.SettingsStore;
import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.MeterExchangeDao;
import com.selvomex.readyapp.db.MeterExchangeRepositoryImpl;
import com.selvomex.readyapp.db.MeterUpdaterImpl;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.PersistenceManager2;
import com.selvomex.readyapp.model.DeviceCheckManager;
import com.selvomex.readyapp.model.DeviceCheckService;
import com.selvomex.readyapp.meterexchange.MeterExchangeManager;
import com.selvomex.readyapp.exchange.MeterExchangeStore;
import com.selvomex.readyapp.connection.KmpCommunicationManager;
import com.selvomex.readyapp.connection.KmpConnection;
import app.location.GpsLocationManager;
import app.location.LocationService;
import com.selvomex.readyapp.loggermanager.registertable.DeviceFactory;
import com.selvomex.readyapp.loggermanager.registertable.LoggerDeviceFactory;
import com.selvomex.readyapp.loggermanager.registertable.RegisterTableFactory;
import com.selvomex.readyapp.loggermanager.registertable.RegisterTableSource;
import com.selvomex.readyapp.main.MainController;
import com.selvomex.readyapp.main.MainControllerImpl;
import com.selvomex.readyapp.di.module.FormatterFactory;
import com.selvomex.readyapp.main.format.FormatterFactoryImpl;
import com.selvomex.readyapp.meter.FileResourceUtil;
import com.selvomex.readyapp.meter.LoginSession;
import com.selvomex.readyapp.meter.LoginSessionImpl;
import com.selvomex.readyapp.meter.MeterDriver;
import com.selvomex.readyapp.meter.MeterDriverImpl;
import com.selvomex.readyapp.meter.MeterService;
import com.selvomex.readyapp.meter.MeterServiceManager;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.order.OrderManager;
import com.selvomex.readyapp.commandrunners.CommandRunnerFactory;
import com.selvomex.readyapp.radio.MeterQueue;
import com.selvomex.readyapp.radio.MeterRadioManager;
import com.selvomex.readyapp.records.RecordStore;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.session.login.LoginWrapper;
import com.selvomex.readyapp.session.reading.ReadingStore;
import com.selvomex.readyapp.util.SoundManager;
import com.selvomex.readyapp.sync.OperationFactory;
import com.selvomex.readyapp.sync.SyncManager;
import com.selvomex.readyapp.sync.SyncOperationFactoryImpl;
import com.selvomex.readyapp.sync.SyncProvider;
import com.selvomex.readyapp.sync.SyncProviderImpl;
import com.selvomex.readyapp.sync.SyncTaskFactory;
import com.selvomex.readyapp.ui.navigation.FixedRequestCodeRange;
import com.selvomex.readyapp.ui.navigation.RequestCodeRange;
import com.selvomex.readyapp.ui.navigation.UiNavigator;

import java.io.InputStream;

import shared.core.android.logging.ALog;
import shared.core.android.strings.ResourceStringStore;
import shared.core.android.strings.StringStore;
import app.crypto.AesCbcX923Padding;
import app.crypto.AesCtrNoPadding;
import f.b.b.crypto.Decryptor;
import f.b.b.crypto.IvDecryptor;
import shared.core.packit.signing.certificates.CaBundleStore;
import shared.core.packit.signing.certificates.PackItCertStore;

/**
 * Creates the application-wide objects handed out by the factories in this package.
 */
public class ApplicationModule {
    /**
     * Every provide method that needs Android services reads this context. It is kept as given, so
     * the objects built from it can reach whatever it can reach.
     */
    protected Context context;
    protected String databaseName;

    /**
     * Neither argument is checked here. They are only read when a provide method runs.
     */
    public ApplicationModule(final Context context, final String databaseName) {
        this.context = context;
        this.databaseName = databaseName;
    }

    /**
     * Each provide method in this module builds a new object on every call. The module itself
     * caches nothing.
     */
    LocationService provideLocationService() {
        return new GpsLocationManager(context);
    }

    /**
     * Protected, like provideDatabase and provideMeterReader, so a subclass can replace just these
     * three.
     */
    protected SettingsStore provideSettingsStore() {
        return new CachedSettingsStore(context);
    }

    /**
     * This is the only method that reads databaseName. It passes the value straight through.
     */
    protected PersistenceManager provideDatabase() {
        return new PersistenceManager2(context, databaseName);
    }

    AppSettingsRepository provideAppSettings() {
        return new AppSettingsRepositoryImpl(context);
    }

    BlobDecoder provideBlobDecoder() {
        return new BlobDecoderImpl();
    }

    BlobCodec provideBlobCodec() {
        return new BlobCodecImpl();
    }

    IDeviceTableFactory provideDeviceTableFactory() {
        // The stream opened here is handed to DeviceTableFactory, and this method does not close
        // it.
        return new DeviceTableFactory(FileResourceUtil.openInput("device_table.json"));
    }

    KmpConnection provideInstrumentDriver() {
        return new KmpCommunicationManager(context);
    }

    Decryptor provideEncryptionCipher() {
        // The key is read from a string resource on every call. Each Decryptor built here pairs
        // AES-CTR with IvDecryptor.
        return new IvDecryptor(new AesCtrNoPadding(), context.getString(R.string.packit_encryption_key));
    }

    PowerManager providePowerManager() {
        // getSystemService can return null. PowerManagerFactory turns a null into a
        // NullPointerException rather than passing it on.
        return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    SyncProvider provideSyncer() {
        return new SyncProviderImpl(context, new SyncTaskFactory());
    }

    OperationFactory provideSyncScheduler() {
        return new SyncOperationFactoryImpl();
    }

    /**
     * The steps run in order: create the table, open the file, then load. If openInput returns
     * null, only a verbose log line is written, and load still receives null.
     */
    RegisterTableSource provideRegisterTable() {
        RegisterTableSource registerTableFactory = new RegisterTableFactory();
        InputStream registerTableIs = FileResourceUtil.openInput("register_table.json");
        if (registerTableIs == null) {
            ALog.logVerbose("ApplicationModule", "Failed to get register table!");
        }
        registerTableFactory.load(registerTableIs);
        return registerTableFactory;
    }

    /**
     * Follows the same steps as provideRegisterTable, using logger_device_table.json.
     */
    DeviceFactory provideLoggerDeviceTable() {
        DeviceFactory deviceTableFactory = new LoggerDeviceFactory();
        InputStream deviceTableIs = FileResourceUtil.openInput("logger_device_table.json");
        if (deviceTableIs == null) {
            ALog.logVerbose("ApplicationModule", "Failed to get logger device table!");
        }
        deviceTableFactory.load(deviceTableIs);
        return deviceTableFactory;
    }

    CaBundleStore provideCaBundleStore() {
        // The stream and the thumbprint array both come from app resources. The stream is passed
        // on open and is not closed here.
        InputStream is = context.getResources().openRawResource(R.raw.signit_ca_bundle);
        String[] intermediateThumbprints = context.getResources().getStringArray(R.array.signit_intermediate_thumbprints);
        return new PackItCertStore(is, intermediateThumbprints);
    }

    /**
     * Certificate store without a CA bundle and without intermediate thumbprints.
     */
    CaBundleStore provideNullCaBundle() {
        // This returns the same type as provideCaBundleStore, so which store gets injected depends
        // only on which factory is used.
        return new PackItCertStore(null, null);
    }

    /**
     * The connection comes from the caller, so the queue uses whichever KmpConnection instance the
     * caller supplies.
     */
    MeterQueue provideMeterQueue(final KmpConnection connection) {
        return new MeterRadioManager(connection);
    }

    MeterDataStore provideDao(final PersistenceManager db) {
        return new MeterUpdaterImpl(db);
    }

    MeterDriver provideMeterDriver(final KmpConnection connection, final IDeviceTableFactory deviceTableFactory, final MeterDataStore dao, final SettingsStore settingsStore) {
        return new MeterDriverImpl(connection, deviceTableFactory, dao, settingsStore);
    }

    MeterService provideMeterService(final PersistenceManager db, final Decryptor cipher, final CaBundleStore certs, final SettingsStore settingsStore, final KmpConnection connection, final ReaderManager readerManager, final MeterDriver meterDriver) {
        // A new AesCbcX923Padding is created for each MeterService and passed next to the injected
        // Decryptor. The argument order must match the MeterServiceManager constructor.
        return new MeterServiceManager(db, new AesCbcX923Padding(), cipher, certs, settingsStore, connection, readerManager, meterDriver);
    }

    MeterExchangeManager provideMeterExchanger() {
        return new MeterExchangeManager(context);
    }

    LoginWrapper provideLoginWrapper(final SettingsStore settingsStore, final KmpConnection connection, final MeterDriver meterDriver) {
        return new LoginWrapper(settingsStore, connection, meterDriver);
    }

    UiNavigator provideUiNavigator() {
        return new UiNavigator(context);
    }

    ReadingStore provideReadingStore(final PersistenceManager db) {
        return new ReadingStore(db);
    }

    SoundManager provideSoundManager() {
        return new SoundManager(context);
    }

    RecordStore provideRecordStore() {
        return new RecordStore(context);
    }

    SyncManager provideSyncManager() {
        return new SyncManager(context);
    }

    AnalyticsManager provideAnalyticsManager() {
        // initialize runs before the manager is returned, so callers never receive an
        // uninitialized instance.
        AnalyticsManager analyticsManager = new LogFileAnalyticsManager();
        analyticsManager.initialize(context);
        return analyticsManager;
    }

    FormatSpecStore provideFormatSpecStore() {
        return new FormatSpecStore(context);
    }

    StringStore provideStringStore() {
        return new ResourceStringStore(context);
    }

    NetworkState provideNetworkState() {
        return new NetworkStateImpl(context);
    }

    CommandRunnerFactory provideNetworkClient() {
        return new CommandRunnerFactory(context);
    }

    OrderManager provideOrderManager() {
        return new OrderManager(context);
    }

    MeterExchangeDao provideDatabaseAdapter() {
        return new MeterExchangeRepositoryImpl();
    }

    MainController provideMainController(final KmpConnection connection, final CommandRunnerFactory networkClient, final NetworkManager networkManager, final MeterService meterService, final DeviceCheckService deviceCheckService, final FormatterFactory formatterFactory) {
        return new MainControllerImpl(connection, networkClient, networkManager, meterService, deviceCheckService, formatterFactory);
    }

    FormatterFactory provideFormatterFactory() {
        return new FormatterFactoryImpl();
    }

    MeterExchangeStore provideMeterExchangeStore() {
        return new MeterExchangeStore(context);
    }

    LoginManager provideSecurityManager() {
        return new LoginManager(context);
    }

    DeviceCheckService provideDeviceCheckService(final KmpConnection connection, final ReaderManager readerManager) {
        return new DeviceCheckManager(context, connection, readerManager);
    }

    protected ReaderManager provideMeterReader() {
        return new ReaderManager(context);
    }

    RequestCodeRange provideRequestCodeRange() {
        // The bounds are fixed, so every RequestCodeRange from this module covers the same two
        // values.
        return new FixedRequestCodeRange(10, 11);
    }

    LoginSession provideLoginSession() {
        return new LoginSessionImpl(context);
    }

    NetworkManager provideNetworkManager() {
        return new NetworkManager(context);
    }

    BulletinManager provideBulletinManager() {
        return new BulletinManager(context, new BulletinParser());
    }
}
