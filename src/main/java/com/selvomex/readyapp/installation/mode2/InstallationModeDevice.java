package com.selvomex.readyapp.installation.mode2;

import com.selvomex.readyapp.connection.KmpConnection;
import com.selvomex.readyapp.installation.mode.InstallationAbortedException;
import com.selvomex.readyapp.installation.mode.InstallationException;
import com.selvomex.readyapp.installation.worker.WorkerStep;
import com.selvomex.readyapp.installmode.AbstractRegisterCommand;
import com.selvomex.readyapp.meter.DeviceIdentity;

import app.util.AppLog;
import kmp.message.KmpRegister;
import kmp.message.NumericRegister;
import kmp.message.RegisterId;
import kmp.message.Unit;
import meter.base.ByteConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for a meter type's installation-mode flow. Subclasses fill commands in the order they must
 * run, and currentStep walks through them one by one.
 */
public abstract class InstallationModeDevice
{
	private KmpConnection connection;
	private String name;
	/**
	 * The list order is the execution order. getCurrentStep and getProgressPercent both index into
	 * it by currentStep.
	 */
	final List<AbstractRegisterCommand> commands = new ArrayList<>();
	/**
	 * Package-private so subclass constructors can reset it. It counts from 0 up to
	 * commands.size(), and reaching the size means DONE.
	 */
	int currentStep = 0;
	int selectedModule = 0;
	private boolean supported = true;

	public void setConnection(KmpConnection connection)
	{
		this.connection = connection;
	}

	/**
	 * The register is written with OnOff.ON, whose value is 0, not 1.
	 */
	public NumericRegister getRfStatus()
	{
		return new NumericRegister(RegisterId.RFStatus, Unit.number, (byte) 1, 0, OnOff.ON.getValue());
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns DONE once every command has run, so a finished device never indexes past the list.
	 */
	public WorkerStep getCurrentStep()
	{
		if (currentStep < commands.size()) {
			return commands.get(currentStep).getType();
		} else {

			return WorkerStep.DONE;
		}
	}

	public boolean hasMoreSteps()
	{
		return commands.size() > currentStep;
	}

	public boolean isSupported()
	{
		return supported;
	}

	/**
	 * Precondition: hasMoreSteps() must be true, otherwise commands.get throws. An abort marks the
	 * device unsupported but still advances the step. Any other InstallationException propagates
	 * before the increment, so the same step runs again next time.
	 */
	public void runCurrentStep() throws InstallationException
	{
		AbstractRegisterCommand command;
		command = commands.get(currentStep);
		AppLog.logInfo("InstallationModeDevice", "Running command: " + command.getType());

		try {
			command.execute(connection, this);
		} catch (InstallationAbortedException e) {
			AppLog.logDebug("InstallationModeDevice", "Installation mode not supported");
			supported = false;
		}

		++currentStep;
	}

	/**
	 * Checks bit 0 of the given status byte
	 */
	public boolean hasBit(byte status)
	{
		return ByteConverter.bitSet(status, 0);
	}

	/**
	 * Maps steps onto the range from minimum to 100. For example, with minimum 10, three commands
	 * and currentStep 1: 10 + 90 * 1 / 3 = 40.
	 */
	public int getProgressPercent(int minimum)
	{
		return (int) (minimum + (float) (100 - minimum) * currentStep / commands.size());
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Gets the operation state register to write for installation mode.
	 *
	 * @return The operation state register, or null if not used
	 */
	public abstract NumericRegister getOperationState();

	public abstract void selectModule(List<DeviceIdentity> modules) throws InstallationException;

	/**
	 * Gets the registers to read before checking if setup is possible
	 *
	 * @return List of registers
	 */
	public abstract List<RegisterId> getRequiredRegisters();

	/**
	 * Checks if the device is in the correct operation mode and has configuration records remaining for setup
	 *
	 * @param registers The registers to read ShipMode, SetupAtShipMode and ConfigRecRemaining from
	 * @return true if all is ok
	 */
	public abstract boolean isSetupPossible(List<KmpRegister> registers);

	/**
	 * The id of the selected module
	 *
	 * @return The id
	 */
	public abstract int getSelectedModule();

	/**
	 * Gets the operation state register for normal operation.
	 *
	 * @return the value for normal state of the OperationState register for this meter type or null if not defined
	 */
	public abstract NumericRegister getNormalState();

	/**
	 * Gets the RF flags for this meter type.
	 *
	 * @return the RF flags. 0 if not used
	 */
	public abstract short getRfFlags();

	public abstract boolean isVerificationRequired();

	public abstract boolean isSetupRequired();

	/**
	 * The values for the RFStatus register
	 */
	private enum OnOff
	{
		/**
		 * The register values are ON = 0 and OFF = 1. Keep them as they are, because getRfStatus
		 * sends the value as is.
		 */
		ON(0),
		OFF(1);

		private final int value;

		OnOff(final int newValue)
		{
			value = newValue;
		}

		int getValue()
		{
			return value;
		}
	}

}
