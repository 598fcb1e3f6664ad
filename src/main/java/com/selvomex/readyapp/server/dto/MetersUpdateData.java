package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import f.a.c.y.c_2;

import java.util.List;

public class MetersUpdateData implements ServerApi.SyncIdHolder {

    public MetersUpdateData() {
    }

    @c_2("Meters") public List<MeterUpdateData> meters;

    @Override
    public String getSyncId() {
        // Same constant for every instance, so it identifies no particular upload.
        return "";
    }
}
