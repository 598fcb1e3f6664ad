/*
 * Gson DTO for one register reading, mapping capitalized JSON keys to fields. originScale is a
 * primitive int and becomes 0 when the key is absent, while originFloatValue and originValue are
 * boxed and stay null.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class RegisterValueData {

    @SerializedName("OriginScale")
    public int originScale;

    @SerializedName("ReadTime")
    public String readTime;

    @SerializedName("OriginFloatValue")
    public Float originFloatValue;

    @SerializedName("OriginValue")
    public Long originValue;

    @SerializedName("ObisCode")
    public String obisCode;

    @SerializedName("OriginUnit")
    public String originUnit;
}
