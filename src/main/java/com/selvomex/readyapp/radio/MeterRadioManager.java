/*
 * Switches a meter's radio on over a KmpConnection after checking that the connected meter has the
 * expected serial number. enableRadio resets the state and runs the whole flow on a new thread:
 * open a request, read the serial, compare it, then send the RF status register up to three times.
 * The connection is reset whatever the outcome. Progress, state and error live in volatile fields
 * so other threads can poll them, while the listener hears of progress, completion or the error as
 * it happens, on the worker thread.
 */
package com.selvomex.readyapp.radio;

import android.util.Log;

import app.telegram.model.KmpCommand;
import app.telegram.model.KmpLinkLayer;
import app.serial2.GetSerialNoRequest;
import app.serial2.SerialNumberResponse;
import app.meter.identity.RequestBuilder;
import app.util.AppLog;
import app.util.ByteUtils;
import com.selvomex.readyapp.connection.KmpConnection;
import meter.base.StringUtil;
import kmp.factory.PutRegisterRequest;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;
import meter.base.ByteConverter;
import meter.base.CrcKmpBytes;
import meter.base.IntEnum;
import meter.base.IntEnumMap;

/**
 * Instance of this class will take care of: Verifying the meter's serial number,
 * updating meter's RF status and releasing the connection on finish.
 */
public class MeterRadioManager implements RadioController {

	/**
	 * Error raised when radio could not be activated
	 */
    private volatile RadioError error;

	/**
	 * Current progress percent of task
	 */
    private volatile int progress;

	/**
	 * Current state of manager
	 */
    private volatile RadioProgressState state;

    /**
     * Shared by every step of the flow; it is reset in the finally block after each run.
     */
    private KmpConnection meterReader;
    private RadioListener listener;

    public MeterRadioManager(KmpConnection meterReader){
        this.meterReader = meterReader;
		reset();
    }

    /**
     * Returns null when the reply is anything other than a SerialNumberResponse; the caller treats
     * that as a communication error.
     */
    private String readSerialNumber() {
        SerialNumberResponse serialResponse = null;
        KmpCommand serialPayload = meterReader.sendCommand(meterReader.getDefaultTimeoutSec(), buildSerialNumberRequest()).command;
        if (serialPayload instanceof SerialNumberResponse) {
            serialResponse = (SerialNumberResponse) serialPayload;
        }

        String serial = null;
        if (serialResponse != null) {
            serial = String.valueOf(serialResponse.serialNumber);
            Log.d("MeterRadioManager", "Serial number response: " + serial);
        }

        return serial;
    }
	
	private KmpLinkLayer buildSerialNumberRequest() {
		GetSerialNoRequest serialRequest = new GetSerialNoRequest();
		RequestBuilder builder = new RequestBuilder(serialRequest);
		builder.withDefaultMode();
		return builder.build();
	}

    private void beginSession() {
        meterReader.openRequest(10);
    }

    private void finishSuccessfully() {
        updateState(100, RadioProgressState.FINISHED);
        // The listener is copied to a local first, so a clearListener call from another thread
        // cannot null it between the check and the call.
        RadioListener current = listener;
        if (current != null) {
            current.onComplete();
        }
    }

    private void releaseReader() {
        meterReader.reset();
    }

    /**
     * An interrupt only ends the wait early; the retry loop then goes on.
     */
    private void waitBeforeRetry() {
        try {
            Thread.sleep(1000);
        } catch (Exception e) { }
    }

	@Override
	public RadioProgressState getState() {
		return state;
	}

	@Override
	public int getProgress() {
		return progress;
	}

	@Override
	public boolean hasError() {
		// Both parts must hold: setError sets them together, and reset clears the error back to
		// NONE.
		return error != RadioError.NONE && state == RadioProgressState.ERROR;
	}

	@Override
	public boolean isStarted() {
		return getState() != RadioProgressState.NOT_STARTED;
	}

	@Override
	public void clearListener() {
		listener = null;
	}

	@Override
	public void reset() {
		progress = 0;
		state = RadioProgressState.NOT_STARTED;
		error = RadioError.NONE;
	}

    private void updateState(int progress, RadioProgressState state) {
        this.progress = progress;
        this.state = state;
    }

	/**
	 * Progress steps through 0, 20, 40 and 55 and ends at 100 on success; an error leaves it at
	 * the last step reached.
	 */
	private void enableWithSerial(RadioSwitch status, String meterSerialNumber) {
        try {
            updateProgressAndReportState(0, RadioProgressState.RUNNING);
            beginSession();
            updateProgressAndReportState(20, RadioProgressState.RUNNING);

            //Double check that the serial number matches
            String serialStr = readSerialNumber();
            // The match ignores case, so "ab12" would match "AB12"; a null or empty reply never
            // matches.
            if (!StringUtil.isNullOrEmpty(serialStr) && serialStr.equalsIgnoreCase(meterSerialNumber)) {
                updateProgressAndReportState(40, RadioProgressState.RUNNING);

                sendRadioStatusWithRetries(status, serialStr);
            } else {
                // An empty reply counts as a communication failure, while a different serial
                // counts as the wrong meter.
                if (StringUtil.isNullOrEmpty(serialStr)) { //Probably could not connect to meter
                    setError(RadioError.COMMUNICATION_ERROR);
                } else {
                    setError(RadioError.WRONG_SERIAL_NUMBER);
                }
                notifyError();
            }
        } catch (Exception ex) {
            String errorMessage = "Error setting RfStatus to: ";
            switch (status) {
                case ON:
                    errorMessage += "On";
                    break;
                case OFF:
                    errorMessage += "Off";
                    break;
                default:
                    errorMessage += "Unknown";
                    break;
            }

            // Any exception in the flow ends up here and is reported as a communication error.
            AppLog.logError("MeterRadioManager", errorMessage, ex);
            setError(RadioError.COMMUNICATION_ERROR);
            notifyError();
        } finally {
            // The connection is reset on success, mismatch and exception alike.
            releaseReader();
        }
    }

    private void sendRadioStatusWithRetries(RadioSwitch status, String serialStr) {
        boolean statusSent = false;
        updateProgressAndReportState(55, RadioProgressState.RUNNING);
        // At most three attempts are made. The one-second wait also follows the last failed try,
        // so three failures take about three seconds of sleep before the error is reported.
        for (int i = 0; i < 3; i++) {
            statusSent = sendRadioStatus(status, serialStr);
            if (statusSent) {
                //Stop the loop, the request has been sent successfully
                break;
            }

            //Wait a second before retrying
            waitBeforeRetry();
        }
        if (statusSent) {
            finishSuccessfully();
        } else {
            setError(RadioError.COMMUNICATION_ERROR);
            notifyError();
        }
    }

	/**
	 * Sets listener to be notified when manager is done its task
	 */
	@Override
	public void setListener(RadioListener listener) {
		this.listener = listener;
	}

	public void setError(RadioError error) {
		this.error = error;
		state = RadioProgressState.ERROR;
	}

	/**
	 * Will notify listener of an error
	 */
	private void notifyError() {
		RadioListener current = listener;
		if (current != null) {
			current.onError(error);
		}
	}

	/**
	 * Get error of the current instance of {@code RadioManager}.
	 * @return error The current error.
	 */
	@Override
	public RadioError getError() {
		return error;
	}

    private void updateProgressAndReportState(int progress, RadioProgressState state) {
        updateState(progress, state);
        RadioListener current = listener;
        if (current != null) {
            current.onProgress(getProgress(), getState());
        }
    }

	private boolean sendRadioStatus(RadioSwitch status, String meterSerial) {
        String activationString = "Sending set radio status: ";
        switch (status) {
            case ON:
                activationString += "On";
                break;
            case OFF:
                activationString += "Off";
                break;
            default:
                activationString += "Unknown";
                break;
        }
		Log.d("MeterRadioManager", activationString);

        // Success means the reply is an acknowledgement; any other reply counts as a failed
        // attempt.
        return meterReader.sendCommand(meterReader.getDefaultTimeoutSec(), buildRadioStatusRequest(status, meterSerial)).isAck();
	}

    /**
     * Start radio activation flow, using the specified serial number to verify the meter is correct.
     * @param serialNumber serial number to verify the meter is correct.
     */
    @Override
    public void enableRadio(final String serialNumber) {
        final RadioSwitch status = RadioSwitch.ON;
        Log.d("MeterRadioManager", "Enabling radio");

        // Resetting before the thread starts means a poll right after this call sees NOT_STARTED
        // with no error, not the previous run's outcome.
        reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                enableWithSerial(status, serialNumber);
            }
        }).start();
    }
	
	private KmpLinkLayer buildRadioStatusRequest(RadioSwitch status, String meterSerial) {
		// The serial is parsed as a decimal int and written big-endian; its swapped CRC, read as a
		// short, travels with the request as its checksum.
		byte[] serialNumberArray = ByteConverter.intToBytesBe(Integer.valueOf(meterSerial));

		short checksum = ByteUtils.bytesToShort(CrcKmpBytes.crcKmpSwapped(serialNumberArray), false);

		// The register carries the RFStatus value, so ON sends code 0 and OFF sends code 1.
		PutRegisterRequest request = new PutRegisterRequest(new NumericRegister(RegisterId.RFStatus, Unit.number, (byte) 1, 0, status.code), checksum);
		RequestBuilder build = new RequestBuilder(request);
		build.withDefaultMode();

		return build.build();
	}

	/**
	 * Maps each switch position to the integer written to the RF status register; convert(int)
	 * looks a code up in the shared map.
	 */
	private enum RadioSwitch implements IntEnum<RadioSwitch> {
		ON(0),
		OFF(1);

		private static IntEnumMap<RadioSwitch> converter = new IntEnumMap<>(RadioSwitch.class);
		private final int code;

		RadioSwitch(int code) {
			this.code = code;
		}

		@Override
		public int convert() {
			return code;
		}

		@Override
		public RadioSwitch convert(int value) {
			return converter.get(value);
		}
	}
}
