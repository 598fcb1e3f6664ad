/*
 * One display property: a numeric address, a name, a value and a read time.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class PresentationPropertyData {

    public PresentationPropertyData() {
    }

    @SerializedName("Address") public int address;
    @SerializedName("Name") public String name;
    @SerializedName("Value") public String value;
    /**
     * The read time stays a String, and this class does no date parsing.
     */
    @SerializedName("ReadTime") public String readTime;
}
