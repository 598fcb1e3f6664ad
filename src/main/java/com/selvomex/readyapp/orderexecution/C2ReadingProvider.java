/*
 * Turns sent reader frames into meter readings for an order. onFrameSent takes each
 * FrameInfoResponse, identifyDevice parses it into a DiscoveredDevice and decides whether it is
 * relevant, and findMeter matches it to an order meter: directly, by encoded output, or through a
 * gateway relation cached in MeterRepository. A worker thread then opens a KMP connection, reads
 * registers with MtuReader or StandardReader, and reports each step to the registered
 * MeterReadCallback listeners. The reading flag, deviceName and readerThread are shared between
 * the event thread and the worker. addListener starts mbus data and registers for reader events,
 * and reset undoes that and interrupts a running worker.
 */
package com.selvomex.readyapp.orderexecution;

import com.selvomex.androidutils.reader.ReaderDevice;
import com.selvomex.androidutils.reader.ReaderManager;
import com.selvomex.readyapp.connection.KmpCommunicationDevice;
import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.db.model.MTUInfoCode;
import com.selvomex.readyapp.error.InvalidArgumentException;
import com.selvomex.readyapp.error.MessageException;
import com.selvomex.readyapp.error.WrappedException;
import com.selvomex.readyapp.meter.DeviceRepository;
import com.selvomex.readyapp.meter.DiscoveredDevice;
import com.selvomex.readyapp.mtureader.MtuReader;
import com.selvomex.readyapp.mtureader.StandardReader;
import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.cache.MeterRepository;

import app.util.AppLog;
import mbus.usb.PacketAssembler;
import app.meter.reader.model.DeviceAddress;
import app.meter.reader.model.MeterReading;
import app.meter.reader.model.NamedReading;
import app.devices.MeterModel;
import app.errors.DataException;
import app.errors.DeviceException;
import app.errors.DeviceTimeoutException;
import app.meter.identity.MeterIdentity;
import app.module.ModuleTypeResponse;
import app.telegram.model.KmpPacket;
import app.telegram.decode.DeviceResponseDecoder;
import app.telegram.decode.DeviceType;
import app.telegram.decode.TypeATelegram;
import app.telegram.decode.WMBusFrame;
import reader.protocol.command.FrameInfoResponse;
import telegram.TelegramSnapshot;
import meter.base.ByteStringDecoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class C2ReadingProvider implements OrderReader {

	private static final String TAG = "C2ReadingProvider";

	private final KmpConnection kmpCommunicationManager;
	private final ReaderManager readerManager;
	private final DeviceRepository deviceIdentificationManager;
	private final OrderExecutionSession orderExecutionRequest;
	private final MeterRepository cacheProvider;

	/**
	 * Filled only through addListener, which skips null and duplicates, and walked by every notify
	 * method, mostly from the worker thread.
	 */
	private final List<MeterReadCallback> listeners = new ArrayList<MeterReadCallback>();

	/**
	 * Meter id of the reading in progress, set on the worker before any notification and cleared
	 * in its finally block; getStatusText returns it.
	 */
	private String deviceName = null;

	/**
	 * Last worker started; reset interrupts it while it is still alive.
	 */
	private Thread readerThread = null;
	/**
	 * Lets only one reading run at a time: set under the object lock in onFrameSent, cleared when
	 * identification fails or when the worker finishes.
	 */
	private boolean reading;
    /**
     * Handed to PacketAssembler.parsePacket on every identification attempt, so whatever it holds
     * carries over from one frame to the next.
     */
    private final Queue<FrameInfoResponse> pendingQueue = new LinkedList<>();

    /**
     * Every dependency is required; a null argument throws IllegalArgumentException naming the
     * missing parameter.
     */
    C2ReadingProvider(KmpConnection kmpCommunicationManager, ReaderManager readerManager, DeviceRepository deviceIdentificationManager, OrderExecutionSession orderExecutionRequest, MeterRepository cacheProvider) {
		if (kmpCommunicationManager == null) {
			throw new IllegalArgumentException("Missing kmpCommunicationManager");
		}
		if (readerManager == null) {
			throw new IllegalArgumentException("Missing readerManager");
		}
		if (deviceIdentificationManager == null) {
			throw new IllegalArgumentException("Missing deviceIdentificationManager");
		}
		if (orderExecutionRequest == null) {
			throw new IllegalArgumentException("Missing orderExecutionRequest");
		}
		if (cacheProvider == null) {
			throw new IllegalArgumentException("Missing cacheProvider");
		}
		this.kmpCommunicationManager = kmpCommunicationManager;
		this.readerManager = readerManager;
		this.deviceIdentificationManager = deviceIdentificationManager;
		this.orderExecutionRequest = orderExecutionRequest;
		this.cacheProvider = cacheProvider;

	}

	/**
	 * Of the reader callbacks only onFrameSent does any work; this one and the other device
	 * callbacks are empty.
	 */
	@Override
	public void onDeviceUpdated(ReaderDevice reader) {
	}

	@Override
	public void onDeviceConnectionChanged(ReaderDevice reader, boolean connected) {
	}

	@Override
	public void onFrameReceived(ReaderDevice reader, byte[] data, KmpPacket packet) {
	}

	/**
	 * Only FrameInfoResponse telegrams can start a reading. The flag check and set happen together
	 * under the lock, so a second such frame arriving while a reading runs is dropped rather than
	 * queued.
	 */
	@Override
	public void onFrameSent(ReaderDevice reader, byte[] data, TelegramSnapshot telegram) {
        // Listeners get onTelegramReceived for every sent frame of any type, before any filtering.
        notifyTelegramReceived();

		if (telegram instanceof FrameInfoResponse) {
			synchronized (this) {
				if (reading) {
					return;
				}
				reading = true;
			}

			// Identification runs on the calling thread before any worker exists; a null result or
			// a device without a frame clears the flag so the next frame can try.
			final DiscoveredDevice discoveredDevice = identifyDevice(telegram);

			if (discoveredDevice == null || discoveredDevice.frame == null) {
				reading = false;
				return;
			}

			AppLog.logInfo(TAG, "Start reading: " + discoveredDevice.toString());

			try {
				// Worker steps in order: find the order meter, notify found and started, open the
				// connection, resolve the meter identity, read registers. Whatever happens, the
				// finally block reports the end and re-enables reading.
				readerThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// A null result only logs; the finally block still reports reading
							// ended, with deviceName still null.
							final OrderMeter orderExecutionRequestMeter = findMeter(discoveredDevice, orderExecutionRequest, cacheProvider);
							if (orderExecutionRequestMeter != null) {
								// Set before the notifications so that getStatusText and the later
								// failed and ended callbacks carry this meter id.
								deviceName = orderExecutionRequestMeter.getId();
								notifyConnecting();
								notifyReadingStarted(orderExecutionRequestMeter.getId());

								final ModuleTypeResponse sessionId = openConnection(orderExecutionRequestMeter, telegram);

								// A null identity means the session response gives an unsupported
								// type combination; the plain Exception thrown here reaches the
								// general catch, which notifies failure without marking the meter.
								final MeterIdentity determinedMeterIdentity = MeterIdentity.create(sessionId);
								if (determinedMeterIdentity == null) {
									throw new Exception("MainType/SubType combination is not supported");
								}

								requestRegisters(orderExecutionRequestMeter, sessionId, determinedMeterIdentity);

							} else {
								AppLog.logInfo(TAG, "Device not found! Skipping: " + discoveredDevice.toString());
							}
						} catch (InvalidArgumentException | MessageException e) {
							AppLog.logErrorWithThrowable(TAG, "Reading failed: " + e, e);
							// Set the fail counter of the meter to max
							try {
								final OrderMeter orderExecutionRequestMeter = findMeter(discoveredDevice, orderExecutionRequest, cacheProvider);
								if (orderExecutionRequestMeter != null) {
									orderExecutionRequestMeter.markFailed(e);
								} else {
									AppLog.logTrace(TAG, "Could not find meter to set failed to max on");
								}
							} catch (Exception ex) {
								AppLog.logErrorWithThrowable(TAG, "Failed to set fail counter to max", ex);
							}
							notifyReadingFailed(deviceName);
						} catch (Exception e) {
							notifyReadingFailed(deviceName);
							AppLog.logErrorWithThrowable(TAG, "Reading failed: " + e, e);
						} finally {
							notifyReadingEnded(deviceName);
							kmpCommunicationManager.reset();
							reading = false;
							deviceName = null;
							AppLog.logInfo(TAG, "Enabling C2 reading again");
						}
					}

                    // The device is the meter itself when its serial equals the meter id, and the
                    // address is then the meter's encryption key. Otherwise it is a gateway, and the
                    // address comes from getEncryptionKey. A missing address throws
                    // IllegalStateException.
                    private ModuleTypeResponse openConnection(OrderMeter orderExecutionRequestMeter, TelegramSnapshot telegram) throws WrappedException {
                        if (orderExecutionRequestMeter == null) {
							throw new IllegalArgumentException("Missing orderExecutionRequestMeter");
						}
						final String address;

						AppLog.logInfo(TAG, "Initiating connection to: " + discoveredDevice.serialNumber);

						if (orderExecutionRequestMeter.getId().equals(discoveredDevice.serialNumber)) {
							AppLog.logInfo(TAG, "Initiating connection to: " + discoveredDevice.serialNumber + " directly");
							address = orderExecutionRequestMeter.getEncryptionKey();
							if (address == null) {
								throw new IllegalStateException("Missing encryptionKey for Meter: " + discoveredDevice.serialNumber);
							}
						} else {
							address = cacheProvider.getEncryptionKey(discoveredDevice.serialNumber);
							if (address == null) {
								throw new IllegalStateException("Missing encryptionKey for Gateway: " + discoveredDevice.serialNumber);
							}
							AppLog.logInfo(TAG, "Initiating connection to gateway: " + discoveredDevice.serialNumber + " with encodedOutputId: " + discoveredDevice.encodedOutput + " for meter: " + orderExecutionRequestMeter.getId());
						}

						// The connection target combines the discovered frame, wrapped in a
						// MeterReading, with the address chosen above.
						final KmpCommunicationDevice device = KmpCommunicationDevice.createForDevice(new MeterReading(discoveredDevice.frame), address);

						// With a telegram the request is sent with it; without one a session is
						// opened for the device instead.
						if (telegram != null) {
							return kmpCommunicationManager.sendRequest(telegram, device);
						} else {
							return kmpCommunicationManager.openSessionFor(45, device);
						}
					}
					
					// Picks the MTU path or the standard path from the resolved identity, then
					// hands the result to listeners unless the order already counts this serial as
					// read.
					void requestRegisters(final OrderMeter orderExecutionRequestMeter, final ModuleTypeResponse sessionId, final MeterIdentity determinedMeterIdentity) throws Exception {
						if (determinedMeterIdentity == null) {
							throw new IllegalArgumentException("Missing kmpDevice");
						}

						AppLog.logInfo(TAG, "Requesting registers from: " + discoveredDevice.serialNumber);
						AppLog.logInfo(TAG, "Connected device is DeviceType: " + determinedMeterIdentity.meterType + " MeterType: " + determinedMeterIdentity.model);
						final PendingMeterReading pendingMeterReading;
						// An MTU on the meter side of a radio converter needs its SyncId verified
						// before reading. The SyncId is 0 when encodedOutput equals the meter id,
						// and getMtuSyncId otherwise.
						if (determinedMeterIdentity.meterType == DeviceType.RadioConverterMeterSide && determinedMeterIdentity.model == MeterModel.MTU) {
							// By default it's 0
							int syncId = 0;
							if (!orderExecutionRequestMeter.getId().equals(discoveredDevice.encodedOutput)) {
								syncId = cacheProvider.getMtuSyncId(discoveredDevice.serialNumber, discoveredDevice.encodedOutput);
								AppLog.logInfo(TAG, "EncodedOutputId does not match meter, we need to validate that SyncId is: " + syncId);
							} else {
								AppLog.logInfo(TAG, "EncodedOutputId matches meter, we need to validate that SyncId is 0");
							}
							MtuReader.verifySyncId(kmpCommunicationManager, syncId);
							// The register data and MTU info code are taken and reported before
							// the stored error is rethrown, so listeners get the info code even
							// when the read fails; the rethrown error then reaches the catch
							// blocks in run.
							final MtuReader.ReadResult readResult = MtuReader.read(deviceIdentificationManager, kmpCommunicationManager, orderExecutionRequestMeter, determinedMeterIdentity, sessionId);
							pendingMeterReading = readResult.registerData;
							notifyMtuInfo(readResult.mtuInfo);
							if (readResult.error != null) {
								throw readResult.error;
							}
						} else {
							// The standard path also uses the frame's manufacturer code, then
							// refreshes the presentation registers for the discovered serial.
							pendingMeterReading = StandardReader.read(deviceIdentificationManager, kmpCommunicationManager, orderExecutionRequestMeter, determinedMeterIdentity, discoveredDevice.frame.getManufacturerCode(), sessionId);
							StandardReader.updatePresentationRegisters(deviceIdentificationManager, discoveredDevice.serialNumber);
						}

						// Skips the result when another reading provider has already recorded this
						// serial, so the order does not receive two results for one meter.
						if (!orderExecutionRequest.isMeterRead(discoveredDevice.serialNumber)) {
							notifyReadingResult(pendingMeterReading);
						} else {
							AppLog.logDebug(TAG, "Meter (" + discoveredDevice.serialNumber + ")already read by other reading provider");
						}
					}


				});

				readerThread.start();
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

    private void notifyTelegramReceived() {
        for (MeterReadCallback callback : listeners) {
            callback.onTelegramReceived();
        }
    }

	@Override
	public void onDeviceLost(ReaderDevice reader) {

	}

	@Override
	public void onDeviceFailed(ReaderDevice reader) {

	}

	@Override
	public void onDeviceRetrying(ReaderDevice reader) {

	}

	/**
	 * Lookup order: the discovered serial as an order meter; then, only for
	 * RadioConverterMeterSide frames, the encodedOutput as a meter id; then the serial that the
	 * cache stores for the pair of gateway serial and encodedOutput. For example, gateway G with
	 * encodedOutput E, where E is not in the order but the cache maps (G, E) to M and M is in the
	 * order, returns M. It returns null when no step matches, including every frame of another
	 * device type.
	 */
	static OrderMeter findMeter(DiscoveredDevice discoveredDevice, OrderExecutionSession orderExecutionRequest, MeterRepository cacheProvider) {
		if (discoveredDevice == null) {
			throw new IllegalArgumentException("Missing device");
		}

		if (orderExecutionRequest == null) {
			throw new IllegalArgumentException("Missing orderExecutionRequest");
		}

		if (cacheProvider == null) {
			throw new IllegalArgumentException("Missing cacheProvider");
		}

		OrderMeter meter = orderExecutionRequest.getReadableMeter(discoveredDevice.serialNumber);
		if (meter != null) {
			AppLog.logInfo(TAG, "Device is a meter");
		} else if (discoveredDevice.frame.getDeviceType() == DeviceType.RadioConverterMeterSide) {
			AppLog.logInfo(TAG, "Device is a gateway");

			// A gateway without encodedOutput cannot be tied to a meter, so the result stays null.
			if (TextUtils2.isNullOrBlank(discoveredDevice.encodedOutput)) {
				AppLog.logInfo(TAG, "No encodedOutputId!");
			} else {
				// Look for encoded output id first
				meter = orderExecutionRequest.getReadableMeter(discoveredDevice.encodedOutput);
				if (meter != null) {
					AppLog.logInfo(TAG, "Device identified by encodedOutput");
				} else {
					final String serialNumber = cacheProvider.getMeterSerialNumber(discoveredDevice.serialNumber, discoveredDevice.encodedOutput);

					if (serialNumber != null) {
						meter = orderExecutionRequest.getReadableMeter(serialNumber);
						if (meter != null) {
							AppLog.logInfo(TAG, "Device identified by gateway relation");
						} else {
							AppLog.logInfo(TAG, "No meter in order with serial number: " + serialNumber);
						}
					} else {
						AppLog.logInfo(TAG, "No known gateway relation");
					}


				}
			}


		}
		return meter;
	}

	/**
	 * Decides whether a FrameInfoResponse is worth reading and returns the device, or null when
	 * the signal check, parsing, frame type or relevance tests fail.
	 */
	private DiscoveredDevice identifyDevice(TelegramSnapshot telegram) {

		// The value in the checksum field is treated as rssi and must be at least -10: -10 or -5
		// continue, while -11 logs the value and returns null.
		byte rssi = ((FrameInfoResponse) telegram).checksum;
		if (rssi < -10) {

			// Three id lists feed the relevance tests below: meter ids still pending, gateway
			// serials from the cache minus ids already read, and cached serials filtered by the
			// pending ids, also minus ids already read.
			final List<String> pendingIds = orderExecutionRequest.getPendingMeterIds();
			List<String> gatewaysToRequest = cacheProvider.getGatewaySerialNumbers();
			List<String> gatewaysThatWeKnowRelationTo = cacheProvider.filterSerialNumbers(pendingIds);
			// Ids that have been read in this order
			final List<String> readIds = orderExecutionRequest.getReadMeterIds();

			gatewaysToRequest.removeAll(readIds);

			AppLog.logInfo(TAG, "Gateways: " + joinIds(gatewaysToRequest));


			gatewaysThatWeKnowRelationTo.removeAll(readIds);
			AppLog.logInfo(TAG, "Gateways that are we know relation of: " + joinIds(gatewaysThatWeKnowRelationTo));
			try {
                // A null frame skips every test and ends at the final null return.
                final WMBusFrame frame = PacketAssembler.parsePacket(telegram, pendingQueue);
                if (frame != null) {
                    // Only Type A telegrams that are no-reply frames go on; every other frame is
                    // dropped.
                    if (!(frame instanceof TypeATelegram)) {
                        return null;
                    }
                    // Only frames that expect no reply are handled
                    if (!((TypeATelegram) frame).isNoReplyFrame()) {
                        return null;
                    }

                    final DiscoveredDevice discoveredDevice = new DiscoveredDevice(frame, rssi);


                    try {
                        // Encoded output is decoded only from RadioConverterMeterSide frames that
                        // need no key. Decode errors are logged, and the device goes on without
                        // encodedOutput.
                        if (frame.getDeviceType() == DeviceType.RadioConverterMeterSide && !frame.hasKey()) {
                            final DeviceAddress deviceAddress = DeviceResponseDecoder.decodeFrame(frame);
                            if (deviceAddress instanceof NamedReading) {
                                final String input = ((NamedReading) deviceAddress).text;
                                if (input != null) {
                                    AppLog.logInfo(TAG, "Got encoded output: " + input);
                                    discoveredDevice.encodedOutput = input;
                                }
                            }
                        }
                    } catch (DeviceTimeoutException e) {
                        AppLog.logWarn(TAG, "Invalid MBus CRC: " + e.getMessage());
                    } catch (DeviceException e) {
                        AppLog.logTrace(TAG, "Error parsing MBus frame: " + e + " : " + ByteStringDecoder.encode(frame.getRawBytes()));
                    } catch (DataException e) {
                        AppLog.logWarn(TAG, "MBus frame not supported: " + e.getMessage());
                    } catch (Exception e) {
                        AppLog.logError(TAG, "Failed to decode mbusframe", e);
                    }

                    // Acceptance rules in order: a pending serial is always taken; otherwise a
                    // device with encodedOutput is taken only when its serial is in the gateway
                    // list; a device without one is taken only when a relation is known, and then
                    // encodedOutput is filled from resolveSerialNumber. Example: serial S not
                    // pending, encodedOutput E, S in the gateway list, so the device is returned
                    // with E.
                    if (pendingIds.contains(discoveredDevice.serialNumber))
						return discoveredDevice;

                    if (discoveredDevice.encodedOutput != null) {
						if (gatewaysToRequest.contains(discoveredDevice.serialNumber)) {
							AppLog.logInfo(TAG, String.format("We can see a relation on MTU: %s with %s",
									discoveredDevice.serialNumber, discoveredDevice.encodedOutput));
							return discoveredDevice;
						}
					} else if (gatewaysThatWeKnowRelationTo.contains(discoveredDevice.serialNumber)) {
						AppLog.logInfo(TAG, String.format("We know a relation on MTU: %s", discoveredDevice.serialNumber));
						final String serialNumber = cacheProvider.resolveSerialNumber(discoveredDevice.serialNumber);
						discoveredDevice.encodedOutput = serialNumber;
						return discoveredDevice;
					}
				}
			} catch (DeviceTimeoutException e) {
				AppLog.logWarn(TAG, "Invalid MBus CRC: " + e.getMessage());
			} catch (Exception e) {
				AppLog.logError(TAG, "Failed to parse response", e);
			}
		} else {
			AppLog.logDebug(TAG, "Rssi to bad: " + rssi);
		}

		return null;
	}

	/**
	 * Log helper that puts ", " after each id, so [A, B] becomes "A, B, " and an empty list
	 * becomes "".
	 */
	private String joinIds(List<String> ids) {
		StringBuilder builder = new StringBuilder();
		for (String id : ids) {
			builder.append(id);
			builder.append(", ");
		}
		return builder.toString();
	}

    /**
     * Adds a non-null listener once. Every call, even with null, starts mbus data and registers
     * this provider for reader events, which reset later undoes.
     */
    public void addListener(MeterReadCallback listener) {
		if (listener != null) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
		readerManager.startMbusData();
		readerManager.addConnectionListener(this);
	}

	/**
	 * Despite the name, this removes the given callback from the listeners; null is ignored.
	 */
	@Override
	public void setCallback(MeterReadCallback callback) {
		if (callback != null) {
			listeners.remove(callback);
		}
	}

	/**
	 * Reading start reaches listeners as onMeterReadingStarted with the meter id.
	 */
	private void notifyReadingStarted(String deviceName) {
		Iterator<MeterReadCallback> li = listeners.iterator();
		while (li.hasNext()) {
			li.next().onMeterReadingStarted(deviceName);
		}
	}

	/**
	 * Failure reaches listeners as onMeterReadingFailed.
	 */
	private void notifyReadingFailed(String deviceName) {
		Iterator<MeterReadCallback> li = listeners.iterator();
		while (li.hasNext()) {
			li.next().onMeterReadingFailed(deviceName);
		}
	}

	/**
	 * End of reading reaches listeners as onMeterReadingEnded.
	 */
	private void notifyReadingEnded(String deviceName) {
		Iterator<MeterReadCallback> li = listeners.iterator();
		while (li.hasNext()) {
			li.next().onMeterReadingEnded(deviceName);
		}
	}

	/**
	 * A null info code is only logged; listeners receive onInfoCode only for real values.
	 */
	private void notifyMtuInfo(MTUInfoCode info) {
		if (info == null) {
			AppLog.logInfo(TAG,"C2 MTUInfoCode null");
			return;
		}
		AppLog.logInfo(TAG,"C2 MTUInfoCode - " + info.serialNumber);
		Iterator<MeterReadCallback> li = listeners.iterator();
		while (li.hasNext()) {
			li.next().onInfoCode(info);
		}
	}

	/**
	 * A null reading is only logged; otherwise every listener gets onReadingReady.
	 */
	private void notifyReadingResult(PendingMeterReading result) {

		if (result == null) {
			AppLog.logInfo(TAG,"C2 reading null");
			return;
		}
		AppLog.logInfo(TAG,"C2 reading - " + result.getMeterId());
		Iterator<MeterReadCallback> li = listeners.iterator();
		while (li.hasNext()) {
			li.next().onReadingReady(result);
		}
	}

	/**
	 * Sent as onOrderMeterFound right after the meter id is set and before the reading-started
	 * event.
	 */
	private void notifyConnecting() {
		Iterator<MeterReadCallback> li = listeners.iterator();
		while (li.hasNext()) {
			li.next().onOrderMeterFound();
		}
	}

	/**
	 * Holds the meter id while a reading runs and null outside one.
	 */
	@Override
	public String getStatusText() {
		return deviceName;
	}

	/**
	 * Stops the event stream that addListener started and interrupts a live worker; the listeners
	 * stay registered.
	 */
	@Override
	public void reset() {
		readerManager.removeConnectionListener(this);
		readerManager.stopMbusData();
		if (readerThread != null && readerThread.isAlive()) {
			readerThread.interrupt();
		}
	}
}
