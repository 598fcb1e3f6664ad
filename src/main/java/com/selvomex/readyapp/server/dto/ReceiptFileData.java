/*
 * Gson DTO mapping the JSON "Pdf" field into fileData as a string.
 */
package com.selvomex.readyapp.server.dto;

import com.google.gson.annotations.SerializedName;

public class ReceiptFileData {

    @SerializedName("Pdf")
    public String fileData;
}
