package com.selvomex.readyapp.radiosurvey;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvomex.readyapp.util.TextUtils2;
import com.selvomex.readyapp.cache.CachedMeter;

import app.telegram.decode.ManufacturerCode;

/**
 * Identifies the endpoint to request quality data for
 */
public class EndpointDevice implements Parcelable
{
	/**
	 * The serial number of the endpoint
	 */
	public String serialNumber;
	/**
	 * The manufacturer ID of the endpoint
	 */
	public String manufacturerId;

	public EndpointDevice()
	{
	}

	@Override
	public String toString()
	{
		return "EndpointDevice: " + serialNumber + ", " + manufacturerId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match the read order in EndpointDevice(Parcel): serial number
		// first, then manufacturer ID.
		dest.writeString(this.serialNumber);
		dest.writeString(this.manufacturerId);
	}

	/**
	 * Create the device from a scanned device address
	 */
	public EndpointDevice(final app.meter.reader.model.DeviceAddress deviceAddress)
	{
		this.serialNumber = deviceAddress.label;
		// Converts the scanned code bytes into the manufacturer string sent in the request.
		this.manufacturerId = ManufacturerCode.decodeManufacturer(deviceAddress.codeBytes);
	}

	/**
	 * Create the device from a scanned cached meter
	 */
	public EndpointDevice(CachedMeter cm)
	{
		this.serialNumber = cm.serialNumber;

		// A null or blank manufacturer becomes "*". The serial number is still copied straight
		// from cm.
		if (cm == null || TextUtils2.isNullOrBlank(cm.manufacturerDevice)) {
			this.manufacturerId = "*";
		} else {
			this.manufacturerId = cm.manufacturerDevice;
		}
	}

	protected EndpointDevice(Parcel in)
	{
		this.serialNumber = in.readString();
		this.manufacturerId = in.readString();
	}

	public static final Creator<EndpointDevice> CREATOR = new Creator<EndpointDevice>()
	{
		@Override
		public EndpointDevice createFromParcel(Parcel source)
		{
			return new EndpointDevice(source);
		}

		@Override
		public EndpointDevice[] newArray(int size)
		{
			return new EndpointDevice[size];
		}
	};
}
