/*
 * Identifies the connected device step by step: the constructor queues the first request, and each
 * handleResponse call checks the reply against the current Step, moves to the next Step and then
 * lets sendNextRequest build the telegram for it. A plain meter goes from the type query to the
 * serial query, optionally through an optical authenticated session and, for logger sessions,
 * through one log-configuration query per logger type. A gateway instead lists its attached
 * devices, reads each one's serial and repeats the type query addressed to the single attached
 * meter. The config built from the type reply is the result, and errors go to the listener.
 */
package com.selvomex.readyapp.loggerreader.action;

import com.selvomex.meterdriver.deviceidentification.IDeviceSpecification;
import com.selvomex.readyapp.cache.CachedMeter;
import com.selvomex.readyapp.cache.MeterRepository;
import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.kmp.authentication.OpticalAuthenticatedSession;
import com.selvomex.readyapp.logger2.DeviceConfigFactory;
import com.selvomex.readyapp.logger2.ErrorReason;
import com.selvomex.readyapp.logger2.LoggerManagerError;
import com.selvomex.readyapp.logger2.RegisterStore;
import com.selvomex.readyapp.loggermanager.registertable.DeviceFactory;
import com.selvomex.readyapp.loggermanager.registertable.RegisterTableSource;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.reader.logger.LoggerReadSession;
import com.selvomex.readyapp.reading.calc.MeterConfig;
import com.selvomex.readyapp.util.TextUtils2;

import app.util.AppLog;
import app.meter.identity.RequestBuilder;
import app.module.GetRadioStateRequest;
import app.module.ModuleTypeResponse;
import app.serial2.GetSerialNoRequest;
import app.serial2.SerialNumberResponse;
import app.log.config.LogConfigurationCommand;
import app.log.config.CompressedLogConfigurationResponse;
import app.telegram.model.CommandWithByteId;
import app.telegram.decode.DeviceType;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.KmpRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;
import devicelist.DeviceListResponse;
import devicelist.GetDeviceListCommand;
import meter.base.ByteStringDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetLoggerDeviceInfoAction extends AbstractAction<RegisterStore> {

    private final MeterRepository meterRepository;
    private final DeviceRepository specLookup;
    private final RegisterTableSource registerDefinitions;
    /**
     * When true, the serial step also tries to open an optical authenticated session using a key
     * from the meter cache.
     */
    private final boolean opticalEnabled;

    private final DeviceFactory registerTable;
	private OpticalAuthenticatedSession session;

    /**
     * Kept from the GetType step because the GetSerial step needs it to look up the device
     * specification for the session.
     */
    private ModuleTypeResponse typeResponse;

	/**
	 * One device reported by a gateway: the address comes from the device list and the serial
	 * number is filled in later by the GatewayGetAttachedSerial step.
	 */
	protected static class DeviceEntry {
		String serialNumber;
		int address;

		DeviceEntry(String serialNumber, int deviceId) {
			super();
			this.serialNumber = serialNumber;
			this.address = deviceId;
		}

		DeviceEntry(int deviceId) {
			this(null, deviceId);
		}
	}
	
	/**
	 * Steps run in the order handleResponse sets, not declaration order: GetType, then GetSerial
	 * or the gateway steps, then optionally StartAuthenticatedSession and
	 * GetAvailableLoggerTypesAndReadableRegisters, ending in Complete.
	 */
	enum Step {
		GetType,
		GetSerial,
		GatewayGetDeviceList,
		GatewayGetAttachedSerial, 
		Complete, 
		GetAvailableLoggerTypesAndReadableRegisters, StartAuthenticatedSession
	}
	
	private Step state = Step.GetType;
	/**
	 * Index of the gateway device whose serial is being queried.
	 */
	private int deviceIndex = 0;
	private List<DeviceEntry> devices;
	/**
	 * Stays -1 until exactly one attached device has been chosen; after that, GetType addresses
	 * that device.
	 */
	private int selectedIndex = -1;
	/**
	 * Null until a type reply yields a supported config; getResult returns this value.
	 */
	private RegisterStore currentMeter = null;
	
	public GetLoggerDeviceInfoAction(boolean opticalDeviceDiscoveryEnabled, MeterRepository meterRepository, DeviceRepository specLookup, 
            DeviceFactory readerRegisterTable, RegisterTableSource registerDefinitions) {
		opticalEnabled = opticalDeviceDiscoveryEnabled;
		this.meterRepository = meterRepository;
        this.specLookup = specLookup;
        this.registerTable = readerRegisterTable;
        this.registerDefinitions = registerDefinitions;
		// Later steps add to this total as they discover more work, such as one per logger type or
		// one per attached device; a meter without session or logger types ends at count 2 of
		// total 2.
		progress.addTotal(2); // device type and serial number requests
		
		// Building the first request here lets getRequest return the type query before any reply
		// has arrived.
		sendNextRequest();
	}
	
	/**
	 * Builds request from the current state and never changes state; setting request to null is
	 * what makes isDone true. If building throws, TechnicalProblem goes to the listener and
	 * request keeps its previous value.
	 */
	private void sendNextRequest() {
		AppLog.logInfo("GetLoggerDeviceInfoAction", "setNextRequest - current state: "+state);
		try {
			switch(state) {
			case GetType:
				// After a gateway lookup the type query is addressed to the chosen device instead
				// of using the default mode.
				if (selectedIndex != -1) {
					RequestBuilder builder = new RequestBuilder(new GetRadioStateRequest());
					builder.withSerial(devices.get(selectedIndex).address, (byte)1);
					request = builder.build();
				} else {
					RequestBuilder builder = new RequestBuilder(new GetRadioStateRequest());
					builder.withDefaultMode();
					request = builder.build();
				}
				break;
			case GetSerial:
				RequestBuilder builder = new RequestBuilder(new GetSerialNoRequest());
				
				builder.withDefaultMode();
				request = builder.build();
				break;
			case GatewayGetDeviceList:
				RequestBuilder builder1 = new RequestBuilder(new GetDeviceListCommand());
				builder1.withSerial(0xFE00, (byte)1);
				request = builder1.build();
				break;
			case GatewayGetAttachedSerial:
				// Asks only for the SerialNumber register of the device at deviceIndex.
				int deviceId = devices.get(deviceIndex).address;
                RequestBuilder builder2 = new RequestBuilder(new RegisterIdsRequest(Collections.singletonList(RegisterId.SerialNumber)));
				builder2.withSerial(deviceId, (byte) 1);
				request = builder2.build();
				break;
            case GetAvailableLoggerTypesAndReadableRegisters:
                // The cast holds because prepareRegisterRead enters this state only for a
                // LoggerReadSession; once finished, no new request is built here, since
                // handleResponse has already moved to Complete.
                if (((LoggerReadSession)currentMeter).finished == false) {
                    RequestBuilder builder3 = new RequestBuilder(new LogConfigurationCommand( ((LoggerReadSession)currentMeter).getCurrentLoggerType()));
                    builder3.withDefaultMode();
                    request = builder3.build();
                }
                break;
            case StartAuthenticatedSession:
                // Without a session, or with no further start command, request becomes null and
                // the action reports done.
                if (session != null && session.getStartSequence().nextRequest() != null) {
					RequestBuilder builder3 = new RequestBuilder(session.getStartSequence().nextRequest());
					builder3.withDefaultMode();
					request = builder3.build();
				} else {
					request = null;
				}
                break;
			case Complete:
			default:
				request = null;
			}
		} catch (Exception e) {
			AppLog.logError("GetLoggerDeviceInfoAction", "Error getting next request: " + e, e);
			listener.onError(new LoggerManagerError(ErrorReason.TechnicalProblem));
		}		
	}

    /**
     * Chooses what follows the serial or authentication steps: a LoggerReadSession needs one
     * log-configuration query per logger type, added to the progress total, while any other config
     * is complete.
     */
    private void prepareRegisterRead() {
		if (currentMeter instanceof LoggerReadSession) {
			state = Step.GetAvailableLoggerTypesAndReadableRegisters;
			progress.addTotal(((LoggerReadSession) currentMeter).loggerTypes.size());
		} else {
			state = Step.Complete;
		}
    }

	/**
	 * Call setListener first, because every error path calls the listener directly. Returns
	 * whether the reply fitted the current step; the next request is rebuilt either way.
	 */
	@Override
	public boolean handleResponse(CommandWithByteId response) {
		boolean handled = false;
		switch (state) {
		case GetType:
			if (response instanceof ModuleTypeResponse) {
                ModuleTypeResponse moduleResponse = (ModuleTypeResponse) response;
                // A null config means the type reply names a device type the factory does not
                // support.
                currentMeter = DeviceConfigFactory.createDeviceConfig(specLookup, registerTable
                        , registerDefinitions, moduleResponse);
				if (currentMeter == null) {
					// The two module type bytes are turned into text only for the error report.
					String deviceTypeText =  ByteStringDecoder.bytesToString(new byte[] { moduleResponse.moduleTypeMajor, moduleResponse.moduleTypeMinor });
					listener.onError(new LoggerManagerError(ErrorReason.UnSupportedMeterType, deviceTypeText));
					handled = true;
					
				} else {
					typeResponse = moduleResponse;
					
					// If we queried a specific device, then save the address to the DeviceConfig
					if (selectedIndex != -1 && currentMeter instanceof MeterConfig) {
						((MeterConfig)currentMeter).deviceId = devices.get(selectedIndex).address;
						// Also set the meter name
						currentMeter.name = devices.get(selectedIndex).serialNumber;
					}
					
					// A gateway is asked for its device list rather than its own serial.
					if (currentMeter.deviceType == DeviceType.RadioConverterMeterSide) {
						// This is a Gateway - let's query the list of attached devices
						state = Step.GatewayGetDeviceList;
						handled = true;
					} else {
						// For a gateway-attached meter whose config is a MeterConfig, the name was
						// just set from the serial read through the gateway, so the action
						// completes without the serial, authentication or log-configuration steps.
						if (currentMeter.name == null) {
							// Get it - and then Done
							state = Step.GetSerial;
							handled = true;
						} else {
							// Success - we have all that we need
							state = Step.Complete;
							handled = true;
						}
					}
				}
			}
			break;

		case GetSerial:
			if (response instanceof SerialNumberResponse) {
				SerialNumberResponse serialResponse = (SerialNumberResponse)response;
				
				// The numeric serial becomes the meter name and is the key for the cache lookup
				// below.
				currentMeter.name = String.valueOf(serialResponse.serialNumber);
					
				if (opticalEnabled) {
					CachedMeter m = meterRepository.getMeterBySerialNumber(currentMeter.name);
					byte meterKey[] = null;
					// A missing or blank cached key leaves meterKey null; the session is still
					// created and its start sequence decides the outcome.
					if (m != null && TextUtils2.isNullOrBlank(m.encryptionKey).booleanValue() == false) {
						meterKey = ByteStringDecoder.stringToBytes(m.encryptionKey);
					}

					IDeviceSpecification specification = specLookup.getDeviceSpecification(typeResponse);
					session = new OpticalAuthenticatedSession(meterKey, specification);

					// If the start sequence cannot be built, a meter absent from the cache is
					// reported as an invalid number and a cached one as lacking a valid key; state
					// stays GetSerial in both cases.
					if (session.getStartSequence().hasError()) {
						AppLog.logInfo("GetLoggerDeviceInfoAction", "OpticalAuthenticatedSession cannot be established: " + session.getStartSequence().getErrorMessage());
						
						if (m == null) {
								listener.onError(new LoggerManagerError(ErrorReason.InvalidMeterNumber));
								handled = true;
						} else {
								listener.onError(new LoggerManagerError(ErrorReason.OpticalAuthenticatedSessionNoValidKeyFound));
								handled = true;
						}
					} else if (session.getStartSequence().isAuthenticationRequired()) {
						state = Step.StartAuthenticatedSession;
						// Each command of the start sequence counts as one progress step. The first
						// is counted here and each following one when it is sent.
						progress.addTotal(1);
						handled = true;
					} else {
						prepareRegisterRead();
						handled = true;
					}
				} else {
					prepareRegisterRead();
					handled = true;
				}
			}
			break;
		case GatewayGetDeviceList:
			if (response instanceof DeviceListResponse) {
				DeviceListResponse deviceListResponse = (DeviceListResponse)response;
				// A null or empty list ends the gateway path with GatewayHasNoMetersAttached.
				if (deviceListResponse.devices == null || deviceListResponse.devices.isEmpty()) {
					listener.onError(new LoggerManagerError(ErrorReason.GatewayHasNoMetersAttached));
					AppLog.logInfo("GetLoggerDeviceInfoAction", "No or empty DeviceList received");
					handled = true;
				} else {
					AppLog.logInfo("GetLoggerDeviceInfoAction", "Got DeviceList with " + deviceListResponse.devices.size() + " records");
					// The list is rebuilt and both indexes reset before the serial queries begin.
					devices = new ArrayList<>();
					deviceIndex = 0;
					selectedIndex = -1;
					for (devicelist.DeviceEntry deviceListDeviceEntry : deviceListResponse.devices) {
						devices.add(new DeviceEntry(deviceListDeviceEntry.address));
					}
					// One progress step per attached device, each counted when its serial reply is
					// handled.
					progress.addTotal(devices.size());
					state = Step.GatewayGetAttachedSerial;
					handled = true;
				}
			}
			break;
		case GatewayGetAttachedSerial:
			if (response instanceof RegisterListResponse) {
				RegisterListResponse registerListResponse = (RegisterListResponse)response;
				// Exactly one register is expected, and it must be the SerialNumber register in
				// ASCII; anything else reports WrongMeterNumber without advancing deviceIndex.
				if (registerListResponse.registers.size() == 1) {
					KmpRegister register = registerListResponse.registers.get(0);
					if (register.unit != Unit.ASCIIdata || register.registerId != RegisterId.SerialNumber){
						listener.onError(new LoggerManagerError(ErrorReason.WrongMeterNumber));
					} else {
						AppLog.logInfo("GetLoggerDeviceInfoAction", "Found serial: " + register.getText() + " for idx: " + deviceIndex);
						DeviceEntry deviceEntry = devices.get(deviceIndex);
						deviceEntry.serialNumber = register.getText();
						// After the last device, a single attached meter is selected and GetType
						// is repeated against its address; more than one is reported as
						// WrongMeterNumber and deviceIndex restarts at 0. Example: with two
						// devices, the second reply sets deviceIndex to 2, which equals the size,
						// so the error is sent.
						deviceIndex++;
						if (deviceIndex >= devices.size()) {
							AppLog.logInfo("GetLoggerDeviceInfoAction", "Completed retrieval of attached meter serial numbers");
							deviceIndex = 0;
							if (devices.size() > 1) {
								listener.onError(new LoggerManagerError(ErrorReason.WrongMeterNumber));
							} else {
								selectedIndex = 0;
								state = Step.GetType;
							}
						}
					}
				} else {
					listener.onError(new LoggerManagerError(ErrorReason.WrongMeterNumber));
				}
			}
			// Any reply in this step counts as handled, including other reply types and those that
			// raised an error, so progress advances for each.
			handled = true;
			break;

		case GetAvailableLoggerTypesAndReadableRegisters:
            if (response instanceof CompressedLogConfigurationResponse) {
				CompressedLogConfigurationResponse logResp = (CompressedLogConfigurationResponse) response;
                if (currentMeter instanceof LoggerReadSession) {
					// A logger type whose depth is 0, or whose registers all fail the session's
					// filter, gets no registers; the session still moves on to its next logger
					// type.
					if (logResp.depth > 0) {
						// Filter allowed logger registers out
						LoggerReadSession c = ((LoggerReadSession) currentMeter);
						List<RegisterId> registerIds = c.filterRegisters(logResp.registers);
						
						if (registerIds.size() > 0) {
							RegisterId[] readableRegisters = ((LoggerReadSession) currentMeter).getRegisterArray();
							LoggerType loggerType = ((LoggerReadSession) currentMeter).getLoggerModel();
							currentMeter.setRegisters(loggerType, registerIds.toArray(new RegisterId[registerIds.size()]), readableRegisters);
							// The reported depth is stored as the position of that logger's entry.
							currentMeter.findEntry(loggerType).position = logResp.depth;
						}
					}
					
					((LoggerReadSession) currentMeter).nextLogger();
					// When the last logger type is done, the action completes; otherwise
					// sendNextRequest queries the next logger type.
					if (((LoggerReadSession) currentMeter).finished) {
						state = Step.Complete;
						handled = true;
					} else
					state =  Step.GetAvailableLoggerTypesAndReadableRegisters;
                }
                handled = true;
            }
			break;
		case StartAuthenticatedSession:
			// Verify output and see if there was an error
			if (session.getStartSequence().handleResponse(response)) {
				// A handled reply with no further start command means the sequence has ended, and
				// only then is isAuthenticated checked.
				if (session.getStartSequence().nextRequest() == null) {
					if (session.isAuthenticated() == false) {
						AppLog.logVerbose("GetLoggerDeviceInfoAction", "Error authenticating session: " + session);
						listener.onError(new LoggerManagerError(ErrorReason.OpticalAuthenticatedSessionCouldNotBeEstablished));
						// This break leaves handled false, so progress does not advance;
						// sendNextRequest then finds no further start command and sets request to
						// null.
						break;
					}
					prepareRegisterRead();
				} else {
					// Counts the next start command, matching the one added when the step was
					// entered.
					progress.addTotal(1);
				}
				// Even if not started yet - we did handle the response at least
				handled = true;
			}
			break;
		}
		
		// Runs after every reply, handled or not, so the request matches the state just set; when
		// state did not change, the same telegram is built again.
		sendNextRequest();
		
		if (handled == true)
			progress.advance();
		
		return handled;
	}
	
	/**
	 * Null unless the optical path created a session in the serial step.
	 */
	public OpticalAuthenticatedSession getOpticalSession() {
		return session;
	}

	@Override
	public RegisterStore getResult() {
		// Null until a supported type reply arrives; callers can get it before the action is done.
		return currentMeter;
	}
}
