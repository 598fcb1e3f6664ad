package com.selvomex.readyapp.ami;

import com.google.gson.annotations.SerializedName;

/**
 * JSON body of a SetAmiFrequency command. The SerializedName keys are the names on the wire and
 * must not change.
 */
public class SetAmiFrequencyPayload {
    /**
     * The encrypted frequency license in base64
     */
    @SerializedName("EnvelopedData")
    public String envelopedData;
    /**
     * The version of the enveloped data protocol
     */
    @SerializedName("EnvelopedDataVersion")
    public String envelopedDataVersion;
    /**
     * The base64 encoded AMI configuration
     */
    @SerializedName("RelatedAmiConfiguration")
    public String relatedAmiConfiguration;
}
