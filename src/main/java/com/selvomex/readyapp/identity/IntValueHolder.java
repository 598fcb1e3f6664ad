package com.selvomex.readyapp.identity;

import com.google.gson.annotations.SerializedName;

/**
 * Json argument holder for a single integer value.
 */
public class IntValueHolder {
    /**
     * Serialized under the JSON key "Value"; Gson fills it by reflection.
     */
    @SerializedName("Value")
    public int value;
}
