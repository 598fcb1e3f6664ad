package com.selvomex.readyapp.installation.mode2;

import com.selvomex.readyapp.model.DeviceCheckError;
import com.selvomex.readyapp.installation.mode.InstallationException;
import com.selvomex.readyapp.installmode.GetInstallationModeCommand;
import com.selvomex.readyapp.installmode.SetInstallationModeCommand;
import com.selvomex.readyapp.installmode.SetRadioCommand;
import com.selvomex.readyapp.meter.DeviceIdentity;

import app.util.AppLog;
import kmp.message.KmpRegister;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;

import java.util.ArrayList;
import java.util.List;

/**
 * Flow that picks a supported module, needs setup, and needs verification before leaving
 * installation mode.
 */
public class Multicalxx3InstallationMode extends InstallationModeDevice
{
	public Multicalxx3InstallationMode()
	{
		// These steps run in this order: read the mode, set the radio, then set installation mode.
		commands.add(new GetInstallationModeCommand());
		commands.add(new SetRadioCommand());
		commands.add(new SetInstallationModeCommand());
		currentStep = 0;
	}

	/**
	 * Gets the operation state register
	 *
	 * @return The register with the SETUP operation state
	 */
	@Override
	public NumericRegister getOperationState()
	{
		// Written as a one-byte number holding OperationMode.SETUP, which is 4.
		return new NumericRegister(RegisterId.OperationState, Unit.number, (byte) 1, 0, OperationMode.SETUP.getValue());
	}

	/**
	 * The registers needed to check if setup is possible
	 *
	 * @return List of registers
	 */
	@Override
	public List<RegisterId> getRequiredRegisters()
	{
		// These are exactly the registers isSetupPossible inspects. Dropping one makes that check
		// always false.
		List<RegisterId> list = new ArrayList<>();
		list.add(RegisterId.ShipMode);
		list.add(RegisterId.SetupAtShipMode);
		list.add(RegisterId.ConfigRecRemaining);
		return list;
	}

	@Override
	public int getSelectedModule()
	{
		return selectedModule;
	}

	/**
	 * The normal state for this type of meters is 0
	 *
	 * @return The register with value 0
	 */
	@Override
	public NumericRegister getNormalState()
	{
		return new NumericRegister(RegisterId.OperationState, Unit.number, (byte) 1, 0, OperationMode.NORMAL.getValue());
	}

	/**
	 * Selects the first supported module in the list
	 *
	 * @param modules The list of modules to select from
	 * @throws InstallationException Thrown if no supported module is found
	 */
	public void selectModule(List<DeviceIdentity> modules) throws InstallationException
	{
		// The first match wins, and later supported modules are ignored. An empty list throws
		// straight away.
		for (DeviceIdentity device : modules) {
			AppLog.logInfo("InstallationModeDeviceMulticalxx3", device.toString());

			if (isSupportedModule(device)) {
				AppLog.logDebug("InstallationModeDeviceMulticalxx3", "Found supported module: " + device.toString());
				// Stores the module address, not its index in the list.
				selectedModule = device.address;
				return;
			}
		}

		throw new InstallationException(DeviceCheckError.NO_SUPPORTED_MODULE);
	}

	/**
	 * Checks if necessary parameters are set and the device is in the correct operation mode to apply setup parameters
	 *
	 * @param registers The current register values from the meter
	 * @return True if setup is possible
	 */
	@Override
	public boolean isSetupPossible(List<KmpRegister> registers)
	{
		boolean isShipMode = false;
		boolean isSetupAtShipMode = false;
		boolean isConfigRecRemaining = false;

		// Registers that are not numeric, or that have other ids, are ignored. A missing register
		// leaves its flag false. If an id appears twice, the last value wins.
		for (KmpRegister r : registers) {
			if (r instanceof NumericRegister) {
				NumericRegister register = (NumericRegister) r;
				RegisterId registerId = register.registerId;
				if (registerId == RegisterId.ShipMode) {
					isShipMode = register.getRawValue() == ShipModeFlag.Enabled.getValue();
					AppLog.logInfo("InstallationModeDeviceMulticalxx3", "ShipMode(" + register.getRawValue() + "): " + isShipMode);
				} else if (registerId == RegisterId.SetupAtShipMode) {
					isSetupAtShipMode = register.getRawValue() == SetupAtShipModeFlag.Enabled.getValue();
					AppLog.logInfo("InstallationModeDeviceMulticalxx3", "SetupAtShipMode(" + register.getRawValue() + "): " + isSetupAtShipMode);
				} else if (registerId == RegisterId.ConfigRecRemaining) {
					isConfigRecRemaining = register.getRawValue() > 0;
					AppLog.logInfo("InstallationModeDeviceMulticalxx3", "ConfigRecRemaining(" + register.getRawValue() + "): " + isConfigRecRemaining);
				}
			}
		}
		AppLog.logDebug(toString(), "IsSetupPossible, ShipMode: " + isShipMode + " SetupAtShipMode: " + isSetupAtShipMode + " configRecRemaining: " + isConfigRecRemaining);

		// All three must hold: ship mode enabled, setup at ship mode enabled, and at least one
		// configuration record remaining.
		return isShipMode && isSetupAtShipMode && isConfigRecRemaining;
	}

	/**
	 * Checks if the device identity is one of the supported module types
	 *
	 * @param device the device identity to check
	 * @return True if the module is supported
	 */
	private boolean isSupportedModule(DeviceIdentity device)
	{
		// Only main type 0x70 with sub type 0x2B or 0x2D is accepted.
		if (device.mainType == 0x70 && device.subType == 0x2B) {
			return true;
		} else if (device.mainType == 0x70 && device.subType == 0x2D) {
			return true;
		}

		return false;
	}

	@Override
	public short getRfFlags()
	{
		return 0;
	}

	/**
	 * Indicates if this meter type needs to be verified before exiting installation mode
	 *
	 * @return True if the meter needs to be verified
	 */
	public boolean isVerificationRequired()
	{
		return true;
	}

	/**
	 * Indicates if this meter type needs setup in install mode
	 *
	 * @return True if the meter needs setup
	 */
	@Override
	public boolean isSetupRequired()
	{
		return true;
	}

	/**
	 * The possible modes for this meter type
	 */
	private enum OperationMode
	{
		/**
		 * These numbers are the raw OperationState register values, so they must not be
		 * renumbered.
		 */
		NORMAL(0),
		FAST(1),
		VERIFICATION(2),
		FLOWVERIFICATION(3),
		SETUP(4);

		private final int value;

		OperationMode(final int newValue)
		{
			value = newValue;
		}

		int getValue()
		{
			return value;
		}
	}

	/**
	 * The values of the ShipMode register
	 */
	private enum ShipModeFlag
	{
		/**
		 * Compared against the raw ShipMode register value, where only 1 counts as enabled.
		 */
		Disabled(0),
		Enabled(1);

		private final int value;

		ShipModeFlag(final int newValue)
		{
			value = newValue;
		}

		int getValue()
		{
			return value;
		}
	}

	/**
	 * The values of the SetupAtShipMode register
	 */
	private enum SetupAtShipModeFlag
	{
		/**
		 * Compared against the raw SetupAtShipMode register value, where only 1 counts as enabled.
		 */
		Disabled(0),
		Enabled(1);

		private final int value;

		SetupAtShipModeFlag(final int newValue)
		{
			value = newValue;
		}

		int getValue()
		{
			return value;
		}
	}

	@Override
	public String toString()
	{
		return "InstallationModeDeviceMulticalxx3";
	}

}
