/*
 * Wraps the MeterUpdatePackages list. It neither extends DeltaSyncResult nor carries a sync id.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MeterUpdatePackagesData {

    public MeterUpdatePackagesData() {}

    @SerializedName("MeterUpdatePackages") public List<MeterUpdatePackageData> meterUpdatePackages;
}
