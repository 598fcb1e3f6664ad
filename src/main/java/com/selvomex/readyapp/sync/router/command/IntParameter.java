package com.selvomex.readyapp.sync.router.command;

import f.a.c.y.c_2;

@SuppressWarnings("UnusedDeclaration")
public class IntParameter
{
    @c_2("Value")
    protected int intValue;

    /**
     * The value is set only here; there is no getter or setter.
     */
    public IntParameter(int intValue)
    {
        this.intValue = intValue;
    }
}
