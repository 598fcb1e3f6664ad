/*
 * Gson DTO for the JSON "Version" field, parsed by checkServerVersion into a Version.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class VersionData {

    @SerializedName("Version")
    public String version;
}
