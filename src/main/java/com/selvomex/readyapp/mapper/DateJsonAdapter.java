package com.selvomex.readyapp.mapper;

import com.selvomex.readyapp.util.DateUtils;

import f.a.c.j_2;
import f.a.c.k_2;
import f.a.c.l_2;
import f.a.c.p;
import f.a.c.r;
import f.a.c.s;
import f.a.c.t;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;

public class DateJsonAdapter implements t<Date>, k_2<Date> {

    @Override
    public l_2 serialize(Date date, Type type, s context) {

        // Written with formatTimestamp but read back with parseDate, so the two formats must stay
        // compatible.
        String dateString = DateUtils.formatTimestamp(date);
        return new r(dateString);

    }

    @Override
    public Date deserialize(l_2 json, Type typeOfT, j_2 context) {

        // Non-string values are rejected before any parsing.
        if (!(json instanceof r)) {
            throw new p("The date should be a string value");
        }

        String dateString = json.d();

        try {

            return DateUtils.parseDate(dateString);

        } catch (ParseException e) {
            // The ParseException is rethrown with the rejected text, so the failing value shows up
            // in the error.
            throw new p("Could not parse date string: " + dateString);
        }

    }
}
