package com.selvomex.readyapp.installation.mode2;

import com.selvomex.readyapp.installmode.GetInstallationModeCommand;
import com.selvomex.readyapp.installmode.SetInstallationModeCommand;
import com.selvomex.readyapp.installmode.SetRadioCommand;
import com.selvomex.readyapp.meter.DeviceIdentity;

import app.util.ByteUtils;
import kmp.message.KmpRegister;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import meter.base.CrcKmpBytes;
import meter.base.ByteConverter;

import java.util.List;

/**
 * Flow with no module selection, no OperationState register and no setup.
 */
public class Multical21FlowIqInstallationMode extends InstallationModeDevice
{
	public Multical21FlowIqInstallationMode()
	{
		// These steps run in this order: read the mode, set the radio, then set installation mode.
		commands.add(new GetInstallationModeCommand());
		commands.add(new SetRadioCommand());
		commands.add(new SetInstallationModeCommand());
		currentStep = 0;
	}

	/**
	 * This meter type has no module to select, so the selected module is always 0
	 *
	 * @param modules The list of modules
	 */
	public void selectModule(List<DeviceIdentity> modules)
	{
		selectedModule = 0;
	}

	/**
	 * The id of the selected module
	 *
	 * @return The id
	 */
	public int getSelectedModule()
	{
		return selectedModule;
	}

	/**
	 * The name must be a decimal integer, because Integer.valueOf throws NumberFormatException
	 * otherwise. Its big-endian bytes go through the swapped CRC, and the result is read back as a
	 * short. Without a name, the flags are 0.
	 */
	public short getRfFlags()
	{
		if (getName() != null) {
			final byte[] bytes = ByteConverter.intToBytesBe(Integer.valueOf(getName()));
			final byte[] swapped = CrcKmpBytes.crcKmpSwapped(bytes);
			return ByteUtils.bytesToShort(swapped, false);
		}

		return 0;
	}

	@Override
	public NumericRegister getOperationState()
	{
		// This meter type does not have or need the OperationState register
		return null;
	}

	/**
	 * Returns null rather than an empty list, so callers must handle null before iterating.
	 */
	public List<RegisterId> getRequiredRegisters()
	{
		return null;
	}

	/**
	 * Setup is never possible for this meter type
	 *
	 * @param registers The current register values from the meter
	 * @return Will always be false
	 */
	@Override
	public boolean isSetupPossible(List<KmpRegister> registers)
	{
		// This meter type does not have or need the radio setup
		return false;
	}

	/**
	 * Always returns null for this meter type
	 *
	 * @return Will always be null
	 */
	@Override
	public NumericRegister getNormalState()
	{
		return null;
	}

	/**
	 * Indicates if this meter type needs to be verified before exiting installation mode
	 *
	 * @return True if the meter needs to be verified
	 */
	public boolean isVerificationRequired()
	{
		return false;
	}

	/**
	 * Indicates if this meter type needs setup in install mode
	 *
	 * @return True if the meter needs setup
	 */
	@Override
	public boolean isSetupRequired()
	{
		return false;
	}

	@Override
	public String toString()
	{
		return "InstallationModeDeviceMultical21FlowIq";
	}
}
