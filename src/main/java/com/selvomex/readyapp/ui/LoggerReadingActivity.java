/*
 * Runs one meter logger read from start to finish: the user picks a connection device type, the
 * app connects to the meter or searches for it, reads its logger configuration, lets the user
 * choose a logger type and registers, runs the read with progress, and then shows the result. The
 * activity hosts a single fragment and sends exits and finishing cleanup through it. The fragment
 * combines the state of LoggerManager2 with its own ReaderScreenState, and updateUi rebuilds every
 * view from both on each call. readerListener and mbusListener receive callbacks from the logger
 * manager and the reader device, and hand UI refreshes to the main thread. Screen state,
 * selections, countdown time and progress are saved to the Bundle and read back in onCreate.
 */
package com.selvomex.readyapp.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.selvomex.androidutils.reader.ConnectDeviceType;
import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderDeviceCallback;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.App;
import com.selvomex.readyapp.R;
import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.logger.LoggerContract;
import com.selvomex.readyapp.logger2.ErrorReason;
import com.selvomex.readyapp.logger2.LoggerManager2;
import com.selvomex.readyapp.logger2.LoggerManagerError;
import com.selvomex.readyapp.logger2.LoggerState;
import com.selvomex.readyapp.logger2.MeterEntry;
import com.selvomex.readyapp.logger2.RegisterListener;
import com.selvomex.readyapp.logger2.RegisterStore;
import com.selvomex.readyapp.loggerreader.action.ProgressTracker;
import com.selvomex.readyapp.util.AndroidUtils;
import com.selvomex.readyapp.util.RegisterFormatter;
import com.selvomex.readyapp.util.ResourceStrings;
import com.selvomex.readyapp.util.SimpleDateUtils;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.util.UiUtils;
import com.selvomex.readyapp.analytics.AnalyticsManager;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;

import app.util.AppLog;
import mbus.usb.PacketAssembler;
import app.telegram.decode.MeterModelParser;
import app.telegram.decode.WMBusFrame;
import app.errors.DeviceTimeoutException;
import telegram.TelegramSnapshot;
import reader.protocol.command.AckResponse;
import reader.protocol.command.FrameInfoResponse;
import app.meter.reader.model.DeviceAddress;
import app.meter.reader.model.MeterReading;
import app.devices.MeterModel;
import app.telegram.model.KmpPacket;
import kmp.message.RegisterId;
import meter.base.ByteStringDecoder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;

/**
 * Hosts LoggerReadingFragment and handles leaving the screen: the back and home actions, the
 * cancel confirmation while a read is running, and resetting the logger manager when the activity
 * finishes.
 */
public class LoggerReadingActivity extends BaseActivity {

	/**
	 * Looked up from the layout in onCreate. The activity's methods reach straight into its
	 * package-level fields (loggerManager2, screenState, connectDeviceType), so a null here would
	 * fail in onDestroy and isReadingInProgress.
	 */
	private LoggerReadingFragment loggerReadingFragment;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		((App) getApplicationContext()).getAppDatabase().inject(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logger_reading);

		// The layout declares the fragment, so it is created with the content view. The cast
		// requires that layout entry to be a LoggerReadingFragment.
		loggerReadingFragment = (LoggerReadingFragment) getSupportFragmentManager().findFragmentById(R.id.logger_reading_fragment);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleanup runs only when the activity is really finishing and not when it is rebuilt for a
		// configuration change, so a rotation keeps the manager's reading state. For BCU the data
		// stream is also stopped and its listener removed.
		if (isFinishing()) {
			loggerReadingFragment.loggerManager2.resetState();
			loggerReadingFragment.loggerManager2.clearError();
			if (loggerReadingFragment.connectDeviceType == ConnectDeviceType.BCU) {
				loggerReadingFragment.stopMbusConnection();
			}
		}
	}


	/**
	 * Holds the whole reading flow. The device type buttons, onActivityResult and onResume move
	 * screenState, and the LoggerManager2 callbacks move the manager state. Every change ends in
	 * updateUi, which decides what is visible from the pair.
	 */
	public static class LoggerReadingFragment extends Fragment {
		/**
		 * Passed to DeviceListActivity both as the request code and as an extra. When that screen
		 * returns, onActivityResult checks again whether the chosen device type is ready.
		 */
		public static final int REQUEST_CODE_SELECT_DEVICE = 9864;
		/**
		 * These package-level members are set by the inject call in onCreate. Several callbacks
		 * check loggerManager2 and mbusReader for null before use, but updateUi and
		 * startLogReading use loggerManager2 directly.
		 */
		LoggerManager2 loggerManager2;
		LoggerContract resultPublisher;
		MeterRepository meterRepository;
		AnalyticsManager analytics;
		ReaderManager mbusReader;

		private ViewGroup rootView;
		private TextView headlineText;
		private TextView useDeviceHeadline;
		private TextView subHeadline;
		private TextView progressDaysText;
		private TextView selectedRegistersText;
		private LinearLayout detailsBlock;
		private LinearLayout mainBlock;
		private LinearLayout selectionBlock;
		private LinearLayout useDeviceTypeBlock;
		private LinearLayout meterInfoBlock;
		private LinearLayout selectRegistersBlock;
		private ProgressBar progressBar;
		private Button cancelButton;
		private Button connectBluetoothButton;
		private Button startReadingButton;
		private Button stopReadingButton;
		/**
		 * Cleared when stop is pressed so the stop action cannot run twice, and set again once the
		 * manager reports LoggerReadingFinished. It is saved under "mBtnStopEnabled" and read back
		 * in onCreateView.
		 */
		private boolean stopButtonEnabled;
		private Button showResultButton;
		private Button useBtoButton;
		private Button useBcuButton;
		private Spinner loggerTypeSpinner;


		/**
		 * The tracker last passed to showProgress. After a restore it is rebuilt from its total,
		 * its count and two dates: finishedAt is saved as the oldest logged date and startDate as
		 * the newest.
		 */
		private ProgressTracker progress;
		/**
		 * The meter being read. It comes from the "meter_id" intent extra or the saved "MeterId",
		 * or from the serial in the device config during an ad hoc reading. It stays null when the
		 * repository has no match.
		 */
		private CachedMeter meter;
		/**
		 * Set when a device config arrives without a preselected meter. Show result then opens
		 * MeterViewActivity instead of returning a result to the caller.
		 */
		private boolean isAdhocReading;

		/**
		 * Models whose meters get the BCU button on the device type screen. Unknown is in the
		 * list, so a meter whose model parses as Unknown still gets the button.
		 */
		private ArrayList supportedMeterTypes = new ArrayList<MeterModel>() {{
			add(MeterModel.Unknown);
			add(MeterModel.Multical403);
			add(MeterModel.Multical603);
			add(MeterModel.Multical803);
			add(MeterModel.Multical603M);
			add(MeterModel.Multical803M);
			add(MeterModel.FlowIQ22xx);
			add(MeterModel.FlowIQ32xx);
			add(MeterModel.FlowIQGateway);
		}};

		/**
		 * Saved and restored by its ordinal, so reordering the enum constants changes how a saved
		 * state is read back.
		 */
		private ReaderScreenState screenState = ReaderScreenState.SelectConnectDeviceType;
		/**
		 * Milliseconds left on the BCU search countdown, updated on every tick. It is zero when no
		 * search is pending, and then onResume and startSelectedDeviceFlow do not resume a
		 * countdown.
		 */
		private long remainingTime = 0;

		private ConnectDeviceType connectDeviceType = ConnectDeviceType.Unknown;
		private boolean showRequestRate = false;
		private LoggerType selectedLoggerType = null;
		/**
		 * The register list for each logger type, which is what startLoggerReading receives.
		 * setupLoggerTypeSpinner fills it with defaults, and the register selection result
		 * replaces the entry for the current type.
		 */
		private HashMap<LoggerType, List<RegisterId>> selectedLoggerConfigs = new HashMap<>();
		/**
		 * True for a type when the user's register set differs from the logger's default set. Only
		 * the analytics data in startLogReading reads it.
		 */
		private HashMap<LoggerType, Boolean> userModifiedConfigs = new HashMap<>();
		/**
		 * Device config from the manager, null until one has been read. startLogReading does
		 * nothing while it is null.
		 */
		private RegisterStore loggerInfo;
		CountDownTimer countDownTimer;
		/**
		 * Reader device address, either chosen in BcuSelectMeterActivity or taken from a pushed
		 * frame that matches the meter. While it is set, startSelectedDeviceFlow does not start
		 * another BCU search.
		 */
		private DeviceAddress mBusDevice;

		/**
		 * Callbacks may arrive off the main thread, so each one posts or runs updateUi on the UI
		 * thread instead of touching views directly.
		 */
		private RegisterListener readerListener = new RegisterListener() {
			@Override
			public void onLoggerReadingFinished() {

				// After the fragment is detached getActivity returns null, and the refresh is then
				// dropped.
				if (getActivity() == null) {
					return;
				}
				
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateUi();
					}
				});
			}

			@Override
			public void onMeterConnected() {
				// A connected meter ends any running search countdown and its saved remaining time, so it
				// will not be resumed.
				cancelTimer();
				remainingTime = 0;
				// Clears the bar that the search countdown had been filling.
				progressBar.setProgress(0);

				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						updateUi();
					}
				});
			}

			@Override
			public void onMeterFound() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						updateUi();
					}
				});
			}

			@Override
			public void onProgressUpdate(final ProgressTracker progress) {
				// showProgress stores the tracker and sets the bar here; it posts the text update
				// to the main thread itself.
				showProgress(progress);

				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						updateUi();
					}
				});
			}

			@Override
			public void onError(LoggerManagerError error) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						updateUi();
					}
				});
			}

			@Override
			public void onDeviceConfigRead(final RegisterStore loggerInfo) {
				// With no preselected meter this is an ad hoc reading: the meter is looked up by
				// the serial in the config. If there is no match, the error depends on the
				// repository: MeterUpdateInProgress while it is still loading meters, otherwise
				// InvalidMeterNumber. With a preselected meter the serials are compared ignoring
				// case, so "ab12" matches "AB12" but "AB13" reports WrongMeterNumber.
				if (meter == null) {
					AppLog.logInfo("LoggerReadingActivity", "Device config read.");
					isAdhocReading = true;
					meter = meterRepository.getMeterBySerialNumber(loggerInfo.name);
					showMeterInfo(meter);
					if (meter == null) {
						if (meterRepository.isLoadingMeters()) {
							loggerManager2.reportErrorType(ErrorReason.MeterUpdateInProgress);
						} else {
							loggerManager2.reportErrorType(ErrorReason.InvalidMeterNumber);
						}
						resetReader();
					}
				} else if (!meter.serialNumber.equalsIgnoreCase(loggerInfo.name)) {
					loggerManager2.reportErrorType(ErrorReason.WrongMeterNumber);
					resetReader();
				}

				// The spinner and register defaults are rebuilt from this config even after an
				// error was reported above.
				selectedLoggerConfigs.clear();
				setupLoggerTypeSpinner(loggerInfo);
				updateUi();
			}
		};


		/**
		 * Buffer that PacketAssembler.parsePacket gets on every pushed frame, so one packet can be
		 * built from several frames. It is only used inside runnables on the UI thread.
		 */
		private final Queue<FrameInfoResponse> pushDataQueue = new LinkedList<>();
		/**
		 * Listens to the reader device during a BCU search. Failures end the search, and pushed
		 * frame data is checked for a frame from the meter being searched for.
		 */
		private ReaderDeviceCallback mbusListener = new ReaderDeviceCallback() {
			@Override
			public void onDeviceUpdated(ReaderDevice device) {
			}

			@Override
			public void onDeviceFailed(ReaderDevice device) {
				// A device failure ends the search countdown. CommunicationProblem is reported
				// only if the manager is not already in Error, so an earlier error stays the one
				// shown.
				cancelTimer();

				if (loggerManager2 != null &&
						loggerManager2.getState() != LoggerState.Error) {
					loggerManager2.reportErrorType(ErrorReason.CommunicationProblem);
					updateUi();
				}
			}

			@Override
			public void onDeviceConnectionChanged(ReaderDevice device, boolean added) {
			}

			@Override
			public void onDeviceRetrying(ReaderDevice device) {
			}

			@Override
			public void onDeviceLost(ReaderDevice device) {
			}

			@Override
			public void onFrameSent(ReaderDevice device, byte[] telegram, final TelegramSnapshot snapshot) {
				// Acknowledgements carry no meter data and are skipped before any UI work is
				// scheduled.
				if (snapshot instanceof AckResponse) {
					return;
				}

				if (getActivity() == null) {
					return;
				}

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (snapshot instanceof FrameInfoResponse) {
							try {
								// A null result means there is no packet yet, and nothing happens
								// for this frame.
								WMBusFrame packet = PacketAssembler.parsePacket(snapshot, pushDataQueue);
								if (packet != null) {
									String packetSerialNumber = String.valueOf(packet.getSerialNumber());
									CachedMeter cachedMeter = meterRepository.getMeterBySerialNumber(packetSerialNumber);
									// Frames from meters that are not in the repository are
									// ignored.
									if (cachedMeter == null) {
										return;
									}
									MeterReading device = new MeterReading(packet);
									// A frame starts the config read only while the screen is
									// searching, the manager is Inactive and the packet's serial
									// equals the target meter's serial exactly. It then records
									// the device and sets the BCU type before the read begins.
									if (loggerManager2 != null &&
											meter != null &&
											screenState == ReaderScreenState.SnoosBcuMeter &&
											loggerManager2.getState() == LoggerState.Inactive &&
											packetSerialNumber.equals(meter.serialNumber)) {
										mBusDevice = device;
										loggerManager2.setMeterInfo(mBusDevice);
										loggerManager2.setDeviceType(ConnectDeviceType.BCU);
										loggerManager2.startDeviceConfigRead();
									}
								}
							} catch (DeviceTimeoutException e) {
								// A DeviceTimeoutException is logged as a CRC warning and any
								// other parse failure is logged at verbose level. Either way the
								// frame is dropped and the search goes on.
								AppLog.logWarn("LoggerReadingActivity", "Invalid MBus CRC: " + e.getMessage());
							} catch (Exception e) {
								AppLog.logVerbose("LoggerReadingActivity", "Error parsing PushData. " + e.getMessage());
							}
						}
					}
				});

			}

			@Override
			public void onFrameReceived(ReaderDevice device, byte[] telegram, KmpPacket snapshot) {
				// Incoming data is only logged as decoded text and has no effect on the flow.
				AppLog.logInfo("LoggerReadingActivity", "Data in:  " + ByteStringDecoder.decode(telegram));
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// On a restore, every field the flow needs is read back from the keys written in
			// onSaveInstanceState. On a fresh start the manager's leftover state and error are
			// cleared, and the meter id comes from the launching intent.
			super.onCreate(savedInstanceState);

			((App) getContext().getApplicationContext()).getAppDatabase().inject(this);

			String meterId = null;
			if (savedInstanceState != null) {
				// Screen state and device type are stored as enum ordinals, so they are read back
				// by index into values().
				screenState = ReaderScreenState.values()[savedInstanceState.getInt("State")];
				meterId = savedInstanceState.getString("MeterId");
				isAdhocReading = savedInstanceState.getBoolean("IsAdhocReading");
				selectedLoggerType = (LoggerType) savedInstanceState.getSerializable("CurrentSelectedLoggerTypeEnum");
				selectedLoggerConfigs = (HashMap<LoggerType, List<RegisterId>>) savedInstanceState.getSerializable("SelectedLoggerConfigs");
				userModifiedConfigs = (HashMap<LoggerType, Boolean>) savedInstanceState.getSerializable("UserModifiedSelectedLoggerConfigs");
				mBusDevice = (DeviceAddress) savedInstanceState.getSerializable("MBusDevice");
				connectDeviceType = ConnectDeviceType.values()[savedInstanceState.getInt("ConnectDeviceType")];
				remainingTime = savedInstanceState.getLong("BcuSingleDeviceRemainingTime");
				// Only the total, the completed count and the two dates survive a restore. Rate
				// and time left start over in the new tracker.
				progress = new ProgressTracker();
				progress.addTotal(savedInstanceState.getInt("ProgressTotal"));
				progress.recordProgress(savedInstanceState.getInt("ProgressCompleted"));
				if (savedInstanceState.containsKey("ProgressOldestLoggedDate")) {
					progress.finishedAt = new Date(savedInstanceState.getLong("ProgressOldestLoggedDate"));
				}
				if (savedInstanceState.containsKey("ProgressNewestLoggedDate")) {
					progress.startDate = new Date(savedInstanceState.getLong("ProgressNewestLoggedDate"));
				}
			} else {
				if (loggerManager2 != null) {
					loggerManager2.resetState();
					loggerManager2.clearError();
				}
				meterId = getActivity().getIntent().getStringExtra("meter_id");
			}
			// The request rate line in showProgress depends on this flag.
			showRequestRate = AndroidUtils.hasTestData(getActivity());
			// Runs for both the restored and the fresh path. The meter stays null when no id was
			// given or none matched.
			meter = meterRepository.getMeterBySerialNumber(meterId);
		}

		@Override
		public void onSaveInstanceState(Bundle bundleInstance) {
			super.onSaveInstanceState(bundleInstance);
			// Each key here matches one read in onCreate, except "mBtnStopEnabled", which
			// onCreateView reads.
			bundleInstance.putInt("State", screenState.ordinal());
			bundleInstance.putBoolean("IsAdhocReading", isAdhocReading);
			bundleInstance.putInt("ConnectDeviceType", connectDeviceType.ordinal());
			bundleInstance.putLong("BcuSingleDeviceRemainingTime", remainingTime);
			bundleInstance.putSerializable("SelectedLoggerConfigs", selectedLoggerConfigs);
			bundleInstance.putSerializable("CurrentSelectedLoggerTypeEnum", selectedLoggerType);
			bundleInstance.putSerializable("UserModifiedSelectedLoggerConfigs", userModifiedConfigs);
			bundleInstance.putBoolean("mBtnStopEnabled",stopButtonEnabled);

			if (progress != null) {
				bundleInstance.putInt("ProgressTotal", progress.getTotal());
				bundleInstance.putInt("ProgressCompleted", progress.getCount());
				if (progress.finishedAt != null) {
					bundleInstance.putLong("ProgressOldestLoggedDate", progress.finishedAt.getTime());
				}
				if (progress.startDate != null) {
					bundleInstance.putLong("ProgressNewestLoggedDate", progress.startDate.getTime());
				}
			}
			if (meter != null) {
				// Only the serial is saved. onCreate looks the meter up in the repository again.
				bundleInstance.putString("MeterId", meter.serialNumber);
			}
			if (mBusDevice != null) {
				bundleInstance.putSerializable("MBusDevice", mBusDevice);
			}
		}

		/**
		 * Binds the views and their click handlers, restores the stop button's enabled state and
		 * shows the meter details. Most state-dependent visibility is set later by updateUi.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflate the layout for this fragment
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_logger_reading, container, false);

			headlineText = (TextView) rootView.findViewById(R.id.logger_headline);
			useDeviceHeadline = (TextView) rootView.findViewById(R.id.logger_use_device_headline);
			subHeadline = (TextView) rootView.findViewById(R.id.logger_sub_headline);
			progressDaysText = (TextView) rootView.findViewById(R.id.progress_logger_days_read);
			selectedRegistersText = (TextView) rootView.findViewById(R.id.selected_registers);
			mainBlock = (LinearLayout) rootView.findViewById(R.id.logger_main_block);
			selectionBlock = (LinearLayout) rootView.findViewById(R.id.logger_selection_block);
			useDeviceTypeBlock = (LinearLayout) rootView.findViewById(R.id.use_device_type);
			meterInfoBlock = (LinearLayout) rootView.findViewById(R.id.meter_information);
			selectRegistersBlock = (LinearLayout) rootView.findViewById(R.id.ll_select_registers);
			selectRegistersBlock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showRegisterSelection();
				}
			});
			detailsBlock = (LinearLayout) rootView.findViewById(R.id.logger_details_block);
			progressBar = (ProgressBar) rootView.findViewById(R.id.progress_read_log);
			cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// On the connection check screen, cancel goes back to device type selection.
					// On any other screen it stops the logger with the connection disabled and
					// closes the activity.
					if (screenState == ReaderScreenState.ConnectionCheck) {
						screenState = ReaderScreenState.SelectConnectDeviceType;
						updateUi();
					} else {
						resetReader();
						getActivity().finish();
					}
				}
			});
			connectBluetoothButton = (Button) rootView.findViewById(R.id.btn_connect_to_bluetooth_device);
			connectBluetoothButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), DeviceListActivity.class);
					// Any type other than BTO, Unknown included, is sent as "BCU".
					intent.putExtra("ConnectDeviceType", connectDeviceType == ConnectDeviceType.BTO ? "BTO" : "BCU");
					intent.putExtra("requestCode", REQUEST_CODE_SELECT_DEVICE);
					startActivityForResult(intent, REQUEST_CODE_SELECT_DEVICE);
				}
			});
			useBtoButton = (Button) rootView.findViewById(R.id.btn_use_bto);
			useBtoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setConnectDeviceType(ConnectDeviceType.BTO);
				}
			});
			useBcuButton = (Button) rootView.findViewById(R.id.btn_use_bcu);
			useBcuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setConnectDeviceType(ConnectDeviceType.BCU);
				}
			});
			startReadingButton = (Button) rootView.findViewById(R.id.btn_start_log_reading);
			startReadingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startLogReading();
				}
			});
			stopReadingButton = (Button) rootView.findViewById(R.id.btn_stop_log_reading);
			stopReadingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stopButtonEnabled = false;
					stopReadingButton.setEnabled(stopButtonEnabled);
					cancelReading();
				}
			});

			if (savedInstanceState != null) {
				// If the flag is missing from the saved state, the button is enabled.
				stopButtonEnabled = savedInstanceState.getBoolean("mBtnStopEnabled", true);
			} else {
				stopButtonEnabled = true;
			}
			AppLog.logInfo("LoggerReadingActivity", "mBtnStopEnabled=" + stopButtonEnabled);
			stopReadingButton.setEnabled(stopButtonEnabled);
			showResultButton = (Button) rootView.findViewById(R.id.btn_show_result);
			showResultButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// finishedAt is used as the start date and startDate as the end date of the
					// graph range.
					String startDate = SimpleDateUtils.formatDate(progress.finishedAt);
					// Both dates must be set here. The button is only visible after
					// LoggerReadingFinished.
					String endDate = SimpleDateUtils.formatDate(progress.startDate);
					resultPublisher.showGraph(meter, selectedLoggerType, startDate, endDate);
					// An ad hoc reading opens the meter's view with its log shown. A preselected
					// reading returns RESULT_OK with "showLog" to its caller. Both stop the logger
					// with the connection disabled before leaving.
					if (isAdhocReading) {
						getActivity().finish();
						Intent intent = new Intent(getActivity(), MeterViewActivity.class);
						intent.putExtra("meter_id", meter.serialNumber);
						intent.putExtra("showLog", true);
						stopReader();
						startActivity(intent);
					} else {
						stopReader();
						getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("showLog", true));
						getActivity().finish();
					}
				}
			});

			// Called here rather than in onCreate because showMeterInfo looks up views under
			// rootView.
			showMeterInfo(meter);

			return rootView;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// After the device list returns, BCU without exactly one supported BCU stays on the
			// connection check. A ready device while on the check returns to type selection and
			// starts the flow; screenState is set first because the BTO branch of
			// startSelectedDeviceFlow only starts from SelectConnectDeviceType.
			if (requestCode == REQUEST_CODE_SELECT_DEVICE) {
				if (connectDeviceType == ConnectDeviceType.BCU && !mbusReader.hasSingleSupportedBcu()) {
					screenState = ReaderScreenState.ConnectionCheck;
				} else if (mbusReader.isTypeReady(connectDeviceType) && screenState == ReaderScreenState.ConnectionCheck) {
					screenState = ReaderScreenState.SelectConnectDeviceType;
					startSelectedDeviceFlow();
				} else {
					screenState = ReaderScreenState.SelectConnectDeviceType;
				}
			}
			// This switch also sees REQUEST_CODE_SELECT_DEVICE (9864), which matches neither case,
			// so that result only reaches updateUi. Code 1 is register selection and code 5 is
			// BcuSelectMeterActivity.
			switch (requestCode) {
				case 1:
					if (resultCode == Activity.RESULT_OK) {
						ArrayList<RegisterSelectActivity.SelectableItem> selectedObjects =
								data.getParcelableArrayListExtra("extra_object_list");

						ArrayList<RegisterId> selectedRegisters = new ArrayList<>();
						for (RegisterSelectActivity.SelectableItem o : selectedObjects) {
							// Each selected item's itemId is turned back into a RegisterId with
							// fromCode, the reverse of convert() in showRegisterSelection.
							selectedRegisters.add(RegisterId.fromCode(o.itemId));
						}
						if (loggerInfo != null) {
							// Default and chosen registers are compared as sets, so order does not
							// count: a default of [A, B] and a choice of [B, A] gives false, while
							// [A] gives true.
							Set<RegisterId> defaultList = new HashSet<>(loggerInfo.findEntry(selectedLoggerType).getRegisters());
							Set<RegisterId> userList = new HashSet<>(selectedRegisters);
							userModifiedConfigs.put(selectedLoggerType, !defaultList.equals(userList));
						}

						selectedLoggerConfigs.put(selectedLoggerType, selectedRegisters);
					}
					break;
				case 5:
					if (resultCode == Activity.RESULT_OK) {
						// A meter chosen by hand starts the data stream, a full 240000 ms search
						// countdown and the config read right away. No matching pushed frame is
						// needed.
						mBusDevice = (DeviceAddress) data.getSerializableExtra("MbusDevice");
						loggerManager2.setDeviceType(ConnectDeviceType.BCU);
						loggerManager2.setMeterInfo(mBusDevice);
						startMbusConnection();
						startCountdown(240000);
						loggerManager2.startDeviceConfigRead();
					}
					break;
			}

			updateUi();
		}

		@Override
		public void onResume() {
			// Re-attaches the listeners that onPause removed and resumes any pending search
			// countdown. It then catches up on states the manager reached while the fragment was
			// paused.
			super.onResume();
			if (loggerManager2 != null) {
				loggerManager2.registerLoggerManagerListener(readerListener);

				if (loggerManager2.getState() == LoggerState.ConnectingToMeter ||
						screenState == ReaderScreenState.SnoosBcuMeter) {
					// The search countdown resumes only with time left. remainingTime keeps the
					// last tick value after the timer is cancelled in onDestroy.
					if (remainingTime > 0) {
						startCountdown(remainingTime);
					}
				}
				// If the config read finished while paused, the meter is looked up again from the
				// serial in that config.
				if (loggerManager2.getState() == LoggerState.GetDeviceConfigFinished) {
					loadMeterFromReader();
				}
				// Past type selection, and neither in Error nor finished, the device type is
				// applied again. This checks readiness once more and may restart the selected flow
				// or move to the connection check.
				if (screenState != ReaderScreenState.SelectConnectDeviceType &&
						loggerManager2.getState() != LoggerState.Error &&
						loggerManager2.getState() != LoggerState.LoggerReadingFinished) {
					setConnectDeviceType(connectDeviceType);
				}
				// The spinner is rebuilt whenever the manager already holds a config, for example
				// after a rotation during register selection.
				loggerInfo = loggerManager2.getDeviceConfig();
				if (loggerInfo != null) {
					setupLoggerTypeSpinner(loggerInfo);
				}
			}
			// The reader listener is added again only while searching for a BCU meter, matching
			// its removal in onPause.
			if (screenState == ReaderScreenState.SnoosBcuMeter && mbusReader != null) {
				mbusReader.addConnectionListener(mbusListener);
			}
			updateUi();
		}

		@Override
		public void onPause() {
			if (loggerManager2 != null) {
				loggerManager2.unregisterLoggerManagerListener(readerListener);
			}
			if (mbusReader != null) {
				mbusReader.removeConnectionListener(mbusListener);
			}
			super.onPause();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// The timer is cancelled, but remainingTime keeps its last value so a new instance can
			// resume the search.
			cancelTimer();
		}

		/**
		 * Opens RegisterSelectActivity with request code 1, listing the selectable registers of
		 * the current logger type and marking those already chosen. It requires loggerInfo to be
		 * set and selectedLoggerConfigs to hold an entry for selectedLoggerType.
		 */
		private void showRegisterSelection() {
			List<RegisterId> allRegisters = loggerInfo.findEntry(selectedLoggerType).selected;

			ArrayList<RegisterSelectActivity.SelectableItem> selectRegisters =
					new ArrayList<RegisterSelectActivity.SelectableItem>();

			for (RegisterId selectedRegister : allRegisters) {

				RegisterSelectActivity.SelectableItem registerToSelect = new RegisterSelectActivity.SelectableItem();
				registerToSelect.itemId = selectedRegister.convert();

				registerToSelect.subtitle = RegisterFormatter.registerLabel(selectedRegister);

				// Energy8 and Energy9 get a maxSelection set to the code of Volume1.
				if (RegisterId.fromCode(registerToSelect.itemId) == RegisterId.Energy8 ||
						RegisterId.fromCode(registerToSelect.itemId) == RegisterId.Energy9) {
					registerToSelect.maxSelection = RegisterId.Volume1.convert();
				}

				if (selectedLoggerConfigs.get(selectedLoggerType).indexOf(selectedRegister) > -1) {
					registerToSelect.selected = true;
				}

				selectRegisters.add(registerToSelect);
			}

			final String selectTitle = getResources().getString(R.string.select_registers);

			startActivityForResult(RegisterSelectActivity.createIntent(getContext(),
					selectTitle, selectRegisters), 1);
		}

		private void startSelectedDeviceFlow() {

			// BTO starts the config read straight away, but only from the type selection screen.
			if (connectDeviceType == ConnectDeviceType.BTO &&
					screenState == ReaderScreenState.SelectConnectDeviceType) {
				loggerManager2.startDeviceConfigRead();
			}

			// BCU without a known device: with a meter, a search starts or resumes and the screen
			// moves to SnoosBcuMeter. Without a meter, BcuSelectMeterActivity opens so the user
			// can pick one (request code 5).
			if (connectDeviceType == ConnectDeviceType.BCU &&
					mBusDevice == null) {
				if (meter != null) {
					// Resuming only restarts the countdown; the data stream is not started again.
					// A new search starts the stream and a fresh 240000 ms countdown.
					if (remainingTime > 0) {
						startCountdown(remainingTime);
					} else {
						startMbusConnection();
						startCountdown(240000);
					}
					screenState = ReaderScreenState.SnoosBcuMeter;
				} else {
					startActivityForResult(new Intent(getActivity(), BcuSelectMeterActivity.class), 5);
				}
			}
		}

		/**
		 * Needs both a device config and a logger type, and does nothing otherwise. It clears the
		 * progress display, starts the read with the registers chosen for that type, and logs an
		 * analytics event named after the device type; Unknown logs no event.
		 */
		private void startLogReading() {
			if (loggerInfo == null) {
				return;
			}
			if (selectedLoggerType == null) {
				return;
			}
			showProgress(null);

			LoggerType loggerType = selectedLoggerType;
			loggerManager2.startLoggerReading(loggerType, selectedLoggerConfigs.get(loggerType));
			HashMap<String, String> analyticsData = new HashMap<>();
			analyticsData.put("Log Type", selectedLoggerType.toString());
			// For three registers A, B and C this records "3" and "[A, B, C]".
			analyticsData.put("Register Count", "" + selectedLoggerConfigs.get(selectedLoggerType).size());
			analyticsData.put("Register List", Arrays.toString(selectedLoggerConfigs.get(selectedLoggerType).toArray()));
			if (userModifiedConfigs.containsKey(selectedLoggerType) &&
					userModifiedConfigs.get(selectedLoggerType)) {
				analyticsData.put("User modified register list", "User modified list");
			} else {
				analyticsData.put("User modified register list", "Default");
			}
			if (connectDeviceType == ConnectDeviceType.BTO) {
				analytics.logEvent("Optical log reading started", analyticsData);
			} else if (connectDeviceType == ConnectDeviceType.BCU) {
				analytics.logEvent("C2 log reading started", analyticsData);
			}

			updateUi();
		}

		/**
		 * Adds mbusListener before starting the data stream, so frames from the start of the
		 * stream reach it.
		 */
		private void startMbusConnection() {
			if (mbusReader != null) {
				AppLog.logInfo("LoggerReadingActivity", "Mbus connection started.");
				mbusReader.addConnectionListener(mbusListener);
				mbusReader.startMbusData();
			}
		}

		/**
		 * Removes the listener before stopping the stream, so no callbacks arrive while it shuts
		 * down.
		 */
		private void stopMbusConnection() {
			if (mbusReader != null) {
				AppLog.logInfo("LoggerReadingActivity", "Mbus connection stopped.");
				mbusReader.removeConnectionListener(mbusListener);
				mbusReader.stopMbusData();
			}
		}

		/**
		 * Every view is first set back to a baseline, with the main block shown and all buttons
		 * hidden, and the current state then turns on what it needs. screenState only counts while
		 * the manager is Inactive; every other manager state decides the screen alone.
		 */
		private void updateUi() {

			// Fragment is not attached to an activity anymore
			if (!isAdded())
				return;

			mainBlock.setVisibility(View.VISIBLE);
			setMainBlockWeight(1f);
			headlineText.setVisibility(View.VISIBLE);
			meterInfoBlock.setVisibility(meter != null ? View.VISIBLE : View.GONE);
			selectionBlock.setVisibility(View.GONE);
			detailsBlock.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			useDeviceTypeBlock.setVisibility(View.GONE);
			subHeadline.setVisibility(View.GONE);
			useDeviceHeadline.setVisibility(View.GONE);

			cancelButton.setVisibility(View.GONE);
			connectBluetoothButton.setVisibility(View.GONE);
			startReadingButton.setVisibility(View.GONE);
			useBcuButton.setVisibility(View.GONE);
			stopReadingButton.setVisibility(View.GONE);
			showResultButton.setVisibility(View.GONE);

			switch (loggerManager2.getState()) {
				case Inactive:
					switch (screenState) {
						case ConnectionCheck:
							connectBluetoothButton.setVisibility(View.VISIBLE);
							cancelButton.setVisibility(View.VISIBLE);
							headlineText.setText(connectDeviceType == ConnectDeviceType.BTO ? R.string.connect_to_bto_before_reading_logger : R.string.bcu_c2_connection_problem_dialog_message);
							break;
						case SnoosBcuMeter:
							detailsBlock.setVisibility(View.VISIBLE);
							progressDaysText.setVisibility(View.GONE);
							headlineText.setText(R.string.searching_for_meter);
							cancelButton.setVisibility(View.VISIBLE);
							break;
						case SelectConnectDeviceType:
							// A weight of 0 lets the device type block take the space that the
							// main block otherwise fills.
							setMainBlockWeight(0f);
							headlineText.setVisibility(View.GONE);
							cancelButton.setVisibility(View.VISIBLE);
							useDeviceTypeBlock.setVisibility(View.VISIBLE);
							if (meter != null) {
								// With a known meter the BCU button appears only for models in
								// supportedMeterTypes. With no meter it is always shown.
								MeterModel meterModel = MeterModelParser.parseModel(meter.internalMeterType);
								useBcuButton.setVisibility(supportedMeterTypes.indexOf(meterModel) > -1 ? View.VISIBLE : View.GONE);
							} else {
								useBcuButton.setVisibility(View.VISIBLE);
							}
							useDeviceHeadline.setVisibility(View.VISIBLE);
							useDeviceHeadline.setText(R.string.select_reader_device);
							break;
					}
					break;
				case ConnectingToMeter:
					detailsBlock.setVisibility(View.VISIBLE);
					progressDaysText.setVisibility(View.GONE);
					headlineText.setText(R.string.connecting_to_meter);
					cancelButton.setVisibility(View.VISIBLE);
					break;
				case GetDeviceConfigInProgress:
					cancelButton.setVisibility(View.VISIBLE);
					subHeadline.setVisibility(View.VISIBLE);
					detailsBlock.setVisibility(View.VISIBLE);
					headlineText.setText(R.string.please_wait);
					subHeadline.setText(R.string.retrieving_meter_logger_information);
					showProgress(progress);
					break;
				case GetDeviceConfigFinished:
					// The main block is hidden so the logger type and register selection take the
					// screen.
					mainBlock.setVisibility(View.GONE);
					selectionBlock.setVisibility(View.VISIBLE);
					startReadingButton.setVisibility(View.VISIBLE);
					break;
				case LoggerReadingInProgress:
					stopReadingButton.setVisibility(View.VISIBLE);
					subHeadline.setVisibility(View.VISIBLE);
					progressDaysText.setVisibility(View.VISIBLE);
					detailsBlock.setVisibility(View.VISIBLE);
					headlineText.setText(R.string.please_wait);
					subHeadline.setText(R.string.newest_log_retrieved_first);
					showProgress(progress);
					break;
				case LoggerReadingFinished:
					showResultButton.setVisibility(View.VISIBLE);
					detailsBlock.setVisibility(View.VISIBLE);
					headlineText.setText(R.string.reading_log_completed);
					showProgress(progress);
					// Sets the bar to 100 after showProgress, so the rounded tracker percentage
					// cannot leave it just short of full.
					progressBar.setProgress(100);
					stopButtonEnabled = true;
					stopReadingButton.setEnabled(stopButtonEnabled);
					break;
				case Error:
					cancelButton.setVisibility(View.VISIBLE);
					LoggerManagerError error = loggerManager2.getError();
					// A missing error object gets the same message as TechnicalProblem for the
					// current device type.
					if (error == null) {
						headlineText.setText(connectDeviceType == ConnectDeviceType.BTO ? R.string.technical_problem_optical : R.string.technical_problem_bcu);
					} else {
						switch (error.getErrorType()) {
							case TechnicalProblem:
								headlineText.setText(connectDeviceType == ConnectDeviceType.BTO ? R.string.technical_problem_optical : R.string.technical_problem_bcu);
								break;
							case MeterCommunicationProblem:
								headlineText.setText(connectDeviceType == ConnectDeviceType.BTO ? R.string.meter_communication_problem : R.string.meter_bcu_communication_problem);
								break;
							case NoLoggerData:
								headlineText.setText(R.string.no_logger_data_available);
								break;
							case WrongMeterNumber:
								headlineText.setText(R.string.wrong_meter_number);
								break;
							case UnSupportedMeterType:
								headlineText.setText(R.string.unsupported_meter_type);
								// Only with a detail is the sub headline shown, filled through
								// R.string.type. The progress bar is then hidden.
								if (error.getErrorDetail() != null) {
									detailsBlock.setVisibility(View.VISIBLE);
									progressBar.setVisibility(View.GONE);
									subHeadline.setVisibility(View.VISIBLE);
									subHeadline.setText(String.format(getString(R.string.type), error.getErrorDetail()));
								}
								break;
							case CommunicationProblem:
								headlineText.setText(connectDeviceType == ConnectDeviceType.BTO ? R.string.meter_communication_problem : R.string.meter_bcu_communication_problem);
								break;
							case MeterUpdateInProgress:
								headlineText.setText(R.string.meter_update_in_progress);
								break;
							case InvalidMeterNumber:
								headlineText.setText(R.string.invalid_meter_number);
								break;
							case LoggerDataInvalid:
								headlineText.setText(R.string.logger_data_invalid);
								break;
							case WrongRegistersCount:
								headlineText.setText(R.string.too_many_registers_selected);
								break;
							case GatewayHasNoMetersAttached:
								headlineText.setText(R.string.gateway_has_no_meters_attached);
								break;
							case OpticalAuthenticatedSessionNoValidKeyFound:
								headlineText.setText(R.string.optical_authenticated_session_no_valid_key_found);
								break;
							case OpticalAuthenticatedSessionCouldNotBeEstablished:
								headlineText.setText(R.string.optical_authenticated_session_could_not_be_established);
								break;
							case CommunicationConnectionLost:
								headlineText.setText(connectDeviceType == ConnectDeviceType.BTO ? R.string.meter_communication_problem : R.string.meter_bcu_communication_problem);
								break;

						}
					}
					break;
				default:
					break;
			}
		}

		/**
		 * Takes the device config from the manager and looks up the meter by its serial. If there
		 * is no config, the current meter is shown unchanged.
		 */
		private void loadMeterFromReader() {
			loggerInfo = loggerManager2.getDeviceConfig();
			if (loggerInfo != null) {
				meter = meterRepository.getMeterBySerialNumber(loggerInfo.name);
			}
			showMeterInfo(meter);
		}


		public void cancelTimer() {
			if (countDownTimer != null) {
				// The field is cleared after cancel, so later calls do nothing until
				// startCountdown creates a new timer.
				countDownTimer.cancel();
				countDownTimer = null;
			}
		}

		/**
		 * Stops the logger with the connection disabled and refreshes the screen. cancelReading
		 * passes false instead and then asks the manager to validate and store the data read so
		 * far.
		 */
		public void resetReader() {
			refreshReaderState(true);
		}

		public void stopReader() {
			stopLogger(true);
		}

		public void cancelReading() {
			refreshReaderState(false);
			if (loggerManager2 != null) {
				loggerManager2.validateAndStoreData();
			}
		}

		public void stopLogger(boolean disableConnection) {
			if (loggerManager2 != null) {
				loggerManager2.stop(disableConnection);
			}
		}

		public void refreshReaderState(boolean isReset) {
			stopLogger(isReset);
			updateUi();
		}

		/**
		 * Tells the manager the type first. A ready BTO starts its flow. A ready BCU starts only
		 * when there is exactly one supported BCU, otherwise the connection check is shown. A
		 * device that is not ready also goes to the connection check.
		 */
		private void setConnectDeviceType(ConnectDeviceType deviceType) {
			loggerManager2.setDeviceType(deviceType);
			connectDeviceType = deviceType;
			if (mbusReader.isTypeReady(deviceType)) {
				if (connectDeviceType == ConnectDeviceType.BTO) {
					startSelectedDeviceFlow();
				} else if (connectDeviceType == ConnectDeviceType.BCU) {
					if (mbusReader.hasSingleSupportedBcu()) {
						startSelectedDeviceFlow();
					} else {
						screenState = ReaderScreenState.ConnectionCheck;
					}
				}
			} else {
				screenState = ReaderScreenState.ConnectionCheck;
			}
			updateUi();
		}

		/**
		 * Changes the main block's layout weight in place and sets the params again so the change
		 * is applied.
		 */
		private void setMainBlockWeight(float weight) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainBlock.getLayoutParams();
			params.weight = weight;
			mainBlock.setLayoutParams(params);
		}

		/**
		 * Builds one spinner label per logger entry, in entry order. It picks a default type,
		 * fills in default register lists, and applies the current type at once so the register
		 * summary matches.
		 */
		private void setupLoggerTypeSpinner(final RegisterStore loggerInfo) {

			final List<String> adapterLabels = new ArrayList<String>();
			LoggerType defaultSelectedLoggerType = null;

			for (MeterEntry entry : loggerInfo.entries) {
				adapterLabels.add(ResourceStrings.getLoggerTypeName(getContext(), entry.model));
				// DayLogger is the default only when no type was chosen before, for example when
				// nothing was restored. Without a DayLogger the first reported type is used.
				if (entry.model == LoggerType.DayLogger && selectedLoggerType == null) {
					defaultSelectedLoggerType = entry.model;
				} else if (defaultSelectedLoggerType == null) {
					defaultSelectedLoggerType = entry.model;
				}

				// Defaults are written only while the map holds fewer entries than the logger
				// reports. A map restored from saved state with one list per entry keeps the
				// user's choices. onDeviceConfigRead clears the map first so that a newly read
				// logger gets its defaults.
				if (selectedLoggerConfigs.size() < loggerInfo.entries.size()) {
					selectedLoggerConfigs.put(entry.model, entry.getRegisters());
				}
			}
			// An earlier choice, such as one restored from saved state, is kept. Otherwise, for
			// entries X then DayLogger, the first pass picks X and the second replaces it with
			// DayLogger. Without a DayLogger, X stays.
			if (selectedLoggerType == null) {
				selectedLoggerType = defaultSelectedLoggerType;
			}
			loggerTypeSpinner =
					(Spinner) rootView.findViewById(R.id.spinner_logger_type);

			// With a single logger type the spinner uses the disabled item layout and cannot be
			// opened.
			if (adapterLabels.size() > 1) {
				UiUtils.setupSpinner(getActivity(), loggerTypeSpinner,
						adapterLabels, ResourceStrings.getLoggerTypeName(getContext(), selectedLoggerType),
						R.layout.spinner_item, R.layout.spinner_dropdown_item);
				loggerTypeSpinner.setEnabled(true);
				loggerTypeSpinner.setClickable(true);
			} else {
				UiUtils.setupSpinner(getActivity(), loggerTypeSpinner,
						adapterLabels, ResourceStrings.getLoggerTypeName(getContext(), selectedLoggerType),
						R.layout.spinner_item_disabled, R.layout.spinner_dropdown_item);
				loggerTypeSpinner.setEnabled(false);
				loggerTypeSpinner.setClickable(false);
			}
			loggerTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

					AppLog.logInfo("LoggerReadingActivity", "Clicked position: " + adapterLabels.get(position) + " (" + position + ")");
					// Labels were added in entry order, so a spinner position is also an index
					// into loggerInfo.entries.
					selectLoggerType(loggerInfo, loggerInfo.entries.get(position).model);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});

			// Applied directly so the summary is right even before the spinner reports its first
			// selection.
			selectLoggerType(loggerInfo, selectedLoggerType);
		}

		/**
		 * Stores the config and type, then shows the register summary for that type. This requires
		 * selectedLoggerConfigs to hold an entry for it.
		 */
		private void selectLoggerType(final RegisterStore loggerInfo, LoggerType loggerType) {
			this.loggerInfo = loggerInfo;
			selectedLoggerType = loggerType;
			showSelectedRegisters(selectedLoggerConfigs.get(loggerType));
		}

		private void showSelectedRegisters(List<RegisterId> list) {
			StringBuilder sb = new StringBuilder();

			// Up to five registers are listed by label, separated by ", ", for example "A, B, C".
			// Six or more show a count, for example the plural string with 8.
			if (list.size() < 6) {
				for (RegisterId reg: list) {
					sb.append(RegisterFormatter.registerLabel(reg));

					if (list.indexOf(reg) < list.size() -1) {
						sb.append(", ");
					}
				}
			} else {
				sb.append(String.format(list.size() < 2 ? getContext().getString(R.string.x_register_selected) : getContext().getString(R.string.x_registers_selected), list.size()));
			}
			selectedRegistersText.setText(sb.toString());
		}

		/**
		 * Fills serial number and address from the meter, falling back to the "not available"
		 * text. The second address line is hidden when it is blank.
		 */
		private void showMeterInfo(CachedMeter meter) {
			String notAvailableValue = getResources().getString(R.string.not_available);
			if (meter != null && meter.serialNumber != null && meter.serialNumber.length() > 0) {
				TextView meterSerialNoText = (TextView) rootView.findViewById(R.id.logger_meter_serialnumber);
				meterSerialNoText.setText(meter.serialNumber);
			} else {
				TextView meterSerialNoText = (TextView) rootView.findViewById(R.id.logger_meter_serialnumber);
				meterSerialNoText.setText(notAvailableValue);
			}
			if (meter != null && !TextUtils2.isNullOrBlank(meter.address)) {
				TextView meterAddressNoText = (TextView) rootView.findViewById(R.id.logger_log_meter_address);
				meterAddressNoText.setText(meter.address);
			} else {
				TextView meterAddressNoText = (TextView) rootView.findViewById(R.id.logger_log_meter_address);
				meterAddressNoText.setText(notAvailableValue);
			}
			if (meter != null && !TextUtils2.isNullOrBlank(meter.address2)) {
				rootView.findViewById(R.id.logger_log_meter_address2).setVisibility(View.VISIBLE);
				TextView meterAddressNoText = (TextView) rootView.findViewById(R.id.logger_log_meter_address2);
				meterAddressNoText.setText(meter.address2);
			} else {
				rootView.findViewById(R.id.logger_log_meter_address2).setVisibility(View.GONE);
			}
		}

		private void showProgress(final ProgressTracker progress) {
			// The tracker is stored even when null, so a later restore or updateUi sees the
			// cleared state.
			this.progress = progress;

			if (progress == null) {
				progressBar.setProgress(0);
				progressDaysText.setText("");
				return;
			}

			// Rounds the percentage to the nearest whole number: 42.6 gives 43 and 42.4 gives 42.
			progressBar.setProgress((int) (progress.getPercent() + 0.5));

			final StringBuilder stringBuilder = new StringBuilder();

			// The date range only appears while reading logs or once finished, oldest date first,
			// then newest, in the device's date format.
			if ((loggerManager2.getState() == LoggerState.LoggerReadingInProgress ||
					loggerManager2.getState() == LoggerState.LoggerReadingFinished) &&
					getActivity() != null &&
					getActivity().getApplicationContext() != null) {

				DateFormat dateFormat =
						android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());

				if (progress.finishedAt != null) {
					stringBuilder.append(getString(R.string.date) + ": ");
					stringBuilder.append(dateFormat.format(progress.finishedAt));
					stringBuilder.append(" - ");
				}
				if (progress.startDate != null) {
					stringBuilder.append(dateFormat.format(progress.startDate));
					stringBuilder.append("\n");
				}
			}
			if (loggerManager2.getState() == LoggerState.LoggerReadingInProgress ||
					loggerManager2.getState() == LoggerState.GetDeviceConfigInProgress) {
				// Time left appears only when the estimate is set and not zero. The request rate
				// appears only in test-data mode, with two decimals, for example "1.25 req/s".
				if (progress.estimateTimeLeft() != null && progress.estimateTimeLeft() != 0) {
					stringBuilder.append(String.format(getString(R.string.logger_estimated_time_left), String.valueOf(progress.estimateTimeLeft())));
					stringBuilder.append("\n");
				}

				if (showRequestRate) {
					stringBuilder.append(String.format(Locale.getDefault(), "%.2f req/s", progress.getRate()));
				}
			}

			// The text is set through the main looper, so a call from a background callback does
			// not touch the view off the UI thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					progressDaysText.setText(stringBuilder.toString());
				}
			});

		}

		/**
		 * Replaces any running timer and ticks every 10 ms. The bar is always measured against
		 * 240000 ms, so a resumed countdown carries on from where it stopped: 60000 ms left gives
		 * 100 - 25 = 75. When it runs out, the stream stops and MeterCommunicationProblem is
		 * reported.
		 */
		private void startCountdown(long milliSeconds) {
			cancelTimer();
			countDownTimer = new CountDownTimer(milliSeconds, 10) {

				@Override
				public void onTick(long millisUntilFinished) {
					remainingTime = millisUntilFinished;
					progressBar.setProgress((int) (100.0 - millisUntilFinished / 240000.0 * 100));
				}

				@Override
				public void onFinish() {
					stopMbusConnection();
					loggerManager2.reportErrorType(ErrorReason.MeterCommunicationProblem);
					remainingTime = 0;
					progressBar.setProgress(100);
					updateUi();
				}
			}.start();
		}

		/**
		 * Screens that apply only while the manager is Inactive. The ordinal is what is saved, so
		 * the order of the constants counts.
		 */
		enum ReaderScreenState {
			ConnectionCheck,
			SnoosBcuMeter,
			SelectConnectDeviceType
		}
	}

	/**
	 * Asks before throwing away a running read. Yes resets the reader and then either does the
	 * default back action or finishes; No only closes the dialog.
	 */
	private void showCancelDialog(final boolean mustExit) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setIcon(R.drawable.ic_dialog_alert_holo_light);
		alertDialog.setTitle(getString(R.string.cancel_logger_reading));
		alertDialog.setMessage(getString(R.string.logger_readings_will_not_be_saved));
		alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (loggerReadingFragment != null) {
					loggerReadingFragment.resetReader();
				}
				if (mustExit) {
					// Calls the base back action directly, because this class's own onBackPressed
					// would route back into exitScreen.
					LoggerReadingActivity.super.onBackPressed();
				} else {
					finish();
				}
			}
		});
		alertDialog.setNegativeButton(R.string.no, null);
		alertDialog.show();
	}

	/**
	 * Confirms first while a read is running. Otherwise it resets the reader and leaves at once,
	 * through the default back action for back presses or finish for home.
	 */
	private void exitScreen(final boolean mustExit) {
		if (isReadingInProgress()) {
			showCancelDialog(mustExit);
		} else {
			if (loggerReadingFragment != null) {
				loggerReadingFragment.resetReader();
			}
			if (mustExit) {
				super.onBackPressed();
			} else {
				finish();
			}
		}
	}

	private void onHomeSelected() {
		exitScreen(false);
	}

	/**
	 * Reading the device config counts as in progress too, so leaving during either step shows the
	 * confirmation.
	 */
	private boolean isReadingInProgress() {
		return loggerReadingFragment.loggerManager2.getState() == LoggerState.LoggerReadingInProgress ||
				loggerReadingFragment.loggerManager2.getState() == LoggerState.GetDeviceConfigInProgress;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				onHomeSelected();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// On the connection check, back goes one step back to device type selection instead of
		// leaving the screen.
		if (loggerReadingFragment != null &&
				loggerReadingFragment.screenState == LoggerReadingFragment.ReaderScreenState.ConnectionCheck) {
			loggerReadingFragment.screenState = LoggerReadingFragment.ReaderScreenState.SelectConnectDeviceType;
			loggerReadingFragment.updateUi();
		} else {
			exitScreen(true);
		}
	}
}
