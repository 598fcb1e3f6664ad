/*
 * Holds the content of one meter update package file as a single string under FileData.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class MeterUpdatePackageFileData {

    public MeterUpdatePackageFileData() {}

    @SerializedName("FileData") public String fileData;
}
