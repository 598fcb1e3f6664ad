/*
 * Wraps a single int for a command's parameters, written under the JSON key Value.
 */
package com.selvomex.readyapp.sync.router.command;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("UnusedDeclaration")
public class IntParameter
{
    @SerializedName("Value")
    protected int intValue;

    public IntParameter(int intValue)
    {
        this.intValue = intValue;
    }
}
