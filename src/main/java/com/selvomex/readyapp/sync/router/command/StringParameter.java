package com.selvomex.readyapp.sync.router.command;

import f.a.c.y.c_2;

@SuppressWarnings("UnusedDeclaration")
public class StringParameter
{
    @c_2("Value")
    protected String stringValue;

    /**
     * Null is stored as is; there is no getter or setter.
     */
    public StringParameter(String stringValue)
    {
        this.stringValue = stringValue;
    }
}
