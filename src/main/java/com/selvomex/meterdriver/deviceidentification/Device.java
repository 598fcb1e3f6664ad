/*
 * Represents one device-table entry: a type-text regex plus the specifications that may apply to
 * the device. When a specification has supplemental filters, the caller checks
 * requiresSupplementalFilters, sends the packet from getSupplementalFiltersRegisterRequest, and
 * passes the reply to getSpecification. That method picks the specification whose
 * software-revision pattern matches the returned register. Without a reply, getSpecification
 * returns the first specification that has no filters.
 */
package com.selvomex.meterdriver.deviceidentification;

import meter.base.ByteFormat;
import meter.base.ByteUtil;
import meter.base.StringUtil;
import kmp.factory.RegisterIdsRequest;
import kmp.factory.RegisterListResponse;
import kmp.message.AccessFlags;
import kmp.message.KmpAddress;
import kmp.message.KmpRegister;
import kmp.message.RegisterId;
import kmp.message.Version3ExtendedAddress;
import app.telegram.model.KmpBuffer;
import app.telegram.model.KmpCommand;
import app.telegram.model.KmpPacket;
import app.telegram.model.KmpPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device implements IDeviceTableEntry {
	/**
	 * Case-insensitive regex that DeviceTable matches in full against the device's type text; a
	 * null or empty value means this entry is never chosen.
	 */
	public String DeviceTypeFilter;

	public List<DeviceSpecification> DeviceSpecifications;

	public String DeviceDescription;

	public KmpPacket getSupplementalFiltersRegisterRequest() {
		return getSupplementalFiltersRegisterRequest(0);
	}

	/**
	 * Addressing flags are ORed over every specification, so one filter declaring each kind counts
	 * as both. Both kinds set, or neither, throws; neither includes the case where no
	 * specification has filters, so callers check requiresSupplementalFilters first.
	 * SoftwareRevision is added at most once, however many filters list revisions.
	 */
	private boolean getSupplementalFilterAddressingAndRegisterIds(List<RegisterId> registerIds) {
		List<SupplementalFilters> supFilterList = new ArrayList<SupplementalFilters>();
		
		boolean basicKmpAddressing = false, extendedKmp3Addressing = false;
		
		for (DeviceSpecification ds : DeviceSpecifications) {
			if (ds.SupplementalFilters == null)
				continue;

			supFilterList.add(ds.SupplementalFilters);
			
			if(ds.SupplementalFilters.BasicKmpAddressing)
				basicKmpAddressing = true;
			
			if(ds.SupplementalFilters.ExtendedKmpV3Addressing)
				extendedKmp3Addressing = true;
		}
		
		if(basicKmpAddressing == extendedKmp3Addressing)
		{
			throw new IllegalArgumentException(String.format(
					"Supplemental filters must declare one addressing method. DeviceTypeFilter:%s, DeviceDescription:%s",
					DeviceTypeFilter, DeviceDescription)
			);
		}
		

		for (SupplementalFilters sf : supFilterList) {
			if (sf.SoftwareRevisions != null && sf.SoftwareRevisions.size() > 0) {
				registerIds.add(RegisterId.SoftwareRevision);
				break;
			}
		}
		
		return extendedKmp3Addressing;
	}

	@Override
	public boolean requiresSupplementalFilters() {
		for (DeviceSpecification ds : DeviceSpecifications) {
			if (ds.SupplementalFilters != null)
				return true;
		}

		return false;
	}

	public IDeviceSpecification getSpecification() {
		return getSpecification(null);
	}

	@Override
	public KmpPacket getSupplementalFiltersRegisterRequest(int key) {
		ArrayList<RegisterId> registerIds = new ArrayList<RegisterId>();
		
		boolean extendedKmp3Addressing = getSupplementalFilterAddressingAndRegisterIds(registerIds);

		RegisterIdsRequest rir = new RegisterIdsRequest(registerIds);
		
		KmpPayload addressing;
		
		if(extendedKmp3Addressing)
		{
			addressing = new Version3ExtendedAddress(key);
			
		}
		else
		{
			addressing = new KmpAddress((byte)0x3f);
		}
			
		KmpPacket kmpReq = new KmpPacket(addressing, rir);

		return kmpReq;
	}

	/**
	 * An empty or null pattern never matches. The register is serialized, the first four
	 * characters of its text form are dropped, and the rest must match the whole pattern
	 * case-insensitively, not just a substring.
	 */
	private static boolean Match(KmpRegister register, String match) {
		if (StringUtil.isEmpty(match))
			return false;

		KmpBuffer b = new KmpBuffer();
		register.write(b);

		String value = ByteFormat.toText(b.toByteArray()).substring(4);
		Pattern p = Pattern.compile(match, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(value);
		return m.matches();
	}

	@Override
	public IDeviceSpecification getSpecification(KmpPacket response) {
		// Without a reply, only a specification with no supplemental filters qualifies, and the
		// first one in list order wins.
		if (response == null) {
			for (DeviceSpecification ds : DeviceSpecifications) {
				if (ds.SupplementalFilters == null)
					return ds;
			}
			return null;
		}

		KmpPayload p = response.payload;
		Version3ExtendedAddress extAdr = p instanceof Version3ExtendedAddress ? (Version3ExtendedAddress) p : null;
		
		// An extended-address reply whose control bytes differ from the application-layer
		// acknowledgement is rejected before its command is read.
		if(extAdr != null && !ByteUtil.areEqual(extAdr.ctrl, AccessFlags.ApplicationLayerAck.convert())) 
			return null;

		KmpCommand responseCommand = response.command;
		if (!(responseCommand instanceof RegisterListResponse))
			return null;

		RegisterListResponse rlr = (RegisterListResponse) responseCommand;
		
		KmpRegister swRegister = null;

		// Only the first SoftwareRevision register in the reply is used.
		for (KmpRegister r : rlr.registers) {
			if (r.registerId == RegisterId.SoftwareRevision) {
				swRegister = r;
				break;
			}
		}

		if (swRegister != null) {
			// Specifications are tried in list order and patterns in their own order, so the first
			// match wins. Specifications without filters are never returned for a non-null reply.
			for (DeviceSpecification ds : DeviceSpecifications) {
				if (ds.SupplementalFilters != null && ds.SupplementalFilters.SoftwareRevisions != null) {
					for (String rg : ds.SupplementalFilters.SoftwareRevisions) {
						if (Match(swRegister, rg))
							return ds;
					}
				}
			}
		}

		return null;
	}
}
