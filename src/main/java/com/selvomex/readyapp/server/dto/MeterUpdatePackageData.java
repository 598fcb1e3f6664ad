package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

public class MeterUpdatePackageData {

    @c_2("TargetCount") public int targetCount;
    @c_2("Note") public String note;
    @c_2("UploadTime") public String uploadTime;
    @c_2("FileType") public String fileType;
    @c_2("FileHash") public String fileHash;
    @c_2("Name") public String name;

    /**
     * The only field with no c_2 name, and nothing here sets it.
     */
    public String uri;
}
