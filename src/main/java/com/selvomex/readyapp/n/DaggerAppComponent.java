/*
 * Builds every provider once in initialize from the ApplicationModule held by Builder, then serves
 * member injection through one inject overload per target type. Each overload takes instances from
 * those providers and hands them to the target's static setter classes, so a target's members are
 * set only when its overload is called. After construction the component keeps no other state; its
 * provider fields are only read. Providers whose factories take other providers have to be created
 * after those, which fixes the order of the assignments in initialize.
 */
package com.selvomex.readyapp.n;

import android.os.PowerManager;
import app.location.LocationService;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.meterdriver.deviceidentification.IDeviceTableFactory;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.AppFieldSetter;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.c2.ConnectionManager;
import com.selvomex.readyapp.cache.CacheInjector;
import com.selvomex.readyapp.cache.CacheProvider;
import com.selvomex.readyapp.cache.CachedInfrastructureProvider;
import com.selvomex.readyapp.cache.InfrastructureProvider;
import com.selvomex.readyapp.cache.InfrastructureProviderInjector;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.commandrunners.CommandRunnerFactory;
import com.selvomex.readyapp.commandrunners.CommandRunnerFactoryInjector;
import com.selvomex.readyapp.connection.KmpCommunicationManager;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.MeterDataStore;
import com.selvomex.readyapp.db.MeterExchangeDao;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.di.module.AnalyticsFactory;
import com.selvomex.readyapp.di.module.AnalyticsManagerFactory;
import com.selvomex.readyapp.di.module.ApplicationModule;
import com.selvomex.readyapp.di.module.BulletinManagerFactory;
import com.selvomex.readyapp.bulletin.BulletinManager;
import com.selvomex.readyapp.di.module.CaBundleFactory;
import com.selvomex.readyapp.di.module.CipherFactory;
import com.selvomex.readyapp.di.module.ClockFactory;
import com.selvomex.readyapp.di.module.ClientFactory;
import com.selvomex.readyapp.di.module.ConfigFactory;
import com.selvomex.readyapp.di.module.CryptoEngineFactory;
import com.selvomex.readyapp.di.module.DaoFactory;
import com.selvomex.readyapp.di.module.DatabaseFactory;
import com.selvomex.readyapp.di.module.DatabaseHelperFactory;
import com.selvomex.readyapp.di.module.DeviceSessionFactory;
import com.selvomex.readyapp.di.module.DeviceTableFactoryProvider;
import com.selvomex.readyapp.di.module.ExecutorFactory;
import com.selvomex.readyapp.di.module.FormatterFactoryFactory;
import com.selvomex.readyapp.di.module.LogStoreFactory;
import com.selvomex.readyapp.di.module.LoginSessionFactory;
import com.selvomex.readyapp.di.module.MainControllerFactory;
import com.selvomex.readyapp.di.module.MeterFactory;
import com.selvomex.readyapp.di.module.MeterQueueFactory;
import com.selvomex.readyapp.di.module.NetworkClientFactory;
import com.selvomex.readyapp.di.module.NetworkManagerFactory;
import com.selvomex.readyapp.di.module.NetworkMonitorFactory;
import com.selvomex.readyapp.di.module.OrderManagerFactory;
import com.selvomex.readyapp.di.module.PowerManagerFactory;
import com.selvomex.readyapp.di.module.PreferencesFactory;
import com.selvomex.readyapp.di.module.ReaderFactory;
import com.selvomex.readyapp.di.module.ReadingRepositoryFactory;
import com.selvomex.readyapp.di.module.ReadoutServiceFactory;
import com.selvomex.readyapp.di.module.RegisterReaderFactory;
import com.selvomex.readyapp.di.module.RegisterTableFactory;
import com.selvomex.readyapp.di.module.ReportFactory;
import com.selvomex.readyapp.di.module.ScreenModelFactory;
import com.selvomex.readyapp.di.module.SecurityManagerFactory;
import com.selvomex.readyapp.di.module.SessionControllerFactory;
import com.selvomex.readyapp.di.module.SettingsRepositoryFactory;
import com.selvomex.readyapp.di.module.SettingsStoreFactory;
import com.selvomex.readyapp.di.module.StorageFactory2;
import com.selvomex.readyapp.di.module.SyncManagerFactory;
import com.selvomex.readyapp.di.module.SyncSchedulerFactory;
import com.selvomex.readyapp.di.module.SyncServiceFactory;
import com.selvomex.readyapp.di.module.UiNavigatorFactory;
import com.selvomex.readyapp.infrastructure.InfrastructureStore;
import com.selvomex.readyapp.infrastructure.InfrastructureUpdater;
import com.selvomex.readyapp.injection.DependencyHolder;
import com.selvomex.readyapp.installation.mode.InstallationModeManager;
import com.selvomex.readyapp.installation.mtu.MTUJobIntentService;
import com.selvomex.readyapp.installation.mtu.MtuJobServiceInjector;
import com.selvomex.readyapp.logger.LoggerContract;
import com.selvomex.readyapp.logger.LoggerGraphManager;
import com.selvomex.readyapp.logger2.LoggerManager2;
import com.selvomex.readyapp.logger2.ReaderWiring;
import com.selvomex.readyapp.loggermanager.registertable.DeviceFactory;
import com.selvomex.readyapp.loggermanager.registertable.RegisterTableSource;
import com.selvomex.readyapp.meter.AmiStateChecker;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.meter.UpdateController;
import com.selvomex.readyapp.meter.UpdateManager;
import com.selvomex.readyapp.meter2.SetMeterRadioInjector;
import com.selvomex.readyapp.meter2.SetMeterRadioManager;
import com.selvomex.readyapp.meterexchange.MeterExchangeManager;
import com.selvomex.readyapp.meterexchange.MeterExchangeModelSetters;
import com.selvomex.readyapp.meterexchange.MeterExchangeView;
import com.selvomex.readyapp.model.DeviceCheckService;
import com.selvomex.readyapp.operation.ObjectStore;
import com.selvomex.readyapp.order.OrderManager;
import com.selvomex.readyapp.order.OrderManagerInjector;
import com.selvomex.readyapp.orderexecution.FormatSignatureManager;
import com.selvomex.readyapp.orderexecution.FormatSignatureManagerInjector;
import com.selvomex.readyapp.orderexecution.OrderExecutionInjector;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.orderexecution.ReadingProviderBinder;
import com.selvomex.readyapp.orderexecution.StandardReadingProvider;
import com.selvomex.readyapp.radio.RadioController;
import com.selvomex.readyapp.radiosurvey.RadioSurveyManager;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.security.LoginManagerSetters;
import com.selvomex.readyapp.security.LogoutAlarmReceiver;
import com.selvomex.readyapp.security.LogoutReceiverSetters;
import com.selvomex.readyapp.sync.MeterExchangeSyncInjector;
import com.selvomex.readyapp.sync.MeterExchangeSyncManagerImpl;
import com.selvomex.readyapp.sync.OperationFactory;
import com.selvomex.readyapp.sync.OperationFieldSetters;
import com.selvomex.readyapp.sync.QueryManagerSetters;
import com.selvomex.readyapp.sync.ReceiptSyncTask;
import com.selvomex.readyapp.sync.RegisterMobileManagerImpl;
import com.selvomex.readyapp.sync.RetrieveMeasurePointCountManager;
import com.selvomex.readyapp.sync.SyncFactory;
import com.selvomex.readyapp.sync.SyncManagerFieldSetter;
import com.selvomex.readyapp.sync.SyncManagerImpl;
import com.selvomex.readyapp.sync.SyncProviderImpl;
import com.selvomex.readyapp.sync.SyncProviderInjector;
import com.selvomex.readyapp.sync.SyncTaskInjector;
import com.selvomex.readyapp.ui.AboutActivity;
import com.selvomex.readyapp.ui.AboutFieldInjector;
import com.selvomex.readyapp.ui.AboutFragment;
import com.selvomex.readyapp.ui.ActivityFieldInjector;
import com.selvomex.readyapp.ui.BaseActivityFieldInjector;
import com.selvomex.readyapp.ui.BcuFirmwareUpdateActivity;
import com.selvomex.readyapp.ui.BcuFirmwareUpdateActivityInjector;
import com.selvomex.readyapp.ui.BcuSelectMeterActivity;
import com.selvomex.readyapp.ui.BcuSelectMeterBinder;
import com.selvomex.readyapp.ui.C2ListInjector;
import com.selvomex.readyapp.ui.DeviceCheckInjector;
import com.selvomex.readyapp.ui.DeviceListActivity;
import com.selvomex.readyapp.ui.DeviceListFragment;
import com.selvomex.readyapp.ui.DeviceListInjector;
import com.selvomex.readyapp.ui.DeviceUpdateMenuActivity;
import com.selvomex.readyapp.ui.DeviceUpdateMenuInjector;
import com.selvomex.readyapp.ui.DeviceViewBinder;
import com.selvomex.readyapp.ui.ErrorFragmentInjector;
import com.selvomex.readyapp.ui.GroupPickerFragment;
import com.selvomex.readyapp.ui.GroupPickerInjector;
import com.selvomex.readyapp.ui.HomeActivity;
import com.selvomex.readyapp.ui.HomeActivityFieldSetters;
import com.selvomex.readyapp.ui.InfocodeActivity;
import com.selvomex.readyapp.ui.InfocodeListFragment;
import com.selvomex.readyapp.ui.InfocodeListFragmentInjector;
import com.selvomex.readyapp.ui.InfocodePeriodListFragment;
import com.selvomex.readyapp.ui.InfocodePeriodListFragmentInjector;
import com.selvomex.readyapp.ui.LoggerActivity;
import com.selvomex.readyapp.ui.LoggerActivityInjector;
import com.selvomex.readyapp.ui.LoggerGraphConfigActivity;
import com.selvomex.readyapp.ui.LoggerGraphConfigFragment;
import com.selvomex.readyapp.ui.LoggerGraphFragment;
import com.selvomex.readyapp.ui.LoggerReadingActivity;
import com.selvomex.readyapp.ui.LoggerReadingFieldInjector;
import com.selvomex.readyapp.ui.LoginFieldInjector;
import com.selvomex.readyapp.ui.LoginFragment;
import com.selvomex.readyapp.ui.ManualMeterReadingActivity;
import com.selvomex.readyapp.ui.ManualMeterReadingFieldInjector;
import com.selvomex.readyapp.ui.ManualMeterReadingFragment;
import com.selvomex.readyapp.ui.MbusDeviceListFragment;
import com.selvomex.readyapp.ui.MeterListActivity;
import com.selvomex.readyapp.ui.MeterListBinder;
import com.selvomex.readyapp.ui.MeterListFragment;
import com.selvomex.readyapp.ui.MeterReadingActivity;
import com.selvomex.readyapp.ui.MeterReadingFragment;
import com.selvomex.readyapp.ui.MeterReadingInjector;
import com.selvomex.readyapp.ui.MeterReadingMapFragment;
import com.selvomex.readyapp.ui.MeterReadingMapFragmentInjector;
import com.selvomex.readyapp.ui.MeterViewActivity;
import com.selvomex.readyapp.ui.MeterViewActivityInjector;
import com.selvomex.readyapp.ui.MeterViewCollector;
import com.selvomex.readyapp.ui.MeterViewDataInjector;
import com.selvomex.readyapp.ui.MeterViewDetailsInjector;
import com.selvomex.readyapp.ui.MeterViewEntryInjector;
import com.selvomex.readyapp.ui.NetworkDeviceFieldInjector;
import com.selvomex.readyapp.ui.NetworkDeviceListFragmentInjector;
import com.selvomex.readyapp.ui.NetworkDeviceSelectFieldInjector;
import com.selvomex.readyapp.ui.NetworkDeviceSelectFragment;
import com.selvomex.readyapp.ui.NetworkDeviceViewActivity;
import com.selvomex.readyapp.ui.NetworkSelectDeviceActivity;
import com.selvomex.readyapp.ui.NetworkSelectDeviceFieldInjector;
import com.selvomex.readyapp.ui.NetworkToolActivity;
import com.selvomex.readyapp.ui.NetworkToolFieldInjector;
import com.selvomex.readyapp.ui.QRscanActivity;
import com.selvomex.readyapp.ui.QRscanActivityInjector;
import com.selvomex.readyapp.ui.ReadyFragmentInjector;
import com.selvomex.readyapp.ui.RegisterSelectActivity;
import com.selvomex.readyapp.ui.SelectMeterFragment;
import com.selvomex.readyapp.ui.SelectMeterInjector;
import com.selvomex.readyapp.ui.ServerSettingsActivity;
import com.selvomex.readyapp.ui.ServerSettingsFragment;
import com.selvomex.readyapp.ui.ServerSettingsFragmentInjector;
import com.selvomex.readyapp.ui.SetMeterRadioActivity;
import com.selvomex.readyapp.ui.SetMeterRadioFragmentInjector;
import com.selvomex.readyapp.ui.SettingsActivity;
import com.selvomex.readyapp.ui.SingleMeterReadingActivity;
import com.selvomex.readyapp.ui.SingleMeterReadingFragmentInjector;
import com.selvomex.readyapp.ui.StartReadingActivity;
import com.selvomex.readyapp.ui.StartReadingActivityInjector;
import com.selvomex.readyapp.ui.StartupActivity;
import com.selvomex.readyapp.ui.StartupActivityInjector;
import com.selvomex.readyapp.ui.StartupWizardActivity;
import com.selvomex.readyapp.ui.StartupWizardActivityInjector;
import com.selvomex.readyapp.ui.StartupWizardFragment;
import com.selvomex.readyapp.ui.StartupWizardFragmentInjector;
import com.selvomex.readyapp.ui.WebviewActivity;
import com.selvomex.readyapp.ui.coordinates.CoordinatesFragment;
import com.selvomex.readyapp.ui.coordinates.CoordinatesFragmentBinder;
import com.selvomex.readyapp.ui.datapackageconfiguration.DataConfigurationActivity;
import com.selvomex.readyapp.ui.datapackageconfiguration.DataConfigurationActivityInjector;
import com.selvomex.readyapp.ui.devicecheck.CommunicationFragmentInjector;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckActivity;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckActivityBinder;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckCloseUpBinder;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckCloseUpFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckFailureBinder;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckFailureFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckInstallationModeFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckPushButtonsBinder;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckPushButtonsFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckRequestDeviceFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckRequestDeviceFragmentInjector;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckSelectInstallationTypeFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckSelectInstallationTypeFragmentInjector;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckSuccessFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckSuccessFragmentInjector;
import com.selvomex.readyapp.ui.devicecheck.DeviceServiceCommunicationFragment;
import com.selvomex.readyapp.ui.devicecheck.InstallationModeFragmentInjector;
import com.selvomex.readyapp.ui.deviceupdate.DeviceUpdateActivity;
import com.selvomex.readyapp.ui.deviceupdate.DeviceUpdateActivityInjector;
import com.selvomex.readyapp.ui.deviceupdate.DeviceUpdateWizardActivity;
import com.selvomex.readyapp.ui.deviceupdate.DeviceUpdateWizardActivityInjector;
import com.selvomex.readyapp.ui.deviceupdate.SelectGroupFragmentInjector;
import com.selvomex.readyapp.ui.deviceupdate.SelectUpdateFileFragmentInjector;
import com.selvomex.readyapp.ui.deviceupdate.UpdateStatusFragmentInjector;
import com.selvomex.readyapp.ui.dialog.BcuC2ConnectionProblemDialogFragment;
import com.selvomex.readyapp.ui.dialog.BluetoothConnectDialogFragment;
import com.selvomex.readyapp.ui.dialog.BluetoothDialogSessionSetter;
import com.selvomex.readyapp.ui.dialog.DialogSessionSetter;
import com.selvomex.readyapp.ui.dialog.ExistingReadingDialog;
import com.selvomex.readyapp.ui.dialog.ExistingReadingDialogInjector;
import com.selvomex.readyapp.ui.dialog.MapsDisclaimerDialogFragment;
import com.selvomex.readyapp.ui.dialog.MapsDisclaimerDialogFragmentInjector;
import com.selvomex.readyapp.ui.dialog.MeterUpdateDisclaimerDialogFragment;
import com.selvomex.readyapp.ui.dialog.MeterUpdateDisclaimerDialogFragmentInjector;
import com.selvomex.readyapp.ui.dialog.ReadingStoppedDialog;
import com.selvomex.readyapp.ui.dialog.ReadingStoppedDialogInjector;
import com.selvomex.readyapp.ui.infrastructure.InfrastructureActivity;
import com.selvomex.readyapp.ui.infrastructure.InfrastructureEditFragment;
import com.selvomex.readyapp.ui.infrastructure.InfrastructureEditFragmentInjector;
import com.selvomex.readyapp.ui.infrastructure.InfrastructureFragmentInjector;
import com.selvomex.readyapp.ui.infrastructure.InfrastructureTestingFragment;
import com.selvomex.readyapp.ui.infrastructure.InfrastructureViewFragment;
import com.selvomex.readyapp.ui.infrastructure.InfrastructureViewFragmentInjector;
import com.selvomex.readyapp.ui.installation.AmiAmrBulkInstallationActivity;
import com.selvomex.readyapp.ui.installation.AmiAmrUploadFragment;
import com.selvomex.readyapp.ui.installation.AmiAmrUploadFragmentInjector;
import com.selvomex.readyapp.ui.installation.AmiEnableRadioFragment;
import com.selvomex.readyapp.ui.installation.AmiEnableRadioFragmentInjector;
import com.selvomex.readyapp.ui.installation.AmiInstallMeterActivity;
import com.selvomex.readyapp.ui.installation.AmiInstallMeterActivityInjector;
import com.selvomex.readyapp.ui.installation.AmiRemoveMeterActivity;
import com.selvomex.readyapp.ui.installation.AmiRemoveMeterActivityInjector;
import com.selvomex.readyapp.ui.installation.AmiSelectConfigurationFragment;
import com.selvomex.readyapp.ui.installation.AmiSelectConfigurationFragmentInjector;
import com.selvomex.readyapp.ui.installation.BaseConfigurationActivity;
import com.selvomex.readyapp.ui.installation.BulkInstallationInjector;
import com.selvomex.readyapp.ui.installation.CheckAmiStateFragment;
import com.selvomex.readyapp.ui.installation.CheckAmiStateFragmentInjector;
import com.selvomex.readyapp.ui.installation.ConfigurationActivityInjector;
import com.selvomex.readyapp.ui.installation.ConfigurationSelectFragment;
import com.selvomex.readyapp.ui.installation.ConfigurationSelectFragmentInjector;
import com.selvomex.readyapp.ui.installation.InstallationActivity;
import com.selvomex.readyapp.ui.installation.InstallationActivityInjector;
import com.selvomex.readyapp.ui.installation.MeterRemovalFinishedFragment;
import com.selvomex.readyapp.ui.installation.MeterRemovalFragmentInjector;
import com.selvomex.readyapp.ui.installation.mtu.AmiInstallMTUActivity;
import com.selvomex.readyapp.ui.installation.mtu.AmiInstallMTUActivityInjector;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.AdvancedSettingsActivity;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.FragmentDatabaseInjector;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.SelectMtuListFragment;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.SelectMtuListFragmentUtil;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.SetupEncodedOutputFragment;
import com.selvomex.readyapp.ui.map.ContextMarkerIconCache;
import com.selvomex.readyapp.ui.map.MarkerFilter;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeActivity;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeActivityInjector;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeEditFragment;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeFragmentInjector;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeInjector;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeSelectListFragment;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeSelectListFragmentInjector;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeSelectionActivity;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeViewFragment;
import com.selvomex.readyapp.ui.meterexchange.gallery.ImageViewActivity;
import com.selvomex.readyapp.ui.meterexchange.gallery.ImageViewActivityInjector;
import com.selvomex.readyapp.ui.metersignal.MeterLookupInjector;
import com.selvomex.readyapp.ui.metersignal.MeterSignalActivity;
import com.selvomex.readyapp.ui.order.FailedMetersInjector;
import com.selvomex.readyapp.ui.order.OrderBaseInjector;
import com.selvomex.readyapp.ui.order.OrderBulkActivity;
import com.selvomex.readyapp.ui.order.OrderBulkInjector;
import com.selvomex.readyapp.ui.order.OrderBulkListFragment;
import com.selvomex.readyapp.ui.order.OrderBulkListInjector;
import com.selvomex.readyapp.ui.order.OrderBulkMapFragment;
import com.selvomex.readyapp.ui.order.OrderBulkMapFragmentInjector;
import com.selvomex.readyapp.ui.order.OrderBulkStatusDialogFragment;
import com.selvomex.readyapp.ui.order.OrderBulkStatusFragmentInjector;
import com.selvomex.readyapp.ui.order.OrderFailedMetersDialogFragment;
import com.selvomex.readyapp.ui.order.OrderSelectionActivity;
import com.selvomex.readyapp.ui.order.OrderSelectionInjector;
import com.selvomex.readyapp.ui.order.OrderSingleActivity;
import com.selvomex.readyapp.ui.synchronization.SyncRetrieveMeasurePointCountActivity;
import com.selvomex.readyapp.ui.synchronization.SyncRetrieveMeasurePointCountActivityInjector;
import com.selvomex.readyapp.ui.synchronization.SyncSelectGroupsFragment;
import com.selvomex.readyapp.ui.synchronization.SyncSelectGroupsFragmentInjector;
import com.selvomex.readyapp.ui.synchronization.SyncSelectGroupsOrdersActivity;
import com.selvomex.readyapp.ui.synchronization.SyncSelectGroupsOrdersActivityInjector;
import com.selvomex.readyapp.ui.synchronization.SyncSelectOrdersFragment;
import com.selvomex.readyapp.ui.synchronization.SyncSelectOrdersInjector;
import com.selvomex.readyapp.ui.synchronization.TransferDataActivity;
import com.selvomex.readyapp.ui.synchronization.TransferDataActivityInjector;
import com.selvomex.readyapp.ui.synchronization.TransferDataFragment;
import com.selvomex.readyapp.ui.synchronization.TransferDataFragmentInjector;
import com.selvomex.readyapp.ui.valve.ValveControlActivity;
import com.selvomex.readyapp.ui.valve.ValveControlActivityFields;
import com.selvomex.readyapp.util.SoundManager;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import f.b.b.crypto.Decryptor;
import f.b.b.signing.SignedDataExtractor;
import javax.inject.Provider;

/**
 * Hand-written counterpart of the component Dagger would generate for AppComponent. Each binding
 * is a factory from di.module over the one ApplicationModule; managers, stores and connections
 * are wrapped in DoubleCheck so the whole app shares one instance, the rest are built per request.
 * Every inject overload sets the members of the given object and of its supertypes through the
 * static setters beside them, supertype members first.
 */
public final class DaggerAppComponent implements AppComponent {

    /**
     * Each provider field is assigned once in initialize and only read afterwards. When a factory
     * takes another provider, that field must already be assigned, because a field still null at
     * that point would be handed to the factory as null.
     */
    private Provider<PersistenceManager> persistenceManagerProvider;
    private Provider<ReaderManager> readerManagerProvider;
    private Provider<KmpConnection> kmpConnectionProvider;
    private Provider<MeterDataStore> meterDataStoreProvider;
    private Provider<MeterRepository> meterRepositoryProvider;
    private Provider<IDeviceTableFactory> deviceTableFactoryProvider;
    private Provider<DeviceRepository> deviceRepositoryProvider;
    /**
     * Not wrapped in DoubleCheck, so each get() runs CipherFactory again; the update controller
     * factory is its one consumer in this component.
     */
    private Provider<Decryptor> decryptorProvider;
    private Provider<SignedDataExtractor> signedDataExtractorProvider;
    private Provider<UpdateController> updateControllerProvider;
    private Provider<OrderExecutionManager> orderExecutionManagerProvider;
    private Provider<LoginManager> loginManagerProvider;
    private Provider<NetworkManager> networkManagerProvider;
    /**
     * One instance serves as exchange manager in MeterExchangeActivity and
     * MeterExchangeEditFragment, as image store in ImageViewActivity, as presenter in
     * MeterExchangeViewFragment and as meter exchange view in ReceiptSyncTask and
     * MeterExchangeSyncManagerImpl, so state one of them leaves in it is seen by the others.
     */
    private Provider<MeterExchangeView> meterExchangeViewProvider;
    private Provider<InfrastructureProvider> infrastructureProvider;
    private Provider<InfrastructureStore> infrastructureStoreProvider;
    private Provider<InfrastructureUpdater> infrastructureUpdaterProvider;
    private Provider<AnalyticsManager> analyticsManagerProvider;
    private Provider<LocationService> locationServiceProvider;
    private Provider<SyncFactory> syncFactoryProvider;
    private Provider<OperationFactory> operationFactoryProvider;
    private Provider<RetrieveMeasurePointCountManager> retrieveMeasurePointCountManagerProvider;
    /**
     * Not memoized here: NetworkManager, DeviceUpdateActivity and OrderExecutionManager each call
     * get() on their own, and whether they receive one PowerManager depends on
     * PowerManagerFactory.
     */
    private Provider<PowerManager> powerManagerProvider;
    private Provider<CommandRunnerFactory> commandRunnerFactoryProvider;
    /**
     * Serves the order bulk and single screens with their list, map, status and failed meter
     * parts. The setters named order manager in App, HomeActivity, the meter reading screens and
     * the reading map receive orderExecutionManagerProvider instead.
     */
    private Provider<OrderManager> orderManagerProvider;
    /**
     * One LoggerContract is handed to LoggerManager2, the logger reading fragment, LoggerActivity,
     * the graph and graph config fragments and InfocodePeriodListFragment, so all of them work on
     * the same object's state.
     */
    private Provider<LoggerContract> loggerContractProvider;
    private Provider<SetMeterRadioManager> setMeterRadioManagerProvider;
    private Provider<SoundManager> soundManagerProvider;
    private Provider<FormatSignatureManager> formatSignatureManagerProvider;
    private Provider<LoggerManager2> loggerManager2Provider;
    /**
     * The sync managers receive this instance through setRegisterTable, while LoggerManager2
     * receives it through setRegisterRepositoryDefinitions; the setters belong to different
     * classes, so a shared setter name does not mean the same member.
     */
    private Provider<RegisterTableSource> registerTableSourceProvider;
    /**
     * The reverse of the line above: the sync managers receive this as setRegisterTableIndex, and
     * LoggerManager2 receives it as setRegisterTable.
     */
    private Provider<DeviceFactory> deviceFactoryProvider;
    private Provider<MeterExchangeDao> meterExchangeDaoProvider;
    private Provider<DeviceCheckService> deviceCheckServiceProvider;
    private Provider<ObjectStore> objectStoreProvider;
    private Provider<ConnectionManager> connectionManagerProvider;
    private Provider<UpdateManager> updateManagerProvider;
    private Provider<RadioController> radioControllerProvider;
    private Provider<RadioSurveyManager> radioSurveyManagerProvider;
    private Provider<InstallationModeManager> installationModeManagerProvider;
    /**
     * Not wrapped, so the reading map and the order bulk map each call get() on their own; whether
     * they share one MarkerFilter rests on ScreenModelFactory.
     */
    private Provider<MarkerFilter> markerFilterProvider;
    private Provider<ContextMarkerIconCache> contextMarkerIconCacheProvider;
    /**
     * Not wrapped in DoubleCheck; HomeActivity's overload is the one place that reads it.
     */
    private Provider<BulletinManager> bulletinManagerProvider;

    /**
     * Private, so a component is made only by Builder.build, after the module has been checked
     * there.
     */
    private DaggerAppComponent(Builder builder) {
        initialize(builder);
    }

    /**
     * Entry point: set the module on the returned builder, then call build.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds no object itself: DoubleCheck.provider only wraps a factory, so the first get() on a
     * wrapped provider runs the factory and every later get() on it returns that same result, also
     * when called from several threads.
     */
    private void initialize(final Builder builder) {
        // Assigned first because DaoFactory, SessionControllerFactory, NetworkMonitorFactory and
        // ReadingRepositoryFactory all take this provider.
        this.persistenceManagerProvider = DoubleCheck.provider(DatabaseFactory.create(builder.module));
        this.readerManagerProvider = DoubleCheck.provider(ReaderFactory.create(builder.module));
        // Taken by DeviceSessionFactory, SessionControllerFactory, ReadoutServiceFactory,
        // MainControllerFactory, MeterQueueFactory and ReportFactory, so it has to precede all of
        // them.
        this.kmpConnectionProvider = DoubleCheck.provider(MeterFactory.create(builder.module));
        // Receives the persistence provider assigned just above.
        this.meterDataStoreProvider = DoubleCheck.provider(DaoFactory.create(builder.module, persistenceManagerProvider));
        this.meterRepositoryProvider = DoubleCheck.provider(SettingsStoreFactory.create(builder.module));
        this.deviceTableFactoryProvider = DoubleCheck.provider(DeviceTableFactoryProvider.create(builder.module));
        // Needs the KmpConnection, device table factory, meter data store and meter repository
        // providers, all assigned above; moving this line higher would hand null providers to the
        // factory.
        this.deviceRepositoryProvider = DoubleCheck.provider(DeviceSessionFactory.create(builder.module, kmpConnectionProvider, deviceTableFactoryProvider, meterDataStoreProvider, meterRepositoryProvider));
        // Assigned before SessionControllerFactory, the one factory here that takes it.
        this.decryptorProvider = CipherFactory.create(builder.module);
        this.signedDataExtractorProvider = DoubleCheck.provider(CaBundleFactory.create(builder.module));
        // Takes seven providers, six of them memoized and the decryptor not; all of them are
        // assigned by this point.
        this.updateControllerProvider = DoubleCheck.provider(SessionControllerFactory.create(builder.module, persistenceManagerProvider, decryptorProvider, signedDataExtractorProvider, meterRepositoryProvider, kmpConnectionProvider, readerManagerProvider, deviceRepositoryProvider));
        this.orderExecutionManagerProvider = DoubleCheck.provider(ExecutorFactory.create(builder.module));
        this.loginManagerProvider = DoubleCheck.provider(SecurityManagerFactory.create(builder.module));
        this.networkManagerProvider = DoubleCheck.provider(NetworkManagerFactory.create(builder.module));
        this.meterExchangeViewProvider = DoubleCheck.provider(AnalyticsFactory.create(builder.module));
        this.infrastructureProvider = DoubleCheck.provider(SettingsRepositoryFactory.create(builder.module));
        this.infrastructureStoreProvider = DoubleCheck.provider(PreferencesFactory.create(builder.module));
        this.infrastructureUpdaterProvider = DoubleCheck.provider(StorageFactory2.create(builder.module));
        this.analyticsManagerProvider = DoubleCheck.provider(AnalyticsManagerFactory.create(builder.module));
        this.locationServiceProvider = DoubleCheck.provider(LogStoreFactory.create(builder.module));
        this.syncFactoryProvider = DoubleCheck.provider(SyncManagerFactory.create(builder.module));
        this.operationFactoryProvider = DoubleCheck.provider(SyncServiceFactory.create(builder.module));
        this.retrieveMeasurePointCountManagerProvider = DoubleCheck.provider(SyncSchedulerFactory.create(builder.module));
        this.powerManagerProvider = PowerManagerFactory.create(builder.module);
        this.commandRunnerFactoryProvider = DoubleCheck.provider(NetworkClientFactory.create(builder.module));
        this.orderManagerProvider = DoubleCheck.provider(OrderManagerFactory.create(builder.module));
        // The shared LoggerContract; its factory receives the same persistence provider that the
        // database setters below read from.
        this.loggerContractProvider = DoubleCheck.provider(NetworkMonitorFactory.create(builder.module, persistenceManagerProvider));
        this.setMeterRadioManagerProvider = DoubleCheck.provider(ClockFactory.create(builder.module));
        this.soundManagerProvider = DoubleCheck.provider(ClientFactory.create(builder.module));
        this.formatSignatureManagerProvider = DoubleCheck.provider(ConfigFactory.create(builder.module));
        this.loggerManager2Provider = DoubleCheck.provider(CryptoEngineFactory.create(builder.module));
        this.registerTableSourceProvider = DoubleCheck.provider(RegisterReaderFactory.create(builder.module));
        this.deviceFactoryProvider = DoubleCheck.provider(RegisterTableFactory.create(builder.module));
        this.meterExchangeDaoProvider = DoubleCheck.provider(DatabaseHelperFactory.create(builder.module));
        // Assigned before MainControllerFactory, which takes it together with the object store
        // provider below.
        this.deviceCheckServiceProvider = DoubleCheck.provider(ReadoutServiceFactory.create(builder.module, kmpConnectionProvider, readerManagerProvider));
        // Not wrapped; MainControllerFactory is its only consumer in this component.
        this.objectStoreProvider = FormatterFactoryFactory.create(builder.module);
        // Takes six providers, namely the KmpConnection, command runner factory, network manager,
        // update controller, device check service and object store, all assigned above.
        this.connectionManagerProvider = DoubleCheck.provider(MainControllerFactory.create(builder.module, kmpConnectionProvider, commandRunnerFactoryProvider, networkManagerProvider, updateControllerProvider, deviceCheckServiceProvider, objectStoreProvider));
        this.updateManagerProvider = DoubleCheck.provider(LoginSessionFactory.create(builder.module));
        // Built from the KmpConnection provider alone; AmiEnableRadioFragment is the one target
        // that receives it.
        this.radioControllerProvider = DoubleCheck.provider(MeterQueueFactory.create(builder.module, kmpConnectionProvider));
        // The presenter of DeviceServiceCommunicationFragment, built from the persistence
        // provider.
        this.radioSurveyManagerProvider = DoubleCheck.provider(ReadingRepositoryFactory.create(builder.module, persistenceManagerProvider));
        // Needs the meter repository, KmpConnection and device repository providers; it becomes
        // the presenter of the installation mode fragment.
        this.installationModeManagerProvider = DoubleCheck.provider(ReportFactory.create(builder.module, meterRepositoryProvider, kmpConnectionProvider, deviceRepositoryProvider));
        this.markerFilterProvider = ScreenModelFactory.create(builder.module);
        this.contextMarkerIconCacheProvider = DoubleCheck.provider(UiNavigatorFactory.create(builder.module));
        // Unwrapped, and no other factory takes it, so its place at the end does not matter.
        this.bulletinManagerProvider = BulletinManagerFactory.create(builder.module);
    }

    /**
     * Each get() here builds its object if no earlier call did, so injecting App before anything
     * else creates the twelve app-wide objects set below, among them the database, reader and
     * login managers.
     */
    @Override
    public void inject(App instance) {
        AppFieldSetter.setDatabase(instance, persistenceManagerProvider.get());
        AppFieldSetter.setReaderManager(instance, readerManagerProvider.get());
        AppFieldSetter.setLocationService(instance, locationServiceProvider.get());
        AppFieldSetter.setSoundManager(instance, soundManagerProvider.get());
        AppFieldSetter.setFormatSignatureManager(instance, formatSignatureManagerProvider.get());
        // App's order manager member receives the OrderExecutionManager, not the OrderManager
        // binding.
        AppFieldSetter.setOrderManager(instance, orderExecutionManagerProvider.get());
        AppFieldSetter.setNetworkManager(instance, networkManagerProvider.get());
        // The same LoggerManager2 that inject(LoggerManager2) fills and that the logger reading
        // fragment receives.
        AppFieldSetter.setLoggerManager2(instance, loggerManager2Provider.get());
        AppFieldSetter.setAnalyticsManager(instance, analyticsManagerProvider.get());
        AppFieldSetter.setMeterRepository(instance, meterRepositoryProvider.get());
        AppFieldSetter.setLoginManager(instance, loginManagerProvider.get());
        AppFieldSetter.setInfrastructureProvider(instance, infrastructureProvider.get());
    }

    /**
     * Both members come from memoized providers, so each injected CacheProvider shares them with
     * the rest of the app.
     */
    @Override
    public void inject(CacheProvider instance) {
        CacheInjector.injectDatabase(instance, persistenceManagerProvider.get());
        CacheInjector.injectMeterDataStore(instance, meterDataStoreProvider.get());
    }

    /**
     * The store set as infrastructure DAO is the same InfrastructureStore that
     * InfrastructureEditFragment saves through.
     */
    @Override
    public void inject(CachedInfrastructureProvider instance) {
        InfrastructureProviderInjector.setPersistenceManager(instance, persistenceManagerProvider.get());
        InfrastructureProviderInjector.setInfrastructureDao(instance, infrastructureStoreProvider.get());
    }

    /**
     * Written out in full because the connection, meter and devices packages each have a class
     * named ReaderInjector, and only one of them could be imported.
     */
    @Override
    public void inject(KmpCommunicationManager instance) {
        com.selvomex.readyapp.connection.ReaderInjector.setReader(instance, readerManagerProvider.get());
    }

    @Override
    public void inject(MTUJobIntentService instance) {
        // The job service receives only the app-wide PersistenceManager.
        MtuJobServiceInjector.injectPersistenceManager(instance, persistenceManagerProvider.get());
    }

    /**
     * Reader and connection come from memoized providers, so the checker holds the same
     * ReaderManager and KmpConnection objects as the rest of the app.
     */
    @Override
    public void inject(AmiStateChecker instance) {
        com.selvomex.readyapp.meter.ReaderInjector.setReader(instance, readerManagerProvider.get());
        com.selvomex.readyapp.meter.ReaderInjector.setConnection(instance, kmpConnectionProvider.get());
    }

    /**
     * Sets nothing: LoggerGraphManager receives its PersistenceManager through its constructor,
     * and calling this leaves that field as it is.
     */
    @Override
    public void inject(LoggerGraphManager instance) {
    }

    /**
     * Reading the device repository provider here can build the DeviceRepository, with the four
     * providers its factory received, if nothing has asked for it yet.
     */
    @Override
    public void inject(LoggerManager2 instance) {
        ReaderWiring.setReader(instance, readerManagerProvider.get());
        ReaderWiring.setDeviceInfo(instance, kmpConnectionProvider.get());
        // The shared LoggerContract, the same object the logger reading fragment receives as
        // result publisher and the graph screens as their manager.
        ReaderWiring.setLoggerGraphManager(instance, loggerContractProvider.get());
        ReaderWiring.setMeterRepository(instance, meterRepositoryProvider.get());
        ReaderWiring.setMeterDatabase(instance, persistenceManagerProvider.get());
        ReaderWiring.setSpecificationLookup(instance, deviceRepositoryProvider.get());
        ReaderWiring.setRegisterRepositoryDefinitions(instance, registerTableSourceProvider.get());
        ReaderWiring.setRegisterTable(instance, deviceFactoryProvider.get());
        ReaderWiring.setDataStore(instance, meterDataStoreProvider.get());
    }

    /**
     * All three members come from memoized providers; the location store is the MeterDataStore.
     */
    @Override
    public void inject(MeterExchangeManager instance) {
        MeterExchangeModelSetters.setCachedMeterManager(instance, meterRepositoryProvider.get());
        MeterExchangeModelSetters.setDatabase(instance, persistenceManagerProvider.get());
        MeterExchangeModelSetters.setLocationStore(instance, meterDataStoreProvider.get());
    }

    /**
     * The member set by injectDatabase receives the MeterRepository, not the PersistenceManager.
     */
    @Override
    public void inject(SetMeterRadioManager instance) {
        SetMeterRadioInjector.injectConnection(instance, kmpConnectionProvider.get());
        SetMeterRadioInjector.injectDatabase(instance, meterRepositoryProvider.get());
    }

    /**
     * The same LoginManager that activities receive as security manager through
     * BaseActivityFieldInjector.
     */
    @Override
    public void inject(LogoutAlarmReceiver instance) {
        LogoutReceiverSetters.setLoginManager(instance, loginManagerProvider.get());
    }

    /**
     * The reading state is the OrderExecutionManager and the meter updater the UpdateController,
     * whose factory was handed seven providers.
     */
    @Override
    public void inject(LoginManager instance) {
        LoginManagerSetters.setMeterRepository(instance, meterRepositoryProvider.get());
        LoginManagerSetters.setReadingState(instance, orderExecutionManagerProvider.get());
        LoginManagerSetters.setMeterUpdater(instance, updateControllerProvider.get());
        LoginManagerSetters.setDatabase(instance, persistenceManagerProvider.get());
    }

    /**
     * Receives only the app-wide PersistenceManager.
     */
    @Override
    public void inject(RegisterMobileManagerImpl instance) {
        OperationFieldSetters.setPersistenceManager(instance, persistenceManagerProvider.get());
    }

    /**
     * The state provider is the OrderExecutionManager and the client provider is the SyncFactory.
     */
    @Override
    public void inject(RetrieveMeasurePointCountManager instance) {
        QueryManagerSetters.setPersistence(instance, persistenceManagerProvider.get());
        QueryManagerSetters.setStateProvider(instance, orderExecutionManagerProvider.get());
        QueryManagerSetters.setClientProvider(instance, syncFactoryProvider.get());
    }

    /**
     * The database helper is the app-wide PersistenceManager.
     */
    @Override
    public void inject(SyncProviderImpl instance) {
        SyncProviderInjector.setDatabaseHelper(instance, persistenceManagerProvider.get());
    }

    /**
     * The first eight calls match SyncManagerImpl and MeterExchangeSyncManagerImpl, so a member
     * added to SyncManagerFieldSetter has to be set in all three overloads.
     */
    @Override
    public void inject(ReceiptSyncTask instance) {
        SyncManagerFieldSetter.setPersistenceManager(instance, persistenceManagerProvider.get());
        SyncManagerFieldSetter.setMeterRepository(instance, meterRepositoryProvider.get());
        SyncManagerFieldSetter.setSecurity(instance, loginManagerProvider.get());
        SyncManagerFieldSetter.setOrderExecutionManager(instance, orderExecutionManagerProvider.get());
        SyncManagerFieldSetter.setInfrastructureProvider(instance, infrastructureProvider.get());
        SyncManagerFieldSetter.setDeviceTableFactory(instance, deviceTableFactoryProvider.get());
        SyncManagerFieldSetter.setRegisterTable(instance, registerTableSourceProvider.get());
        SyncManagerFieldSetter.setRegisterTableIndex(instance, deviceFactoryProvider.get());
        // The two members of its own, set after the shared ones: the meter exchange view and the
        // operation factory, which MeterExchangeSyncManagerImpl also receives.
        SyncTaskInjector.setMeterExchangeView(instance, meterExchangeViewProvider.get());
        SyncTaskInjector.setReceiptSyncFactory(instance, operationFactoryProvider.get());
    }

    /**
     * Only the eight members shared by the three sync overloads.
     */
    @Override
    public void inject(SyncManagerImpl instance) {
        SyncManagerFieldSetter.setPersistenceManager(instance, persistenceManagerProvider.get());
        SyncManagerFieldSetter.setMeterRepository(instance, meterRepositoryProvider.get());
        SyncManagerFieldSetter.setSecurity(instance, loginManagerProvider.get());
        SyncManagerFieldSetter.setOrderExecutionManager(instance, orderExecutionManagerProvider.get());
        SyncManagerFieldSetter.setInfrastructureProvider(instance, infrastructureProvider.get());
        SyncManagerFieldSetter.setDeviceTableFactory(instance, deviceTableFactoryProvider.get());
        SyncManagerFieldSetter.setRegisterTable(instance, registerTableSourceProvider.get());
        SyncManagerFieldSetter.setRegisterTableIndex(instance, deviceFactoryProvider.get());
    }

    @Override
    public void inject(MeterExchangeSyncManagerImpl instance) {
        SyncManagerFieldSetter.setPersistenceManager(instance, persistenceManagerProvider.get());
        SyncManagerFieldSetter.setMeterRepository(instance, meterRepositoryProvider.get());
        SyncManagerFieldSetter.setSecurity(instance, loginManagerProvider.get());
        SyncManagerFieldSetter.setOrderExecutionManager(instance, orderExecutionManagerProvider.get());
        SyncManagerFieldSetter.setInfrastructureProvider(instance, infrastructureProvider.get());
        SyncManagerFieldSetter.setDeviceTableFactory(instance, deviceTableFactoryProvider.get());
        SyncManagerFieldSetter.setRegisterTable(instance, registerTableSourceProvider.get());
        SyncManagerFieldSetter.setRegisterTableIndex(instance, deviceFactoryProvider.get());
        // The same two extras as ReceiptSyncTask, plus the MeterExchangeDao.
        MeterExchangeSyncInjector.setMeterExchangeView(instance, meterExchangeViewProvider.get());
        MeterExchangeSyncInjector.setSyncOperationFactory(instance, operationFactoryProvider.get());
        MeterExchangeSyncInjector.setMeterExchangeDao(instance, meterExchangeDaoProvider.get());
    }

    /**
     * Seven members set through the devices package's ReaderInjector; the power manager comes from
     * the unmemoized provider.
     */
    @Override
    public void inject(NetworkManager instance) {
        com.selvomex.readyapp.devices.ReaderInjector.setDatabase(instance, persistenceManagerProvider.get());
        com.selvomex.readyapp.devices.ReaderInjector.setReader(instance, readerManagerProvider.get());
        com.selvomex.readyapp.devices.ReaderInjector.setLocationService(instance, locationServiceProvider.get());
        com.selvomex.readyapp.devices.ReaderInjector.setMeterStore(instance, meterRepositoryProvider.get());
        com.selvomex.readyapp.devices.ReaderInjector.setPowerManager(instance, powerManagerProvider.get());
        com.selvomex.readyapp.devices.ReaderInjector.setInfrastructureProvider(instance, infrastructureProvider.get());
        com.selvomex.readyapp.devices.ReaderInjector.setInfrastructureUpdater(instance, infrastructureUpdaterProvider.get());
    }

    /**
     * Like most activity overloads, sets the security manager and the reader manager through
     * BaseActivityFieldInjector before any activity-specific member.
     */
    @Override
    public void inject(AboutActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    @Override
    public void inject(AboutFragment instance) {
        AboutFieldInjector.injectReader(instance, readerManagerProvider.get());
    }

    /**
     * The firmware reader is the same ReaderManager as the base reader manager, so both members
     * point to one object.
     */
    @Override
    public void inject(BcuFirmwareUpdateActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        BcuFirmwareUpdateActivityInjector.injectFirmwareReader(instance, readerManagerProvider.get());
    }

    /**
     * The network manager is memoized, so this screen shares it with the network tool and network
     * device screens.
     */
    @Override
    public void inject(BcuSelectMeterActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        BcuSelectMeterBinder.injectNetworkManager(instance, networkManagerProvider.get());
    }

    @Override
    public void inject(DeviceListActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    /**
     * A fragment, so no base pair; location helper and device reader are both app-wide.
     */
    @Override
    public void inject(DeviceListFragment instance) {
        DeviceListInjector.setLocationHelper(instance, locationServiceProvider.get());
        DeviceListInjector.setDeviceReader(instance, readerManagerProvider.get());
    }

    /**
     * Base pair, then the database.
     */
    @Override
    public void inject(DeviceUpdateMenuActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        DeviceUpdateMenuInjector.injectDatabase(instance, persistenceManagerProvider.get());
    }

    /**
     * The same database and login manager as HomeActivity's overload, and the
     * OrderExecutionManager as order manager.
     */
    @Override
    public void inject(HomeActivity.HomeDependencies instance) {
        HomeActivityFieldSetters.setDatabase(instance, persistenceManagerProvider.get());
        HomeActivityFieldSetters.setSecurityManager(instance, loginManagerProvider.get());
        HomeActivityFieldSetters.setOrderManager(instance, orderExecutionManagerProvider.get());
    }

    /**
     * The reader manager is set twice, once by BaseActivityFieldInjector and once by
     * HomeActivityFieldSetters; both receive the same object.
     */
    @Override
    public void inject(HomeActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        // The sync manager is the SyncFactory.
        HomeActivityFieldSetters.setSyncManager(instance, syncFactoryProvider.get());
        HomeActivityFieldSetters.setDatabase(instance, persistenceManagerProvider.get());
        HomeActivityFieldSetters.setReaderManager(instance, readerManagerProvider.get());
        // From the unmemoized bulletin provider.
        HomeActivityFieldSetters.setBulletinManager(instance, bulletinManagerProvider.get());
    }

    @Override
    public void inject(InfocodeActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    /**
     * The meter DAO is the MeterRepository.
     */
    @Override
    public void inject(InfocodeListFragment instance) {
        InfocodeListFragmentInjector.injectDatabaseHelper(instance, persistenceManagerProvider.get());
        InfocodeListFragmentInjector.injectMeterDao(instance, meterRepositoryProvider.get());
    }

    /**
     * The graph manager is the shared LoggerContract.
     */
    @Override
    public void inject(LoggerActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        LoggerActivityInjector.injectLoggerGraphManager(instance, loggerContractProvider.get());
    }

    @Override
    public void inject(LoggerGraphConfigActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    /**
     * The result publisher is the shared LoggerContract that LoggerActivity and the graph
     * fragments read, and the LoggerManager2 is the one App holds.
     */
    @Override
    public void inject(LoggerReadingActivity.LoggerReadingFragment instance) {
        LoggerReadingFieldInjector.injectLoggerManager2(instance, loggerManager2Provider.get());
        LoggerReadingFieldInjector.injectMeterDao(instance, meterRepositoryProvider.get());
        LoggerReadingFieldInjector.injectAnalytics(instance, analyticsManagerProvider.get());
        LoggerReadingFieldInjector.injectReader(instance, readerManagerProvider.get());
        LoggerReadingFieldInjector.injectResultPublisher(instance, loggerContractProvider.get());
    }

    @Override
    public void inject(LoggerReadingActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    /**
     * The preferences member receives the PersistenceManager.
     */
    @Override
    public void inject(LoginFragment instance) {
        LoginFieldInjector.injectLoginManager(instance, loginManagerProvider.get());
        LoginFieldInjector.injectPreferences(instance, persistenceManagerProvider.get());
        LoginFieldInjector.injectMeterRepository(instance, meterRepositoryProvider.get());
    }

    @Override
    public void inject(ManualMeterReadingActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    /**
     * Five members; the order manager is the OrderExecutionManager and the meter DAO the
     * MeterRepository.
     */
    @Override
    public void inject(ManualMeterReadingFragment instance) {
        ManualMeterReadingFieldInjector.injectMeterDao(instance, meterRepositoryProvider.get());
        ManualMeterReadingFieldInjector.injectDatabase(instance, persistenceManagerProvider.get());
        ManualMeterReadingFieldInjector.injectAnalytics(instance, analyticsManagerProvider.get());
        ManualMeterReadingFieldInjector.injectMeterDataStore(instance, meterDataStoreProvider.get());
        ManualMeterReadingFieldInjector.injectOrderManager(instance, orderExecutionManagerProvider.get());
    }

    @Override
    public void inject(MeterListActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    /**
     * Sound settings and order manager come from the sound manager and OrderExecutionManager
     * providers.
     */
    @Override
    public void inject(MeterReadingActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        MeterReadingInjector.setSoundSettings(instance, soundManagerProvider.get());
        MeterReadingInjector.setDatabaseHelper(instance, persistenceManagerProvider.get());
        MeterReadingInjector.setOrderManager(instance, orderExecutionManagerProvider.get());
        MeterReadingInjector.setMeterRepository(instance, meterRepositoryProvider.get());
    }

    /**
     * Each MeterViewActivity fragment receives the database through its own setter class, and all
     * of them get one PersistenceManager.
     */
    @Override
    public void inject(MeterViewActivity.CustomerFragment instance) {
        MeterViewEntryInjector.injectDatabaseHelper(instance, persistenceManagerProvider.get());
    }

    @Override
    public void inject(MeterViewActivity.InfoCodesFragment instance) {
        MeterViewDataInjector.injectDatabaseHelper(instance, persistenceManagerProvider.get());
    }

    /**
     * Adds analytics and the OrderExecutionManager to the database.
     */
    @Override
    public void inject(MeterViewActivity.MeterFragment instance) {
        MeterViewDetailsInjector.injectDatabaseHelper(instance, persistenceManagerProvider.get());
        MeterViewDetailsInjector.injectAnalytics(instance, analyticsManagerProvider.get());
        MeterViewDetailsInjector.injectOrderExecutionManager(instance, orderExecutionManagerProvider.get());
    }

    /**
     * The meter cache is the MeterRepository.
     */
    @Override
    public void inject(MeterViewActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        MeterViewActivityInjector.injectMeterCache(instance, meterRepositoryProvider.get());
        MeterViewActivityInjector.injectDatabaseHelper(instance, persistenceManagerProvider.get());
        MeterViewActivityInjector.injectOrderExecutionManager(instance, orderExecutionManagerProvider.get());
    }

    /**
     * Network manager, infrastructure provider and reader, all memoized.
     */
    @Override
    public void inject(NetworkDeviceViewActivity.MeterFragment instance) {
        NetworkDeviceFieldInjector.injectNetworkManager(instance, networkManagerProvider.get());
        NetworkDeviceFieldInjector.injectInfrastructureProvider(instance, infrastructureProvider.get());
        NetworkDeviceFieldInjector.injectReader(instance, readerManagerProvider.get());
    }

    /**
     * Only the network manager, through NetworkDeviceSelectFieldInjector.
     */
    @Override
    public void inject(NetworkDeviceViewActivity.RepeaterFragment instance) {
        NetworkDeviceSelectFieldInjector.injectNetworkManager(instance, networkManagerProvider.get());
    }

    /**
     * No BaseActivityFieldInjector calls for this activity; only the network manager is set.
     */
    @Override
    public void inject(NetworkDeviceViewActivity instance) {
        DeviceViewBinder.injectNetworkManager(instance, networkManagerProvider.get());
    }

    /**
     * Also without the base pair: network manager and reader.
     */
    @Override
    public void inject(NetworkSelectDeviceActivity instance) {
        NetworkSelectDeviceFieldInjector.injectNetworkManager(instance, networkManagerProvider.get());
        NetworkSelectDeviceFieldInjector.injectReader(instance, readerManagerProvider.get());
    }

    /**
     * The reader is set twice, by the base injector and by NetworkToolFieldInjector; both receive
     * one object.
     */
    @Override
    public void inject(NetworkToolActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        NetworkToolFieldInjector.injectReader(instance, readerManagerProvider.get());
        NetworkToolFieldInjector.injectNetworkManager(instance, networkManagerProvider.get());
    }

    /**
     * The sync manager is the SyncFactory; database and meter repository follow.
     */
    @Override
    public void inject(QRscanActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        QRscanActivityInjector.injectSyncManager(instance, syncFactoryProvider.get());
        QRscanActivityInjector.injectDatabase(instance, persistenceManagerProvider.get());
        QRscanActivityInjector.injectMeterRepository(instance, meterRepositoryProvider.get());
    }

    @Override
    public void inject(RegisterSelectActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    @Override
    public void inject(ServerSettingsActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    /**
     * Only the database.
     */
    @Override
    public void inject(ServerSettingsFragment instance) {
        ServerSettingsFragmentInjector.injectDatabase(instance, persistenceManagerProvider.get());
    }

    /**
     * The device checker is the ReaderManager, and the radio manager is the same instance that
     * inject(SetMeterRadioManager) fills.
     */
    @Override
    public void inject(SetMeterRadioActivity.SetMeterRadioFragment instance) {
        SetMeterRadioFragmentInjector.injectMeterRadioManager(instance, setMeterRadioManagerProvider.get());
        SetMeterRadioFragmentInjector.injectDeviceChecker(instance, readerManagerProvider.get());
    }

    @Override
    public void inject(SetMeterRadioActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    @Override
    public void inject(SettingsActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    /**
     * Sets its own security manager through its injector; it is the same LoginManager that the
     * activity's base pair receives.
     */
    @Override
    public void inject(SingleMeterReadingActivity.SingleMeterReadingFragment instance) {
        SingleMeterReadingFragmentInjector.injectMeterRepository(instance, meterRepositoryProvider.get());
        SingleMeterReadingFragmentInjector.injectMeterReader(instance, readerManagerProvider.get());
        SingleMeterReadingFragmentInjector.injectSecurityManager(instance, loginManagerProvider.get());
    }

    @Override
    public void inject(SingleMeterReadingActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    /**
     * Base pair, then meter repository, OrderExecutionManager and database.
     */
    @Override
    public void inject(StartReadingActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        StartReadingActivityInjector.injectMeterRepository(instance, meterRepositoryProvider.get());
        StartReadingActivityInjector.injectOrderExecutionManager(instance, orderExecutionManagerProvider.get());
        StartReadingActivityInjector.injectDatabase(instance, persistenceManagerProvider.get());
    }

    /**
     * No base pair here; only the database.
     */
    @Override
    public void inject(StartupActivity instance) {
        StartupActivityInjector.injectDatabase(instance, persistenceManagerProvider.get());
    }

    /**
     * Uses its own injector for the security manager instead of BaseActivityFieldInjector.
     */
    @Override
    public void inject(StartupWizardActivity instance) {
        StartupWizardActivityInjector.injectSecurityManager(instance, loginManagerProvider.get());
        StartupWizardActivityInjector.injectDatabase(instance, persistenceManagerProvider.get());
    }

    @Override
    public void inject(StartupWizardFragment instance) {
        StartupWizardFragmentInjector.injectSecurityManager(instance, loginManagerProvider.get());
    }

    @Override
    public void inject(WebviewActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    @Override
    public void inject(DeviceCheckInjector instance) {
    }

    /**
     * The logger graph manager is the shared LoggerContract.
     */
    @Override
    public void inject(InfocodePeriodListFragment instance) {
        InfocodePeriodListFragmentInjector.injectLoggerGraphManager(instance, loggerContractProvider.get());
    }

    /**
     * Database and meter repository after the base pair.
     */
    @Override
    public void inject(DataConfigurationActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        DataConfigurationActivityInjector.injectDatabase(instance, persistenceManagerProvider.get());
        DataConfigurationActivityInjector.injectRepository(instance, meterRepositoryProvider.get());
    }

    /**
     * The device cache is the MeterRepository, shared with the close-up, failure and push-buttons
     * fragments below as their meter cache.
     */
    @Override
    public void inject(DeviceCheckActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        DeviceCheckActivityBinder.setDeviceCache(instance, meterRepositoryProvider.get());
    }

    @Override
    public void inject(DeviceCheckCloseUpFragment instance) {
        DeviceCheckCloseUpBinder.setMeterCache(instance, meterRepositoryProvider.get());
    }

    @Override
    public void inject(DeviceCheckFailureFragment instance) {
        DeviceCheckFailureBinder.setMeterCache(instance, meterRepositoryProvider.get());
    }

    @Override
    public void inject(DeviceCheckPushButtonsFragment instance) {
        DeviceCheckPushButtonsBinder.setMeterCache(instance, meterRepositoryProvider.get());
    }

    /**
     * The controller is the DeviceCheckService, whose factory received the KmpConnection and
     * reader providers.
     */
    @Override
    public void inject(DeviceCheckRequestDeviceFragment instance) {
        DeviceCheckRequestDeviceFragmentInjector.injectController(instance, deviceCheckServiceProvider.get());
        DeviceCheckRequestDeviceFragmentInjector.injectReaderManager(instance, readerManagerProvider.get());
        DeviceCheckRequestDeviceFragmentInjector.injectMeterRepository(instance, meterRepositoryProvider.get());
    }

    @Override
    public void inject(DeviceCheckSelectInstallationTypeFragment instance) {
        DeviceCheckSelectInstallationTypeFragmentInjector.setLocationProvider(instance, locationServiceProvider.get());
        DeviceCheckSelectInstallationTypeFragmentInjector.setMeterRepository(instance, meterRepositoryProvider.get());
    }

    /**
     * The presenter is the RadioSurveyManager.
     */
    @Override
    public void inject(DeviceServiceCommunicationFragment instance) {
        CommunicationFragmentInjector.injectPresenter(instance, radioSurveyManagerProvider.get());
        CommunicationFragmentInjector.injectMeterRepository(instance, meterRepositoryProvider.get());
    }

    /**
     * The presenter is the InstallationModeManager.
     */
    @Override
    public void inject(DeviceCheckInstallationModeFragment instance) {
        InstallationModeFragmentInjector.injectPresenter(instance, installationModeManagerProvider.get());
        InstallationModeFragmentInjector.injectMeterRepository(instance, meterRepositoryProvider.get());
        InstallationModeFragmentInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    /**
     * The serial lookup is the MeterRepository.
     */
    @Override
    public void inject(DeviceCheckSuccessFragment instance) {
        DeviceCheckSuccessFragmentInjector.injectSerialLookup(instance, meterRepositoryProvider.get());
    }

    /**
     * The reader is set twice, as base reader manager and as device reader; the key repository is
     * the MeterRepository and the power manager comes from the unmemoized provider.
     */
    @Override
    public void inject(DeviceUpdateActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        DeviceUpdateActivityInjector.injectPowerManager(instance, powerManagerProvider.get());
        DeviceUpdateActivityInjector.injectDeviceUpdateManager(instance, updateControllerProvider.get());
        DeviceUpdateActivityInjector.injectKeyRepository(instance, meterRepositoryProvider.get());
        DeviceUpdateActivityInjector.injectDeviceReader(instance, readerManagerProvider.get());
    }

    /**
     * Only the database.
     */
    @Override
    public void inject(DeviceUpdateWizardActivity.SelectUpdateFileFragment instance) {
        SelectUpdateFileFragmentInjector.injectDatabase(instance, persistenceManagerProvider.get());
    }

    /**
     * The update manager is the UpdateController, shared with the wizard activity and the status
     * fragment.
     */
    @Override
    public void inject(DeviceUpdateWizardActivity.SelectGroupFragment instance) {
        SelectGroupFragmentInjector.injectUpdateManager(instance, updateControllerProvider.get());
        SelectGroupFragmentInjector.injectDatabase(instance, persistenceManagerProvider.get());
    }

    @Override
    public void inject(DeviceUpdateWizardActivity.UpdateStatusFragment instance) {
        UpdateStatusFragmentInjector.injectUpdateManager(instance, updateControllerProvider.get());
    }

    /**
     * Five wizard members: UpdateController, database, the reader again after the base pair,
     * analytics and meter repository.
     */
    @Override
    public void inject(DeviceUpdateWizardActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        DeviceUpdateWizardActivityInjector.injectWizardManager(instance, updateControllerProvider.get());
        DeviceUpdateWizardActivityInjector.injectWizardDatabase(instance, persistenceManagerProvider.get());
        DeviceUpdateWizardActivityInjector.injectWizardReader(instance, readerManagerProvider.get());
        DeviceUpdateWizardActivityInjector.injectWizardAnalyticsManager(instance, analyticsManagerProvider.get());
        DeviceUpdateWizardActivityInjector.injectWizardMeterRepository(instance, meterRepositoryProvider.get());
    }

    /**
     * Both connection dialogs receive the same OrderExecutionManager.
     */
    @Override
    public void inject(BcuC2ConnectionProblemDialogFragment instance) {
        DialogSessionSetter.setOrderExecutionManager(instance, orderExecutionManagerProvider.get());
    }

    @Override
    public void inject(BluetoothConnectDialogFragment instance) {
        BluetoothDialogSessionSetter.setOrderExecutionManager(instance, orderExecutionManagerProvider.get());
    }

    /**
     * The settings member is the PersistenceManager, as in the meter update disclaimer.
     */
    @Override
    public void inject(MapsDisclaimerDialogFragment instance) {
        MapsDisclaimerDialogFragmentInjector.injectSettings(instance, persistenceManagerProvider.get());
    }

    @Override
    public void inject(MeterUpdateDisclaimerDialogFragment instance) {
        MeterUpdateDisclaimerDialogFragmentInjector.injectSettings(instance, persistenceManagerProvider.get());
    }

    /**
     * The reading stopped and existing reading dialogs share the OrderExecutionManager.
     */
    @Override
    public void inject(ReadingStoppedDialog instance) {
        ReadingStoppedDialogInjector.injectOrderExecutionManager(instance, orderExecutionManagerProvider.get());
    }

    @Override
    public void inject(ExistingReadingDialog instance) {
        ExistingReadingDialogInjector.injectOrderExecutionManager(instance, orderExecutionManagerProvider.get());
    }

    /**
     * The presenter is the shared LoggerContract, so a change made through this fragment is made
     * on the object that LoggerGraphFragment and LoggerActivity hold.
     */
    @Override
    public void inject(LoggerGraphConfigFragment instance) {
        ReadyFragmentInjector.injectPresenter(instance, loggerContractProvider.get());
        // The device database is the PersistenceManager.
        ReadyFragmentInjector.injectDeviceDatabase(instance, persistenceManagerProvider.get());
    }

    @Override
    public void inject(InfrastructureActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    /**
     * The saver is the InfrastructureStore and the repository the InfrastructureProvider.
     */
    @Override
    public void inject(InfrastructureEditFragment instance) {
        InfrastructureEditFragmentInjector.setSaver(instance, infrastructureStoreProvider.get());
        InfrastructureEditFragmentInjector.setDatabase(instance, persistenceManagerProvider.get());
        InfrastructureEditFragmentInjector.setRepository(instance, infrastructureProvider.get());
    }

    /**
     * Provider and updater, both memoized.
     */
    @Override
    public void inject(InfrastructureTestingFragment instance) {
        InfrastructureFragmentInjector.setInfrastructureProvider(instance, infrastructureProvider.get());
        InfrastructureFragmentInjector.setInfrastructureUpdater(instance, infrastructureUpdaterProvider.get());
    }

    /**
     * The cache is the InfrastructureProvider; the updater is shared with the testing fragment.
     */
    @Override
    public void inject(InfrastructureViewFragment instance) {
        InfrastructureViewFragmentInjector.injectDatabase(instance, persistenceManagerProvider.get());
        InfrastructureViewFragmentInjector.injectCache(instance, infrastructureProvider.get());
        InfrastructureViewFragmentInjector.injectUpdater(instance, infrastructureUpdaterProvider.get());
    }

    /**
     * ConfigurationActivityInjector sets the database as in the other configuration activities;
     * the meter store is the MeterRepository.
     */
    @Override
    public void inject(AmiAmrBulkInstallationActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        ConfigurationActivityInjector.injectDatabase(instance, persistenceManagerProvider.get());
        BulkInstallationInjector.injectMeterStore(instance, meterRepositoryProvider.get());
    }

    /**
     * The PersistenceManager is set twice, through ConfigurationActivityInjector and as database
     * helper.
     */
    @Override
    public void inject(AmiInstallMeterActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        ConfigurationActivityInjector.injectDatabase(instance, persistenceManagerProvider.get());
        AmiInstallMeterActivityInjector.setAnalyticsTracker(instance, analyticsManagerProvider.get());
        AmiInstallMeterActivityInjector.setDatabaseHelper(instance, persistenceManagerProvider.get());
        AmiInstallMeterActivityInjector.setMeterStore(instance, meterRepositoryProvider.get());
    }

    /**
     * Connection and meter store after the configuration database.
     */
    @Override
    public void inject(AmiRemoveMeterActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        ConfigurationActivityInjector.injectDatabase(instance, persistenceManagerProvider.get());
        AmiRemoveMeterActivityInjector.setKmpConnection(instance, kmpConnectionProvider.get());
        AmiRemoveMeterActivityInjector.setMeterStore(instance, meterRepositoryProvider.get());
    }

    /**
     * The frequency licenses come from the SignedDataExtractor.
     */
    @Override
    public void inject(InstallationActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        InstallationActivityInjector.setDatabase(instance, persistenceManagerProvider.get());
        InstallationActivityInjector.setFrequencyLicenses(instance, signedDataExtractorProvider.get());
    }

    /**
     * Base pair and configuration database, the members that the Ami install, remove and bulk
     * overloads also set.
     */
    @Override
    public void inject(BaseConfigurationActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        ConfigurationActivityInjector.injectDatabase(instance, persistenceManagerProvider.get());
    }

    /**
     * Six members; reading the device repository provider may build it with its dependencies.
     */
    @Override
    public void inject(AmiAmrUploadFragment instance) {
        AmiAmrUploadFragmentInjector.setUpdateController(instance, updateControllerProvider.get());
        AmiAmrUploadFragmentInjector.setKmpConnection(instance, kmpConnectionProvider.get());
        AmiAmrUploadFragmentInjector.setDatabaseHelper(instance, persistenceManagerProvider.get());
        AmiAmrUploadFragmentInjector.setMeterRepository(instance, meterRepositoryProvider.get());
        AmiAmrUploadFragmentInjector.setReader(instance, readerManagerProvider.get());
        AmiAmrUploadFragmentInjector.setDeviceRepository(instance, deviceRepositoryProvider.get());
    }

    /**
     * Radio controller, KmpConnection and reader.
     */
    @Override
    public void inject(AmiEnableRadioFragment instance) {
        AmiEnableRadioFragmentInjector.setRadioController(instance, radioControllerProvider.get());
        AmiEnableRadioFragmentInjector.setKmpConnection(instance, kmpConnectionProvider.get());
        AmiEnableRadioFragmentInjector.setReader(instance, readerManagerProvider.get());
    }

    /**
     * Shares ConfigurationSelectFragmentInjector with ConfigurationSelectFragment, then adds the
     * SignedDataExtractor.
     */
    @Override
    public void inject(AmiSelectConfigurationFragment instance) {
        ConfigurationSelectFragmentInjector.injectRepository(instance, persistenceManagerProvider.get());
        AmiSelectConfigurationFragmentInjector.setSignedDataExtractor(instance, signedDataExtractorProvider.get());
    }

    /**
     * The C2 connection is the ConnectionManager, whose factory was handed six providers.
     */
    @Override
    public void inject(AmiInstallMTUActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        AmiInstallMTUActivityInjector.setMeterRepository(instance, meterRepositoryProvider.get());
        AmiInstallMTUActivityInjector.setC2Connection(instance, connectionManagerProvider.get());
        AmiInstallMTUActivityInjector.setDatabase(instance, persistenceManagerProvider.get());
        AmiInstallMTUActivityInjector.setOrderExecutionManager(instance, orderExecutionManagerProvider.get());
    }

    @Override
    public void inject(AdvancedSettingsActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    /**
     * The network manager is set through NetworkDeviceListFragmentInjector, as in
     * NetworkDeviceSelectFragment and MbusDeviceListFragment.
     */
    @Override
    public void inject(SelectMtuListFragment instance) {
        NetworkDeviceListFragmentInjector.injectNetworkManager(instance, networkManagerProvider.get());
        SelectMtuListFragmentUtil.setMeterRepository(instance, meterRepositoryProvider.get());
    }

    @Override
    public void inject(SetupEncodedOutputFragment instance) {
        // Only the database, through FragmentDatabaseInjector.
        FragmentDatabaseInjector.inject(instance, persistenceManagerProvider.get());
    }

    @Override
    public void inject(ConfigurationSelectFragment instance) {
        ConfigurationSelectFragmentInjector.injectRepository(instance, persistenceManagerProvider.get());
    }

    /**
     * The security provider is the LoginManager.
     */
    @Override
    public void inject(MeterRemovalFinishedFragment instance) {
        MeterRemovalFragmentInjector.injectSecurityProvider(instance, loginManagerProvider.get());
        MeterRemovalFragmentInjector.injectMeterRepository(instance, meterRepositoryProvider.get());
    }

    /**
     * The AMI session is the UpdateManager and the reader connection the ReaderManager.
     */
    @Override
    public void inject(CheckAmiStateFragment instance) {
        CheckAmiStateFragmentInjector.setReaderConnection(instance, readerManagerProvider.get());
        CheckAmiStateFragmentInjector.setAmiSession(instance, updateManagerProvider.get());
        CheckAmiStateFragmentInjector.setMeterRepository(instance, meterRepositoryProvider.get());
    }

    /**
     * The graph manager is the shared LoggerContract, set through ActivityFieldInjector.
     */
    @Override
    public void inject(LoggerGraphFragment instance) {
        ActivityFieldInjector.injectLoggerGraphManager(instance, loggerContractProvider.get());
    }

    /**
     * Only the location source.
     */
    @Override
    public void inject(CoordinatesFragment instance) {
        CoordinatesFragmentBinder.setLocationSource(instance, locationServiceProvider.get());
    }

    @Override
    public void inject(NetworkDeviceSelectFragment instance) {
        NetworkDeviceListFragmentInjector.injectNetworkManager(instance, networkManagerProvider.get());
    }

    /**
     * The exchange manager is the shared MeterExchangeView.
     */
    @Override
    public void inject(MeterExchangeActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        MeterExchangeInjector.setExchangeManager(instance, meterExchangeViewProvider.get());
        MeterExchangeInjector.setMeterRepository(instance, meterRepositoryProvider.get());
    }

    @Override
    public void inject(MeterExchangeSelectionActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    /**
     * Five members; the exchange manager is the shared MeterExchangeView.
     */
    @Override
    public void inject(MeterExchangeEditFragment instance) {
        MeterExchangeFragmentInjector.injectMeterRepository(instance, meterRepositoryProvider.get());
        MeterExchangeFragmentInjector.injectDatabaseHelper(instance, persistenceManagerProvider.get());
        MeterExchangeFragmentInjector.injectExchangeManager(instance, meterExchangeViewProvider.get());
        MeterExchangeFragmentInjector.injectAnalytics(instance, analyticsManagerProvider.get());
        MeterExchangeFragmentInjector.injectLoginManager(instance, loginManagerProvider.get());
    }

    /**
     * The cached meters member is the MeterRepository.
     */
    @Override
    public void inject(MeterExchangeSelectListFragment instance) {
        MeterExchangeSelectListFragmentInjector.injectDatabase(instance, persistenceManagerProvider.get());
        MeterExchangeSelectListFragmentInjector.injectCachedMeters(instance, meterRepositoryProvider.get());
    }

    /**
     * The image store is the shared MeterExchangeView.
     */
    @Override
    public void inject(ImageViewActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        ImageViewActivityInjector.injectImageStore(instance, meterExchangeViewProvider.get());
    }

    /**
     * The presenter is the shared MeterExchangeView; this fragment sets its own security manager
     * through MeterExchangeActivityInjector.
     */
    @Override
    public void inject(MeterExchangeViewFragment instance) {
        MeterExchangeActivityInjector.injectSecurityManager(instance, loginManagerProvider.get());
        MeterExchangeActivityInjector.injectPresenter(instance, meterExchangeViewProvider.get());
        MeterExchangeActivityInjector.injectDatabase(instance, persistenceManagerProvider.get());
        MeterExchangeActivityInjector.injectCachedMeters(instance, meterRepositoryProvider.get());
        MeterExchangeActivityInjector.injectAnalyticsTracker(instance, analyticsManagerProvider.get());
    }

    /**
     * The meter lookup is the MeterRepository.
     */
    @Override
    public void inject(MeterSignalActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        MeterLookupInjector.setMeterLookup(instance, meterRepositoryProvider.get());
    }

    /**
     * The execution manager is the OrderManager, not the OrderExecutionManager; the reader is set
     * twice.
     */
    @Override
    public void inject(OrderBulkActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        OrderBulkInjector.injectExecutionManager(instance, orderManagerProvider.get());
        OrderBulkInjector.injectDatabase(instance, persistenceManagerProvider.get());
        OrderBulkInjector.injectMeterStore(instance, meterRepositoryProvider.get());
        OrderBulkInjector.injectReaderConnection(instance, readerManagerProvider.get());
    }

    /**
     * The preferences member is the PersistenceManager.
     */
    @Override
    public void inject(OrderSelectionActivity.OrderListFragment instance) {
        OrderSelectionInjector.injectPreferences(instance, persistenceManagerProvider.get());
    }

    @Override
    public void inject(OrderSelectionActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
    }

    /**
     * The same four kinds of member as OrderBulkActivity, through OrderBaseInjector, plus the
     * network manager.
     */
    @Override
    public void inject(OrderSingleActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        OrderBaseInjector.injectExecutionManager(instance, orderManagerProvider.get());
        OrderBaseInjector.injectNetworkManager(instance, networkManagerProvider.get());
        OrderBaseInjector.injectDatabase(instance, persistenceManagerProvider.get());
        OrderBaseInjector.injectMeterStore(instance, meterRepositoryProvider.get());
        OrderBaseInjector.injectReaderConnection(instance, readerManagerProvider.get());
    }

    /**
     * The execution manager is the OrderManager.
     */
    @Override
    public void inject(OrderFailedMetersDialogFragment instance) {
        FailedMetersInjector.injectExecutionManager(instance, orderManagerProvider.get());
    }

    /**
     * Order manager, database and reader.
     */
    @Override
    public void inject(OrderBulkListFragment instance) {
        OrderBulkListInjector.setOrderManager(instance, orderManagerProvider.get());
        OrderBulkListInjector.setDatabase(instance, persistenceManagerProvider.get());
        OrderBulkListInjector.setReader(instance, readerManagerProvider.get());
    }

    /**
     * Six members; the marker filter is unmemoized, the icon cache memoized and shared with the
     * reading map.
     */
    @Override
    public void inject(OrderBulkMapFragment instance) {
        OrderBulkMapFragmentInjector.injectOrderManager(instance, orderManagerProvider.get());
        OrderBulkMapFragmentInjector.injectPreferences(instance, persistenceManagerProvider.get());
        OrderBulkMapFragmentInjector.injectLocationProvider(instance, locationServiceProvider.get());
        OrderBulkMapFragmentInjector.injectReaderManager(instance, readerManagerProvider.get());
        OrderBulkMapFragmentInjector.injectMarkerFilter(instance, markerFilterProvider.get());
        OrderBulkMapFragmentInjector.injectMarkerIconCache(instance, contextMarkerIconCacheProvider.get());
    }

    /**
     * The order manager is the OrderManager.
     */
    @Override
    public void inject(OrderBulkStatusDialogFragment instance) {
        OrderBulkStatusFragmentInjector.injectOrderManager(instance, orderManagerProvider.get());
    }

    /**
     * Only the database, through ErrorFragmentInjector.
     */
    @Override
    public void inject(MeterViewCollector instance) {
        ErrorFragmentInjector.injectDatabase(instance, persistenceManagerProvider.get());
    }

    /**
     * The sync helper is the RetrieveMeasurePointCountManager.
     */
    @Override
    public void inject(SyncRetrieveMeasurePointCountActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        SyncRetrieveMeasurePointCountActivityInjector.setOrderExecutionManager(instance, orderExecutionManagerProvider.get());
        SyncRetrieveMeasurePointCountActivityInjector.setSyncHelper(instance, retrieveMeasurePointCountManagerProvider.get());
    }

    /**
     * The LoginManager is set twice, by the base pair and by this activity's injector.
     */
    @Override
    public void inject(SyncSelectGroupsOrdersActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        SyncSelectGroupsOrdersActivityInjector.setSecurityManager(instance, loginManagerProvider.get());
        SyncSelectGroupsOrdersActivityInjector.setOrderExecutionManager(instance, orderExecutionManagerProvider.get());
    }

    /**
     * The OrderExecutionManager after the base pair.
     */
    @Override
    public void inject(TransferDataActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        TransferDataActivityInjector.injectOrderExecutionManager(instance, orderExecutionManagerProvider.get());
    }

    /**
     * The sync manager is the SyncFactory.
     */
    @Override
    public void inject(SyncSelectGroupsFragment instance) {
        SyncSelectGroupsFragmentInjector.setSyncManager(instance, syncFactoryProvider.get());
        SyncSelectGroupsFragmentInjector.setDatabase(instance, persistenceManagerProvider.get());
    }

    /**
     * The sync factory and database helper.
     */
    @Override
    public void inject(SyncSelectOrdersFragment instance) {
        SyncSelectOrdersInjector.setSyncFactory(instance, syncFactoryProvider.get());
        SyncSelectOrdersInjector.setDatabaseHelper(instance, persistenceManagerProvider.get());
    }

    /**
     * Only the SyncFactory.
     */
    @Override
    public void inject(TransferDataFragment instance) {
        TransferDataFragmentInjector.setSyncFactory(instance, syncFactoryProvider.get());
    }

    /**
     * Database helper and meter repository.
     */
    @Override
    public void inject(MeterListFragment instance) {
        MeterListBinder.bindDbHelper(instance, persistenceManagerProvider.get());
        MeterListBinder.bindMeterRepository(instance, meterRepositoryProvider.get());
    }

    /**
     * Meter repository and database helper.
     */
    @Override
    public void inject(GroupPickerFragment instance) {
        GroupPickerInjector.setMeterRepository(instance, meterRepositoryProvider.get());
        GroupPickerInjector.setDatabaseHelper(instance, persistenceManagerProvider.get());
    }

    /**
     * Network manager through NetworkDeviceListFragmentInjector.
     */
    @Override
    public void inject(MbusDeviceListFragment instance) {
        NetworkDeviceListFragmentInjector.injectNetworkManager(instance, networkManagerProvider.get());
    }

    /**
     * Analytics and database after the base pair.
     */
    @Override
    public void inject(ValveControlActivity instance) {
        BaseActivityFieldInjector.injectSecurityManager(instance, loginManagerProvider.get());
        BaseActivityFieldInjector.injectReaderManager(instance, readerManagerProvider.get());
        ValveControlActivityFields.setAnalyticsManager(instance, analyticsManagerProvider.get());
        ValveControlActivityFields.setDatabase(instance, persistenceManagerProvider.get());
    }

    /**
     * Only the meter repository.
     */
    @Override
    public void inject(SelectMeterFragment instance) {
        SelectMeterInjector.setMeterRepository(instance, meterRepositoryProvider.get());
    }

    /**
     * Five members; the permission checker is the LoginManager.
     */
    @Override
    public void inject(MeterReadingFragment instance) {
        C2ListInjector.setDatabaseHelper(instance, persistenceManagerProvider.get());
        C2ListInjector.setMeterRepository(instance, meterRepositoryProvider.get());
        C2ListInjector.setOrderManager(instance, orderExecutionManagerProvider.get());
        C2ListInjector.setDeviceReader(instance, readerManagerProvider.get());
        C2ListInjector.setPermissionChecker(instance, loginManagerProvider.get());
    }

    /**
     * Seven members; the marker filter is unmemoized and the icon cache is the one
     * OrderBulkMapFragment also gets.
     */
    @Override
    public void inject(MeterReadingMapFragment instance) {
        MeterReadingMapFragmentInjector.setMeterRepository(instance, meterRepositoryProvider.get());
        MeterReadingMapFragmentInjector.setConnectionChecker(instance, readerManagerProvider.get());
        MeterReadingMapFragmentInjector.setLocationProvider(instance, locationServiceProvider.get());
        MeterReadingMapFragmentInjector.setContextMarkerIconCache(instance, contextMarkerIconCacheProvider.get());
        MeterReadingMapFragmentInjector.setMarkerFilter(instance, markerFilterProvider.get());
        MeterReadingMapFragmentInjector.setPreferences(instance, persistenceManagerProvider.get());
        MeterReadingMapFragmentInjector.setOrderManager(instance, orderExecutionManagerProvider.get());
    }

    /**
     * The dispatcher is the CommandRunnerFactory, the meter reader the KmpConnection and the meter
     * info updater the DeviceRepository.
     */
    @Override
    public void inject(OrderManager instance) {
        OrderManagerInjector.setReaderManager(instance, readerManagerProvider.get());
        OrderManagerInjector.setMeterReader(instance, kmpConnectionProvider.get());
        OrderManagerInjector.setDispatcher(instance, commandRunnerFactoryProvider.get());
        OrderManagerInjector.setDatabase(instance, persistenceManagerProvider.get());
        OrderManagerInjector.setMeterRepository(instance, meterRepositoryProvider.get());
        OrderManagerInjector.setMeterInfoUpdater(instance, deviceRepositoryProvider.get());
    }

    /**
     * The bridge is the KmpConnection and the license source the SignedDataExtractor.
     */
    @Override
    public void inject(CommandRunnerFactory instance) {
        CommandRunnerFactoryInjector.setBridge(instance, kmpConnectionProvider.get());
        CommandRunnerFactoryInjector.setDeviceRepository(instance, deviceRepositoryProvider.get());
        CommandRunnerFactoryInjector.setLicenseSource(instance, signedDataExtractorProvider.get());
    }

    /**
     * Only the database.
     */
    @Override
    public void inject(FormatSignatureManager instance) {
        FormatSignatureManagerInjector.injectDatabase(instance, persistenceManagerProvider.get());
    }

    /**
     * Eight members; the power manager comes from the unmemoized provider and the reading store is
     * the MeterDataStore.
     */
    @Override
    public void inject(OrderExecutionManager instance) {
        OrderExecutionInjector.setDatabase(instance, persistenceManagerProvider.get());
        OrderExecutionInjector.setReaderDevice(instance, readerManagerProvider.get());
        OrderExecutionInjector.setSoundManager(instance, soundManagerProvider.get());
        OrderExecutionInjector.setMeterCache(instance, meterRepositoryProvider.get());
        OrderExecutionInjector.setPowerManager(instance, powerManagerProvider.get());
        OrderExecutionInjector.setReadingStore(instance, meterDataStoreProvider.get());
        OrderExecutionInjector.setKmpConnection(instance, kmpConnectionProvider.get());
        OrderExecutionInjector.setDeviceRepository(instance, deviceRepositoryProvider.get());
    }

    /**
     * The key provider is the MeterRepository and the license the LoginManager.
     */
    @Override
    public void inject(StandardReadingProvider instance) {
        ReadingProviderBinder.setReader(instance, readerManagerProvider.get());
        ReadingProviderBinder.setKeyProvider(instance, meterRepositoryProvider.get());
        ReadingProviderBinder.setLicense(instance, loginManagerProvider.get());
    }

    @Override
    public void inject(DependencyHolder instance) {
    }

    /**
     * Collects the single module that every factory in initialize receives.
     */
    public static final class Builder {
        /**
         * Null until module() is called; build refuses to run without it.
         */
        private ApplicationModule module;

        private Builder() {
        }

        /**
         * Preconditions.checkNotNull throws a NullPointerException on null, so a module once set
         * stays non-null.
         */
        public Builder module(ApplicationModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * Each call builds a new component with its own providers, so objects memoized in one
         * component are not shared with another.
         */
        public AppComponent build() {
            // With no module set, throws an IllegalStateException whose message reads
            // "com.selvomex.readyapp.di.module.ApplicationModule must be set".
            if (module == null) {
                throw new IllegalStateException(ApplicationModule.class.getCanonicalName() + " must be set");
            }
            return new DaggerAppComponent(this);
        }
    }
}
