/*
 * Polls the quality indicator endpoint on a worker thread until a positive quality value arrives.
 * Each reply's value goes to onQualityChanged, the final reply to onResponse and a failure to
 * onError, while an interruption ends the loop with no callback.
 */
package com.selvomex.readyapp.radiosurvey;

import com.selvomex.readyapp.api.EqiApi;
import com.selvomex.readyapp.model.DeviceCheckError;
import com.selvomex.readyapp.installationcheck.radiosurvey.dto.EndpointQualityIndicatorRequest;
import com.selvomex.readyapp.installationcheck.radiosurvey.dto.EndpointQualityIndicatorResponse;

import java.util.Locale;

import app.util.AppLog;
import retrofit2.Response;

class RadioSurveyTask implements Runnable
{
	private final EqiApi api;
	private final EndpointQualityIndicatorRequest request;
	private final TaskListener listener;
	private final long pollIntervalMillis;

	RadioSurveyTask(final EqiApi api, final EndpointQualityIndicatorRequest request, final TaskListener listener, final long pollIntervalMillis)
	{
		super();

		this.request = request;
		this.listener = listener;
		this.api = api;
		this.pollIntervalMillis = pollIntervalMillis;
	}

	private void notifyResponse(EndpointQualityIndicatorResponse response)
	{
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	private void notifyQuality(EndpointQualityIndicatorResponse response)
	{
		if (listener != null) {
			listener.onQualityChanged(response.eqi);
		}
	}

	@Override
	public void run()
	{
		if (request == null) {
			AppLog.logVerbose("RadioSurveyCommunicator", "Empty request");
			return;
		}
		EndpointQualityIndicatorResponse response;
		while (true) {
			try {
				Response<EndpointQualityIndicatorResponse> result = api.postInstallIndicator(request).execute();
				if (result == null) {
					throw new Exception("Response was null");
				}

				// A 404 is logged and the request is repeated after the poll interval.
				if (result.code() == 404) {
					AppLog.logDebug("RadioSurveyCommunicator", "Request failed with: " + result.toString());
				} else {
					// Retrofit returns a null body for other unsuccessful codes, so reading eqi
					// fails and ends as a communication error.
					response = result.body();

					notifyQuality(response);

					AppLog.logDebug("RadioSurveyCommunicator", String.format(Locale.getDefault(), "Received EQI with value: %d", response.eqi));
					// Only a positive value finishes the survey; 0 or below keeps polling.
					if (response.eqi > 0) {
						notifyResponse(response);
						break;
					}
				}
				Thread.sleep(pollIntervalMillis);
			} catch (InterruptedException e) {
				AppLog.logDebug("RadioSurveyCommunicator", "Task cancelled");
				break;
			} catch (Exception e) {
				AppLog.logError("RadioSurveyCommunicator", "Could not get EndpointQualityIndicator", e);
				publishError(DeviceCheckError.COMMUNICATION_ERROR_RADIO_SURVEY);
				break;
			}
		}
	}

	private void publishError(DeviceCheckError error)
	{
		AppLog.logInfo("RadioSurveyCommunicator", "publishError");

		if (listener != null) {
			listener.onError(error);
		}
	}

	public interface TaskListener
	{
		void onQualityChanged(int quality);

		void onResponse(EndpointQualityIndicatorResponse response);

		void onError(final DeviceCheckError reason);
	}

}
