/*
 * Reads the meter's serial number once and compares it with the expected one: the constructor
 * builds the request, a SerialNumberResponse clears it so isDone turns true, and getResult
 * compares the two ignoring case.
 */
package com.selvomex.readyapp.loggerreader.action;

import app.meter.identity.RequestBuilder;
import app.serial2.GetSerialNoRequest;
import app.serial2.SerialNumberResponse;
import app.telegram.model.CommandWithByteId;

public class VerifySerialAction extends AbstractAction<Boolean> {
	protected String expectedSerial;
	protected String readSerial;
	
	public VerifySerialAction(String expectedSerialNumber) {
		this.expectedSerial = expectedSerialNumber;
		RequestBuilder builder = new RequestBuilder(new GetSerialNoRequest());
		builder.withDefaultMode();
		request = builder.build();

	}

	@Override
	public boolean handleResponse(CommandWithByteId response) {
		if (response instanceof SerialNumberResponse) {
			SerialNumberResponse serialResponse = (SerialNumberResponse)response;
			readSerial = String.valueOf(serialResponse.serialNumber);
			// Clearing the request ends the action after one matching reply.
			request = null;
			return true;
		} else {
			// Other replies are refused and the request stays pending.
			return false;
		}
	}

	@Override
	public Boolean getResult() {
		// False when nothing was expected or no serial has been read yet.
		if (expectedSerial != null && readSerial != null && readSerial.equalsIgnoreCase(expectedSerial))
			return true;
		else
			return false;
	}

}
