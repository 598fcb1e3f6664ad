/*
 * Each boolean flag selects one identity register to read and show. getRegisterRequests turns the
 * enabled flags into register requests, in batches of at most MaxRegCount. decodeRegisterResponses
 * or decodeRegisters later turns the returned registers into named PresentationValue entries, in a
 * fixed order. The four config numbers are left-padded and joined into one ConfigNumber value.
 */
package com.selvomex.meterdriver.deviceidentification;

import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.KmpRegister;
import kmp.message.RegisterId;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

public class PresentationConcepts implements IPresentationConcepts {

	/**
	 * Must stay positive, since ListUtils.partition rejects a size of zero or less.
	 */
	protected int MaxRegCount = 8;

	// #region Public Member Variables

	public boolean TypeNumber;

	public boolean ProgramNo;

	public boolean ConfigNo1;
	/**
	 * Minimum width after zero-padding on the left. A value of 0 or less leaves the text
	 * unchanged, and longer text is never truncated.
	 */
	public int ConfigNo1LeftPadLength;

	public boolean ConfigNo2;
	public int ConfigNo2LeftPadLength;

	public boolean ConfigNo3;
	public int ConfigNo3LeftPadLength;

	public boolean ConfigNo4;
	public int ConfigNo4LeftPadLength;

	public boolean TypeConfigNumber;
	public int TypeConfigNumberLeftPadLength;

	public boolean SoftwareRevision;

	public boolean BatteryWarrantyReduction;

	public boolean FluidType;

	public boolean FluidConcentration;

	// #endregion

	public List<PresentationValue> decodeRegisterResponses(List<RegisterListResponse> registerResponses) {
		// Registers from all responses are joined in order before decoding; the list itself must
		// not be null.
		ArrayList<KmpRegister> rs = new ArrayList<KmpRegister>();
		for (RegisterListResponse rer : registerResponses)
			rs.addAll(rer.registers);

		return decodeRegisters(rs);
	}

	/**
	 * Returns an empty list for null or empty input. The output order is fixed: ProgramNumber,
	 * SoftwareRevision, TypeConfigNumber, TypeNumber, BatteryWarrantyLost, FluidType,
	 * FluidConcentration, then ConfigNumber, regardless of register order.
	 */
	public List<PresentationValue> decodeRegisters(List<KmpRegister> registers) {
		ArrayList<PresentationValue> retval = new ArrayList<PresentationValue>();
		if (registers == null || registers.size() <= 0)
			return retval;

		String programNo = null;
		String configNo1 = null;
		String configNo2 = null;
		String configNo3 = null;
		String configNo4 = null;
		String typeConfigNo = null;
		String softwareRevision = null;
		String typeNumber = null;
		String batteryWarrantyReduction = null;
		String fluidType = null;
		String fluidConcentration = null;

		// If the same register id appears twice, the later value overwrites the earlier. Ids
		// without a flag here are ignored.
		for (KmpRegister r : registers) {
			switch (r.registerId) {
			case TypeNumber:
				typeNumber = r.getText();
				break;
			case ProgNo:
				programNo = r.getText();
				break;
			case TypeConfigNumber:
				typeConfigNo = r.getText();
				break;
			case SoftwareRevision:
				softwareRevision = r.getText();
				break;
			case ConfigNo1:
				configNo1 = r.getText();
				break;
			case ConfigNo2:
				configNo2 = r.getText();
				break;
			case ConfigNo3:
				configNo3 = r.getText();
				break;
			case ConfigNo4:
				configNo4 = r.getText();
				break;
			case BatteryWarrantyReduction:
				batteryWarrantyReduction = r.getText();
				break;
			case FluidType:
				fluidType = r.getText();
				break;
			case FluidConcentration:
				fluidConcentration = r.getText();
				break;
			default:
				break;
			}
		}

		// Program Number
		if (ProgramNo && !Strings.isNullOrEmpty(programNo)) {
			retval.add(new PresentationValue("ProgramNumber", programNo));
		}

		// Software Revision
		if (SoftwareRevision && !Strings.isNullOrEmpty(softwareRevision)) {
			retval.add(new PresentationValue("SoftwareRevision", softwareRevision));
		}

		// Type Config Number
		if (TypeConfigNumber && !Strings.isNullOrEmpty(typeConfigNo)) {
			retval.add(new PresentationValue("TypeConfigNumber", leftPad(typeConfigNo, TypeConfigNumberLeftPadLength)));
		}

		// Type Number
		if (TypeNumber && !Strings.isNullOrEmpty(typeNumber)) {
			retval.add(new PresentationValue("TypeNumber", typeNumber));
		}

		// Battery Warrenty Lost
		if (BatteryWarrantyReduction && !Strings.isNullOrEmpty(batteryWarrantyReduction)) {
			retval.add(new PresentationValue("BatteryWarrantyLost", getBatteryWarrantyLostValue(batteryWarrantyReduction)));
		}

		// Fluid Type
		if (FluidType && !Strings.isNullOrEmpty(fluidType)) {
			retval.add(new PresentationValue("FluidType", fluidType));
		}

		// Fluid Concentration
		if (FluidConcentration && !Strings.isNullOrEmpty(fluidConcentration)) {
			retval.add(new PresentationValue("FluidConcentration", fluidConcentration));
		}

		// Config Number
		String cfg = "";
		// Parts are joined in order 1 to 4. For example, ConfigNo1 "12" with pad 3 and ConfigNo2
		// "5" with pad 2 give "01205". An enabled part only needs to be non-null, so an empty
		// string counts as found.
		boolean allCfgRegsFound = true;
		if (ConfigNo1) {
			if (configNo1 != null) {
				cfg += leftPad(configNo1, ConfigNo1LeftPadLength);
			} else {
				allCfgRegsFound = false;
			}
		}

		if (ConfigNo2) {
			if (configNo2 != null) {
				cfg += leftPad(configNo2, ConfigNo2LeftPadLength);
			} else {
				allCfgRegsFound = false;
			}
		}

		if (ConfigNo3) {
			if (configNo3 != null) {
				cfg += leftPad(configNo3, ConfigNo3LeftPadLength);
			} else {
				allCfgRegsFound = false;
			}
		}

		if (ConfigNo4) {
			if (configNo4 != null) {
				cfg += leftPad(configNo4, ConfigNo4LeftPadLength);
			} else {
				allCfgRegsFound = false;
			}
		}

		// If any enabled part is missing, no ConfigNumber is emitted at all, not even a partial
		// value.
		if (!Strings.isNullOrEmpty(cfg) && allCfgRegsFound)
			retval.add(new PresentationValue("ConfigNumber", cfg));

		return retval;
	}

	// #region Request generation

	private List<RegisterId> getPresentationRegisterIds() {
		// This order decides which batch each id lands in; it does not affect the decoded output
		// order.
		List<RegisterId> retval = new ArrayList<RegisterId>();

		if (TypeNumber)
			retval.add(RegisterId.TypeNumber);
		if (ProgramNo)
			retval.add(RegisterId.ProgNo);
		if (ConfigNo1)
			retval.add(RegisterId.ConfigNo1);
		if (ConfigNo2)
			retval.add(RegisterId.ConfigNo2);
		if (ConfigNo3)
			retval.add(RegisterId.ConfigNo3);
		if (ConfigNo4)
			retval.add(RegisterId.ConfigNo4);
		if (TypeConfigNumber)
			retval.add(RegisterId.TypeConfigNumber);
		if (SoftwareRevision)
			retval.add(RegisterId.SoftwareRevision);
		if (BatteryWarrantyReduction)
			retval.add(RegisterId.BatteryWarrantyReduction);
		if (FluidType)
			retval.add(RegisterId.FluidType);
		if (FluidConcentration)
			retval.add(RegisterId.FluidConcentration);

		return retval;
	}

	public List<RegisterIdsRequest> getRegisterRequests() {
		return getRegRequests();
	}

	/**
	 * With all eleven flags set and MaxRegCount 8, this yields one request of 8 ids and one of 3.
	 * With no flags set, it yields an empty list.
	 */
	private List<RegisterIdsRequest> getRegRequests() {
		List<RegisterIdsRequest> retval = new ArrayList<RegisterIdsRequest>();
		List<RegisterId> presentationRegisters = getPresentationRegisterIds();

		// Split the register ids into requests of at most MaxRegCount registers
		List<List<RegisterId>> subRegisters = ListUtils.partition(presentationRegisters, MaxRegCount);

		for (List<RegisterId> l : subRegisters) {
			// Each partition is copied because ListUtils.partition returns views backed by the
			// source list.
			retval.add(new RegisterIdsRequest(new ArrayList<RegisterId>(l)));
		}

		return retval;

	}

	// #endregion

	private static String getBatteryWarrantyLostValue(String value) {
		// Only the exact text "163" maps to "1"; any other text maps to "0".
		if (value == null)
			return null;

		if ("163".equals(value))
			return "1";
		else
			return "0";
	}

	/**
	 * For example, "7" with length 3 becomes "007", and "1234" with length 3 stays "1234".
	 */
	private static String leftPad(String value, int leftPadLength) {
		if (value == null)
			return null;

		return Strings.padStart(value, leftPadLength, '0');
	}
}
