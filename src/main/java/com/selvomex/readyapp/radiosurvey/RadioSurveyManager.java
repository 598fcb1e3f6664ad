/*
 * Runs one endpoint quality indicator survey at a time. start() resets the previous run and builds
 * the timeout timer, the request and a worker thread around a RadioSurveyTask, but the thread and
 * timer only begin when addListener is next called while the state is NEW. The task reports back
 * from the worker thread, the timer updates progress on each tick, and every listener notification
 * is posted to the main looper. State, quality, progress, response and errorReason are shared
 * between the worker, the timer and the main thread.
 */
package com.selvomex.readyapp.radiosurvey;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.selvomex.readyapp.api.DeviceCheckApiClient;
import com.selvomex.readyapp.api.EqiApi;
import com.selvomex.readyapp.model.DeviceCheckError;
import com.selvomex.readyapp.installationcheck.radiosurvey.dto.EndpointQualityIndicatorRequest;
import com.selvomex.readyapp.installationcheck.radiosurvey.dto.EndpointQualityIndicatorResponse;
import com.selvomex.readyapp.installationcheck.radiosurvey.dto.GPS;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import app.util.AppLog;

public class RadioSurveyManager implements RadioSurveyTask.TaskListener
{
	private com.selvomex.readyapp.db.PersistenceManager settings;
	/**
	 * Becomes ACTIVE in addListener, then COMPLETED, ERROR or TIMEOUT from the callbacks, or
	 * INTERRUPTED via cancel; reset returns it to NEW.
	 */
	private RadioSurveyState state = RadioSurveyState.NEW;
	private final List<RadioSurveyListener> listeners = new ArrayList<>();
	private Thread worker;
	private EndpointQualityIndicatorResponse response = null;
	/**
	 * -1 means no quality value has arrived yet; the timeout uses this to choose its error reason.
	 */
	private int quality = -1;
	private int progress = 0;
	private double timeoutMillis;
	private CountDownTimer timeoutTimer;
	private DeviceCheckError errorReason;
	private String endpointSerial;

	public RadioSurveyManager(com.selvomex.readyapp.db.PersistenceManager settings)
	{
		this.settings = settings;
	}

	private void notifyProgress()
	{
		// Posting to the main looper runs listener callbacks on the main thread even when
		// triggered from the worker; quality and progress are read when the runnable runs, not
		// when it is posted.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (listeners) {
					for (RadioSurveyListener listener : listeners) {
						listener.onProgress(quality, progress);
					}
				}
			}
		});
	}

	private void notifyError()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (listeners) {
					for (RadioSurveyListener listener : listeners) {
						listener.onError(endpointSerial, errorReason);
					}
				}
			}
		});
	}

	private void reset()
	{
		this.response = null;
		this.quality = -1;
		this.state = RadioSurveyState.NEW;

		// Interrupting the old worker ends its polling loop, which treats InterruptedException as
		// a quiet stop.
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	public void addListener(RadioSurveyListener listener)
	{
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}

		// Without a worker, because start was not called or client creation failed, the listener
		// is only registered.
		if (worker == null) {
			return;
		}

		// A late listener is brought up to date: ACTIVE replays current progress, and COMPLETED
		// and ERROR replay the outcome, while TIMEOUT and INTERRUPTED send nothing.
		switch (state) {
		case NEW:
			AppLog.logDebug("RadioSurveyManager", "Starting worker thread");
			// Switching to ACTIVE first means only one addListener call after start launches the
			// thread and timer, so Thread.start is not repeated.
			state = RadioSurveyState.ACTIVE;

			worker.start();
			timeoutTimer.start();
			break;

		case ACTIVE:
			AppLog.logDebug("RadioSurveyManager", "Worker thread already running");
			listener.onProgress(quality, progress);
			break;

		case COMPLETED:
			AppLog.logDebug("RadioSurveyManager", "Worker thread completed, notifying new listener");
			listener.onComplete(response);
			break;

		case ERROR:
			AppLog.logDebug("RadioSurveyManager", "Worker thread failed, notifying new listener");
			listener.onError(endpointSerial, errorReason);
			break;
		}
	}

	public void start(final EndpointDevice endpoint, final RadioProtocol radioProtocol, final InstallationLocation installationLocation,
					  final long evaluationIntervalStart, final GPS gps, final Long installModeActivation, final boolean isStrapping)
	{
		reset();
		this.endpointSerial = endpoint.serialNumber;

		if (isStrapping) {
			// The duration is 195000 ms for strapping and 360000 ms otherwise, and the same value
			// scales the progress percentage.
			timeoutMillis = 195000;
		} else {
			timeoutMillis = 360000;
		}

		AppLog.logDebug("RadioSurveyManager", "Starting timeout handler with time: " + timeoutMillis);
		timeoutTimer = new CountDownTimer((long) timeoutMillis, 250)
		{
			@Override
			public void onFinish()
			{
				AppLog.logDebug("RadioSurveyManager", "Timeout on radio survey communication");

				if (worker != null) {
					worker.interrupt();
				}

				state = RadioSurveyState.TIMEOUT;

				// If quality is still -1, the server never returned a quality value; otherwise
				// some data arrived but no positive result.
				errorReason = (quality == -1) ? DeviceCheckError.NO_DATA_RECEIVED : DeviceCheckError.NOT_ENOUGH_DATA;

				notifyError();
			}

			@Override
			public void onTick(long millisUntilFinished)
			{
				// The elapsed fraction is turned into a percentage: a 360000 ms timeout with
				// 270000 ms left gives 25. It is clamped to at least 1.
				progress = (int) (((timeoutMillis - millisUntilFinished) / timeoutMillis) * 100);
				if (progress < 1) {
					progress = 1;
				}
				notifyProgress();
			}
		};

		EndpointQualityIndicatorRequest request = new EndpointQualityIndicatorRequest();
		// Integer.parseInt throws NumberFormatException out of start when the serial is not a
		// decimal number.
		request.endpointSerialNumber = Integer.parseInt(endpoint.serialNumber);
		request.endpointManufacturerId = endpoint.manufacturerId;

		request.systemIdentifier = radioProtocol.convert();
		// ordinal equals each InstallationLocation value as declared, 0 to 5.
		request.endpointInstallationType = installationLocation.ordinal();

		request.setEvaluationIntervalStartFromMilliseconds(evaluationIntervalStart);
		request.gps = gps;
		request.setInstallModeActivationTimestampFromMilliseconds(installModeActivation);
		// The server address and pinned key hashes come from secure settings, with built-in
		// defaults; the hash setting holds entries separated by semicolons.
		final String deviceCheckUrl = settings.getSecureString("radio_survey_url", "https://radio-survey.example/");
		final String[] publicKeyHashes = settings.getSecureString("radio_survey_public_key_hashes",
				"sha256/lkUEctoJUpULYvC4Rwm/VbM7mGEpvXW0WkJzv+IvMa4=") .split(";");

		try {
			EqiApi api = DeviceCheckApiClient.createClientWithHosts(deviceCheckUrl, publicKeyHashes).create(EqiApi.class);
			// The task polls every 5000 ms.
			RadioSurveyTask task = new RadioSurveyTask(api, request, this, 5000);
			worker = new Thread(task);
		} catch (MalformedURLException e) {
			AppLog.logError("RadioSurveyManager", "Failed to create RadioSurveyCommunicator", e);
		}
	}

	public void removeListener(RadioSurveyListener listener)
	{
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void cancel()
	{
		AppLog.logDebug("RadioSurveyManager", "Task was cancelled!");
		if (worker != null) {
			worker.interrupt();
		}

		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}

		// No listener is notified here, and one added later gets nothing, because INTERRUPTED has
		// no replay case.
		state = RadioSurveyState.INTERRUPTED;
	}

	@Override
	public void onQualityChanged(int quality)
	{
		this.quality = quality;
		notifyProgress();
	}

	@Override
	public void onResponse(EndpointQualityIndicatorResponse response)
    {
		this.response = response;
		state = RadioSurveyState.COMPLETED;
		// Cancelling the timer keeps onFinish from overwriting COMPLETED with TIMEOUT.
		timeoutTimer.cancel();

		progress = 100;
		notifyProgress();

		AppLog.logInfo("RadioSurveyManager", "onComplete sending to: " + listeners.size() + " listeners");
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (listeners) {
					for (RadioSurveyListener listener : listeners) {
						listener.onComplete(RadioSurveyManager.this.response);
					}
				}
			}
		});
	}

	@Override
	public void onError(final DeviceCheckError reason)
	{
		AppLog.logInfo("RadioSurveyManager", "onError sending to: " + listeners.size() + " listeners");

		state = RadioSurveyState.ERROR;
		// The reason is stored before notifyError posts, so the posted runnable and later
		// addListener calls report it.
		this.errorReason = reason;
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}

		notifyError();
	}

	private enum RadioSurveyState
	{
		NEW,
		ACTIVE,
		COMPLETED,
		ERROR,
		INTERRUPTED,
		TIMEOUT
	}

	public interface RadioSurveyListener
	{
		void onProgress(int quality, int progress);

		void onComplete(EndpointQualityIndicatorResponse response);

		void onError(String endpointSerial, DeviceCheckError reason);
	}
}
