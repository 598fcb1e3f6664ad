/*
 * Declares the inject overloads through which application objects are handed to an injector. These
 * objects include the application class, cache, connection, sync, security and order-execution
 * managers, a job service, an alarm receiver, and many activities, fragments and dialogs. Each
 * method takes one instance and returns nothing, so any effect of a call can only show up as state
 * on the passed object or elsewhere, never as a returned value. Java picks an overload by the
 * argument's compile-time type, which is why each injectable class, including nested fragment and
 * helper classes, has its own entry. The interface holds no state and sets no order in which the
 * overloads must be called.
 */
package com.selvomex.readyapp.n;

import com.selvomex.readyapp.App;
import com.selvomex.readyapp.cache.CacheProvider;
import com.selvomex.readyapp.cache.CachedInfrastructureProvider;
import com.selvomex.readyapp.commandrunners.CommandRunnerFactory;
import com.selvomex.readyapp.connection.KmpCommunicationManager;
import com.selvomex.readyapp.devices.NetworkManager;
import com.selvomex.readyapp.injection.DependencyHolder;
import com.selvomex.readyapp.installation.mtu.MTUJobIntentService;
import com.selvomex.readyapp.logger.LoggerGraphManager;
import com.selvomex.readyapp.logger2.LoggerManager2;
import com.selvomex.readyapp.meter.AmiStateChecker;
import com.selvomex.readyapp.meterexchange.MeterExchangeManager;
import com.selvomex.readyapp.meter2.SetMeterRadioManager;
import com.selvomex.readyapp.order.OrderManager;
import com.selvomex.readyapp.orderexecution.FormatSignatureManager;
import com.selvomex.readyapp.orderexecution.OrderExecutionManager;
import com.selvomex.readyapp.orderexecution.StandardReadingProvider;
import com.selvomex.readyapp.security.LoginManager;
import com.selvomex.readyapp.security.LogoutAlarmReceiver;
import com.selvomex.readyapp.sync.MeterExchangeSyncManagerImpl;
import com.selvomex.readyapp.sync.ReceiptSyncTask;
import com.selvomex.readyapp.sync.RegisterMobileManagerImpl;
import com.selvomex.readyapp.sync.RetrieveMeasurePointCountManager;
import com.selvomex.readyapp.sync.SyncManagerImpl;
import com.selvomex.readyapp.sync.SyncProviderImpl;
import com.selvomex.readyapp.ui.AboutActivity;
import com.selvomex.readyapp.ui.AboutFragment;
import com.selvomex.readyapp.ui.BcuFirmwareUpdateActivity;
import com.selvomex.readyapp.ui.BcuSelectMeterActivity;
import com.selvomex.readyapp.ui.DeviceListActivity;
import com.selvomex.readyapp.ui.DeviceListFragment;
import com.selvomex.readyapp.ui.DeviceUpdateMenuActivity;
import com.selvomex.readyapp.ui.HomeActivity;
import com.selvomex.readyapp.ui.InfocodeActivity;
import com.selvomex.readyapp.ui.InfocodeListFragment;
import com.selvomex.readyapp.ui.InfocodePeriodListFragment;
import com.selvomex.readyapp.ui.LoggerActivity;
import com.selvomex.readyapp.ui.LoggerGraphConfigActivity;
import com.selvomex.readyapp.ui.LoggerGraphConfigFragment;
import com.selvomex.readyapp.ui.LoggerGraphFragment;
import com.selvomex.readyapp.ui.LoggerReadingActivity;
import com.selvomex.readyapp.ui.LoginFragment;
import com.selvomex.readyapp.ui.ManualMeterReadingActivity;
import com.selvomex.readyapp.ui.ManualMeterReadingFragment;
import com.selvomex.readyapp.ui.MbusDeviceListFragment;
import com.selvomex.readyapp.ui.MeterListActivity;
import com.selvomex.readyapp.ui.MeterListFragment;
import com.selvomex.readyapp.ui.MeterReadingActivity;
import com.selvomex.readyapp.ui.MeterReadingFragment;
import com.selvomex.readyapp.ui.MeterReadingMapFragment;
import com.selvomex.readyapp.ui.MeterViewActivity;
import com.selvomex.readyapp.ui.MeterViewCollector;
import com.selvomex.readyapp.ui.NetworkDeviceSelectFragment;
import com.selvomex.readyapp.ui.NetworkDeviceViewActivity;
import com.selvomex.readyapp.ui.NetworkSelectDeviceActivity;
import com.selvomex.readyapp.ui.NetworkToolActivity;
import com.selvomex.readyapp.ui.QRscanActivity;
import com.selvomex.readyapp.ui.RegisterSelectActivity;
import com.selvomex.readyapp.ui.ServerSettingsActivity;
import com.selvomex.readyapp.ui.ServerSettingsFragment;
import com.selvomex.readyapp.ui.SetMeterRadioActivity;
import com.selvomex.readyapp.ui.SettingsActivity;
import com.selvomex.readyapp.ui.SingleMeterReadingActivity;
import com.selvomex.readyapp.ui.StartReadingActivity;
import com.selvomex.readyapp.ui.StartupActivity;
import com.selvomex.readyapp.ui.StartupWizardActivity;
import com.selvomex.readyapp.ui.StartupWizardFragment;
import com.selvomex.readyapp.ui.WebviewActivity;
import com.selvomex.readyapp.ui.DeviceCheckInjector;
import com.selvomex.readyapp.ui.GroupPickerFragment;
import com.selvomex.readyapp.ui.SelectMeterFragment;
import com.selvomex.readyapp.ui.datapackageconfiguration.DataConfigurationActivity;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckActivity;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckCloseUpFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckFailureFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckInstallationModeFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckPushButtonsFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckRequestDeviceFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckSelectInstallationTypeFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceCheckSuccessFragment;
import com.selvomex.readyapp.ui.devicecheck.DeviceServiceCommunicationFragment;
import com.selvomex.readyapp.ui.deviceupdate.DeviceUpdateActivity;
import com.selvomex.readyapp.ui.deviceupdate.DeviceUpdateWizardActivity;
import com.selvomex.readyapp.ui.dialog.BcuC2ConnectionProblemDialogFragment;
import com.selvomex.readyapp.ui.dialog.BluetoothConnectDialogFragment;
import com.selvomex.readyapp.ui.dialog.ExistingReadingDialog;
import com.selvomex.readyapp.ui.dialog.MapsDisclaimerDialogFragment;
import com.selvomex.readyapp.ui.dialog.MeterUpdateDisclaimerDialogFragment;
import com.selvomex.readyapp.ui.dialog.ReadingStoppedDialog;
import com.selvomex.readyapp.ui.infrastructure.InfrastructureActivity;
import com.selvomex.readyapp.ui.infrastructure.InfrastructureEditFragment;
import com.selvomex.readyapp.ui.infrastructure.InfrastructureTestingFragment;
import com.selvomex.readyapp.ui.infrastructure.InfrastructureViewFragment;
import com.selvomex.readyapp.ui.installation.AmiAmrBulkInstallationActivity;
import com.selvomex.readyapp.ui.installation.AmiInstallMeterActivity;
import com.selvomex.readyapp.ui.installation.AmiRemoveMeterActivity;
import com.selvomex.readyapp.ui.installation.BaseConfigurationActivity;
import com.selvomex.readyapp.ui.installation.InstallationActivity;
import com.selvomex.readyapp.ui.installation.AmiAmrUploadFragment;
import com.selvomex.readyapp.ui.installation.AmiEnableRadioFragment;
import com.selvomex.readyapp.ui.installation.AmiSelectConfigurationFragment;
import com.selvomex.readyapp.ui.installation.CheckAmiStateFragment;
import com.selvomex.readyapp.ui.installation.ConfigurationSelectFragment;
import com.selvomex.readyapp.ui.installation.MeterRemovalFinishedFragment;
import com.selvomex.readyapp.ui.installation.mtu.AmiInstallMTUActivity;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.AdvancedSettingsActivity;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.SelectMtuListFragment;
import com.selvomex.readyapp.ui.installation.mtu.ui.amiinstallmtu.SetupEncodedOutputFragment;
import com.selvomex.readyapp.ui.coordinates.CoordinatesFragment;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeActivity;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeSelectionActivity;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeEditFragment;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeSelectListFragment;
import com.selvomex.readyapp.ui.meterexchange.MeterExchangeViewFragment;
import com.selvomex.readyapp.ui.meterexchange.gallery.ImageViewActivity;
import com.selvomex.readyapp.ui.metersignal.MeterSignalActivity;
import com.selvomex.readyapp.ui.order.OrderBulkActivity;
import com.selvomex.readyapp.ui.order.OrderSelectionActivity;
import com.selvomex.readyapp.ui.order.OrderSingleActivity;
import com.selvomex.readyapp.ui.order.OrderBulkMapFragment;
import com.selvomex.readyapp.ui.order.OrderBulkListFragment;
import com.selvomex.readyapp.ui.order.OrderBulkStatusDialogFragment;
import com.selvomex.readyapp.ui.order.OrderFailedMetersDialogFragment;
import com.selvomex.readyapp.ui.synchronization.SyncRetrieveMeasurePointCountActivity;
import com.selvomex.readyapp.ui.synchronization.SyncSelectGroupsOrdersActivity;
import com.selvomex.readyapp.ui.synchronization.TransferDataActivity;
import com.selvomex.readyapp.ui.synchronization.TransferDataFragment;
import com.selvomex.readyapp.ui.synchronization.SyncSelectGroupsFragment;
import com.selvomex.readyapp.ui.synchronization.SyncSelectOrdersFragment;
import com.selvomex.readyapp.ui.valve.ValveControlActivity;

/**
 * This is a contract only: it names the accepted types, and whatever implements it decides what is
 * done with each instance. To make a new class injectable, add an overload with that exact type.
 * Without one, an argument of a subtype binds to the overload for its nearest listed supertype. It
 * fails to compile if no supertype is listed or if two listed supertypes are equally close.
 */
public interface AppInjector {

    /**
     * Every parameter is called parent except the ExistingReadingDialog one. The name has no
     * effect on callers or on overload resolution. Listing App first does not make it run first,
     * because nothing here enforces a sequence.
     */
    void inject(App parent);

    /**
     * Background classes such as the cache providers, the communication manager and the job
     * service sit in the same interface as the screens. A single implementation therefore has to
     * cover both non-UI and UI types.
     */
    void inject(CacheProvider parent);

    void inject(CachedInfrastructureProvider parent);

    void inject(KmpCommunicationManager parent);

    void inject(MTUJobIntentService parent);

    void inject(AmiStateChecker parent);

    void inject(LoggerGraphManager parent);

    void inject(LoggerManager2 parent);

    void inject(MeterExchangeManager parent);

    void inject(SetMeterRadioManager parent);

    /**
     * A broadcast receiver gets the same single-argument, void form as a screen. Because nothing
     * is returned, a caller must keep using the object it passed in rather than expect a prepared
     * copy back.
     */
    void inject(LogoutAlarmReceiver parent);

    void inject(LoginManager parent);

    void inject(RegisterMobileManagerImpl parent);

    void inject(RetrieveMeasurePointCountManager parent);

    void inject(SyncProviderImpl parent);

    void inject(ReceiptSyncTask parent);

    void inject(SyncManagerImpl parent);

    void inject(MeterExchangeSyncManagerImpl parent);

    /**
     * NetworkManager sits in the devices package, yet it is grouped here with the sync and manager
     * types rather than with the UI classes that follow. Order in this list carries no meaning.
     */
    void inject(NetworkManager parent);

    void inject(AboutActivity parent);

    void inject(AboutFragment parent);

    void inject(BcuFirmwareUpdateActivity parent);

    void inject(BcuSelectMeterActivity parent);

    void inject(DeviceListActivity parent);

    void inject(DeviceListFragment parent);

    void inject(DeviceUpdateMenuActivity parent);

    /**
     * HomeActivity.HomeDependencies and HomeActivity are separate types, so each has its own
     * overload. Passing one of them never selects the other's method through this interface.
     */
    void inject(HomeActivity.HomeDependencies parent);

    void inject(HomeActivity parent);

    void inject(InfocodeActivity parent);

    void inject(InfocodeListFragment parent);

    void inject(LoggerActivity parent);

    void inject(LoggerGraphConfigActivity parent);

    /**
     * The nested LoggerReadingFragment is matched by its own nested type. It is kept apart from
     * the overload for its enclosing LoggerReadingActivity declared just below.
     */
    void inject(LoggerReadingActivity.LoggerReadingFragment parent);

    void inject(LoggerReadingActivity parent);

    void inject(LoginFragment parent);

    void inject(ManualMeterReadingActivity parent);

    void inject(ManualMeterReadingFragment parent);

    void inject(MeterListActivity parent);

    void inject(MeterReadingActivity parent);

    /**
     * Three nested fragment types of MeterViewActivity each have an entry beside the activity's
     * own. A call with the activity does not, through this interface, reach those fragments; each
     * needs its own call.
     */
    void inject(MeterViewActivity.CustomerFragment parent);

    void inject(MeterViewActivity.InfoCodesFragment parent);

    void inject(MeterViewActivity.MeterFragment parent);

    void inject(MeterViewActivity parent);

    /**
     * This MeterFragment shares a simple name with the one nested in MeterViewActivity above, but
     * it belongs to NetworkDeviceViewActivity, so it is a different type with its own overload.
     * Keep the qualified name when editing. An unqualified MeterFragment would not name either
     * nested class without an import, and importing both would clash.
     */
    void inject(NetworkDeviceViewActivity.MeterFragment parent);

    void inject(NetworkDeviceViewActivity.RepeaterFragment parent);

    void inject(NetworkDeviceViewActivity parent);

    void inject(NetworkSelectDeviceActivity parent);

    void inject(NetworkToolActivity parent);

    void inject(QRscanActivity parent);

    void inject(RegisterSelectActivity parent);

    void inject(ServerSettingsActivity parent);

    void inject(ServerSettingsFragment parent);

    /**
     * The nested SetMeterRadioFragment is matched by its own type, separate from the
     * SetMeterRadioActivity entry below, as with the other activity-and-fragment pairs here.
     */
    void inject(SetMeterRadioActivity.SetMeterRadioFragment parent);

    void inject(SetMeterRadioActivity parent);

    void inject(SettingsActivity parent);

    void inject(SingleMeterReadingActivity.SingleMeterReadingFragment parent);

    void inject(SingleMeterReadingActivity parent);

    void inject(StartReadingActivity parent);

    void inject(StartupActivity parent);

    void inject(StartupWizardActivity parent);

    void inject(StartupWizardFragment parent);

    void inject(WebviewActivity parent);

    /**
     * DeviceCheckInjector is listed as an injection target like any screen. Its name does not make
     * it part of this contract; here it is only a parameter type.
     */
    void inject(DeviceCheckInjector parent);

    void inject(InfocodePeriodListFragment parent);

    void inject(DataConfigurationActivity parent);

    void inject(DeviceCheckActivity parent);

    void inject(DeviceCheckCloseUpFragment parent);

    void inject(DeviceCheckFailureFragment parent);

    void inject(DeviceCheckPushButtonsFragment parent);

    void inject(DeviceCheckRequestDeviceFragment parent);

    void inject(DeviceCheckSelectInstallationTypeFragment parent);

    void inject(DeviceServiceCommunicationFragment parent);

    void inject(DeviceCheckInstallationModeFragment parent);

    void inject(DeviceCheckSuccessFragment parent);

    void inject(DeviceUpdateActivity parent);

    /**
     * Three nested fragments of DeviceUpdateWizardActivity (file selection, group selection and
     * update status) each have an entry. They are listed before the activity's own, which again
     * shows that order here carries no meaning.
     */
    void inject(DeviceUpdateWizardActivity.SelectUpdateFileFragment parent);

    void inject(DeviceUpdateWizardActivity.SelectGroupFragment parent);

    void inject(DeviceUpdateWizardActivity.UpdateStatusFragment parent);

    void inject(DeviceUpdateWizardActivity parent);

    /**
     * The dialog fragments below are injected the same way as full screens. A dialog subtype
     * without its own entry falls back to the nearest listed supertype, if any, when the code
     * compiles.
     */
    void inject(BcuC2ConnectionProblemDialogFragment parent);

    void inject(BluetoothConnectDialogFragment parent);

    void inject(MapsDisclaimerDialogFragment parent);

    void inject(MeterUpdateDisclaimerDialogFragment parent);

    void inject(ReadingStoppedDialog parent);

    /**
     * This is the only parameter not named parent. Renaming it would change neither callers nor
     * resolution, since Java matches overloads by type and not by parameter name.
     */
    void inject(ExistingReadingDialog readingDialog);

    void inject(LoggerGraphConfigFragment parent);

    void inject(InfrastructureActivity parent);

    void inject(InfrastructureEditFragment parent);

    void inject(InfrastructureTestingFragment parent);

    void inject(InfrastructureViewFragment parent);

    /**
     * Installation screens and fragments follow, then the MTU-related ones from a deeper package.
     * Classes in different packages can share a simple name, so the import decides which class an
     * overload refers to.
     */
    void inject(AmiAmrBulkInstallationActivity parent);

    void inject(AmiInstallMeterActivity parent);

    void inject(AmiRemoveMeterActivity parent);

    void inject(InstallationActivity parent);

    void inject(BaseConfigurationActivity parent);

    void inject(AmiAmrUploadFragment parent);

    void inject(AmiEnableRadioFragment parent);

    void inject(AmiSelectConfigurationFragment parent);

    void inject(AmiInstallMTUActivity parent);

    void inject(AdvancedSettingsActivity parent);

    void inject(SelectMtuListFragment parent);

    void inject(SetupEncodedOutputFragment parent);

    void inject(ConfigurationSelectFragment parent);

    void inject(MeterRemovalFinishedFragment parent);

    void inject(CheckAmiStateFragment parent);

    /**
     * LoggerGraphFragment and CoordinatesFragment appear here, away from the other logger and UI
     * entries. Before adding a type, search the whole interface, because a second overload with
     * the same parameter type is a duplicate signature and does not compile.
     */
    void inject(LoggerGraphFragment parent);

    void inject(CoordinatesFragment parent);

    void inject(NetworkDeviceSelectFragment parent);

    void inject(MeterExchangeActivity parent);

    void inject(MeterExchangeSelectionActivity parent);

    void inject(MeterExchangeEditFragment parent);

    void inject(MeterExchangeSelectListFragment parent);

    void inject(ImageViewActivity parent);

    void inject(MeterExchangeViewFragment parent);

    void inject(MeterSignalActivity parent);

    void inject(OrderBulkActivity parent);

    /**
     * The nested OrderListFragment of OrderSelectionActivity has its own overload, next to the one
     * for the activity itself.
     */
    void inject(OrderSelectionActivity.OrderListFragment parent);

    void inject(OrderSelectionActivity parent);

    void inject(OrderSingleActivity parent);

    void inject(OrderFailedMetersDialogFragment parent);

    void inject(OrderBulkListFragment parent);

    void inject(OrderBulkMapFragment parent);

    void inject(OrderBulkStatusDialogFragment parent);

    /**
     * MeterViewCollector is a UI-package type whose shown code carries no suffix saying whether it
     * is a screen. It is still injected through the same single-argument form.
     */
    void inject(MeterViewCollector parent);

    void inject(SyncRetrieveMeasurePointCountActivity parent);

    void inject(SyncSelectGroupsOrdersActivity parent);

    void inject(TransferDataActivity parent);

    void inject(SyncSelectGroupsFragment parent);

    void inject(SyncSelectOrdersFragment parent);

    void inject(TransferDataFragment parent);

    /**
     * MeterListFragment, GroupPickerFragment and the others below are plain fragments with their
     * own entries. They are not covered by the activity overloads listed earlier.
     */
    void inject(MeterListFragment parent);

    void inject(GroupPickerFragment parent);

    void inject(MbusDeviceListFragment parent);

    void inject(ValveControlActivity parent);

    void inject(SelectMeterFragment parent);

    void inject(MeterReadingFragment parent);

    void inject(MeterReadingMapFragment parent);

    /**
     * Order-related managers and providers close the list. They show again that the interface is
     * not grouped strictly by layer or package.
     */
    void inject(OrderManager parent);

    void inject(CommandRunnerFactory parent);

    void inject(FormatSignatureManager parent);

    void inject(OrderExecutionManager parent);

    void inject(StandardReadingProvider parent);

    /**
     * This is the last overload. AppComponent inherits this one and all of the others unchanged,
     * so any AppComponent can be passed wherever an AppInjector is expected.
     */
    void inject(DependencyHolder parent);
}
