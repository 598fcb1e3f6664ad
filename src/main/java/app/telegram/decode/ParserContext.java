package app.telegram.decode;

public class ParserContext
{
	/// Instantiates a new Parser context.
	/// \param lenient indicator for parser leniency.
	/// \param deviceType the initial meter or device type.
	/// \param manufacturerId the manufacturer id.
	/// \param radioMode mode of the radio used by the device.
	/// \param transport the wMbus frame used.
	protected ParserContext(boolean lenient, DeviceType deviceType, short manufacturerId, RadioMode radioMode, WMBusFrame transport)
	{
		// Built through ParserContextBuilder. lenient stays mutable, while the other inputs are
		// final.
		this.lenient = lenient;
		this.deviceType = deviceType;
		this.manufacturerId = manufacturerId;
		this.radioMode = radioMode;
		this.transport = transport;
	}
	
	/// The detected device type. Updated by parsers.
	public DeviceType detectedDeviceType;
	/// Indicator for parser leniency, set for draft frames.
	public boolean lenient = false;
	/// Initial device type.
	public final DeviceType deviceType;
	/// Manufacturer id.
	public final short manufacturerId;
	/// Radio mode
	public final RadioMode radioMode;
	
	/// Wireless MBus transport frame
	public final WMBusFrame transport;
}
