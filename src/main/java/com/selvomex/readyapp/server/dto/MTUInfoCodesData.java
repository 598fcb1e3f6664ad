package com.selvomex.readyapp.server.dto;

import com.selvomex.readyapp.mapper.ServerApi;

import f.a.c.y.c_2;

import java.util.List;

/**
 * Not a DeltaSyncResult: it has no MaxUpdateSeqNo, only the list.
 */
public class MTUInfoCodesData implements ServerApi.SyncIdHolder {

    public MTUInfoCodesData() {}

    @c_2("MtuInfoCodes") public List<MTUInfoCodeData> mtuInfoCodes;

    @Override
    public String getSyncId() {
        return "";
    }
}
