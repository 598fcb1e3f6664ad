package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

import java.util.List;

/**
 * A plain list wrapper with no MaxUpdateSeqNo, so it keeps no delta position.
 */
public class MeterUpdatePackagesData {

    public MeterUpdatePackagesData() {}

    @c_2("MeterUpdatePackages") public List<MeterUpdatePackageData> meterUpdatePackages;
}
