/*
 * Wraps a single string for a command's parameters, written under the key Value, the same key
 * IntParameter uses.
 */
package com.selvomex.readyapp.sync.router.command;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("UnusedDeclaration")
public class StringParameter
{
    @SerializedName("Value")
    protected String stringValue;

    public StringParameter(String stringValue)
    {
        this.stringValue = stringValue;
    }
}
