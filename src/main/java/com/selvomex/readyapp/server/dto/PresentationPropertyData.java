package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

public class PresentationPropertyData {

    public PresentationPropertyData() {
    }

    @c_2("Address") public int address;
    @c_2("Name") public String name;
    /**
     * Value is kept as text whatever its kind, and ReadTime is text too.
     */
    @c_2("Value") public String value;
    @c_2("ReadTime") public String readTime;
}
