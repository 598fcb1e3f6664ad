package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class MeterUpdatePackageData {

    @SerializedName("TargetCount") public int targetCount;
    @SerializedName("Note") public String note;
    @SerializedName("UploadTime") public String uploadTime;
    @SerializedName("FileType") public String fileType;
    @SerializedName("FileHash") public String fileHash;
    @SerializedName("Name") public String name;

    /**
     * The only field with no SerializedName, and nothing here sets it.
     */
    public String uri;
}
