package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

public class MeterUpdatePackageFileData {

    public MeterUpdatePackageFileData() {}

    /**
     * The whole file is one String, held in memory at once.
     */
    @c_2("FileData") public String fileData;
}
