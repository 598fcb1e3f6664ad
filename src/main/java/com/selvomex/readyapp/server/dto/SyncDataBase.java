/*
 * Plain holder pairing a uri with an updateSeqNo; without annotations, Gson keys are the field
 * names.
 */
package com.selvomex.readyapp.server.dto;

public class SyncDataBase {

    public String uri;
    
    public long updateSeqNo;
}
