/*
 * Gson adapter for Date in both directions. It writes the text from DateUtils.formatTimestamp and
 * reads it back with DateUtils.parseDate. Objects, arrays and unparseable text become
 * JsonParseException.
 */
package com.selvomex.readyapp.mapper;

import com.selvomex.readyapp.util.DateUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;

public class DateJsonAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {

        String dateString = DateUtils.formatTimestamp(date);
        return new JsonPrimitive(dateString);

    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        // Any primitive passes this check, so a JSON number reaches the parser as its text form.
        if (!(json instanceof JsonPrimitive)) {
            throw new JsonParseException("The date should be a string value");
        }

        String dateString = json.getAsString();

        try {

            return DateUtils.parseDate(dateString);

        } catch (ParseException e) {
            // Only the input text is kept in the message; the ParseException is not attached as
            // the cause.
            throw new JsonParseException("Could not parse date string: " + dateString);
        }

    }
}
