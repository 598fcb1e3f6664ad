package app.telegram.decode;

public class ParserContextBuilder
{
	/**
	 * Defaults are: not lenient, manufacturer 0, ModeC, unknown device, no transport.
	 */
	private boolean lenient = false;
	private short manufacturerId = 0;
	private RadioMode radioMode = RadioMode.ModeC;
	private DeviceType deviceType = DeviceType.UnknownDeviceType;		
	private WMBusFrame transport = null;

	/// Sets the manufacturer id.
	/// \param manufacturerId the new manufacturer id
	/// \return a reference to this instance for chaining.
	public ParserContextBuilder setManufacturerId(short manufacturerId)
	{
		this.manufacturerId = manufacturerId;
		return this;
	}
	
	/// Sets the radio mode.
	/// \param radioMode the new radio mode
	/// \return a reference to this instance for chaining.
	public ParserContextBuilder setRadioMode(RadioMode radioMode)
	{
		this.radioMode = radioMode;
		return this;
	}
	
	/// Sets the device type.
	/// \param deviceType the new device type
	/// \return a reference to this instance for chaining.
	public ParserContextBuilder setDeviceType(DeviceType deviceType)
	{
		this.deviceType = deviceType;
		return this;
	}
	
	/// Sets the transport.
	/// \param transport the new transport
	/// \return a reference to this instance for chaining.
	public ParserContextBuilder setTransport(WMBusFrame transport)
	{
		this.transport = transport;
		// Lenient comes only from the transport type. A DraftFrame turns on the draft path and the
		// fallbacks in Telegram, and setting any other transport later turns it off.
		lenient = transport instanceof DraftFrame;
		return this;
	}
	
	/// Builds the ParserContext.
	/// \return a new ParserContext instance initialized with the values given to this instance.
	public ParserContext build()
	{
		// Each call returns a new context, so the builder can be reused.
		return new ParserContext(lenient, deviceType, manufacturerId, radioMode, transport);
	}
}
