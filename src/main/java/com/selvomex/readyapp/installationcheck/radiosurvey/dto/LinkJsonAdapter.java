package com.selvomex.readyapp.installationcheck.radiosurvey.dto;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Writes a List<Link> as a JSON array. Reading gives null, so any field read through this adapter
 * stays null.
 */
public class LinkJsonAdapter implements JsonSerializer<List<Link>>, JsonDeserializer<List<Link>> {

    /**
     * Gson invokes this call-back method during serialization when it encounters a field of the
     * specified type.
     * <p>
     * <p>In the implementation of this call-back method, you should consider invoking
     * {@link JsonSerializationContext#serialize(Object, Type)} method to create JsonElements for any
     * non-trivial field of the {@code src} object. However, you should never invoke it on the
     * {@code src} object itself since that will cause an infinite loop (Gson will call your
     * call-back method again).</p>
     *
     * @param links the object that needs to be converted to Json.
     * @param typeOfSrc the actual type (fully genericized version) of the source object.
     * @param context the context used to serialize each link.
     * @return a JsonElement corresponding to the specified object.
     */
    @Override
    public JsonElement serialize(List<Link> links, Type typeOfSrc, JsonSerializationContext context) {
        // The size is only a capacity hint. links must be non-null, or size() throws
        // NullPointerException.
        JsonArray jsonLinks = new JsonArray(links.size());

        for (Link link : links){
            // Each element is serialized as Link.class, never the list itself. This makes Gson use
            // its field mapping instead of calling back into this adapter.
            jsonLinks.add(context.serialize(link, Link.class));
        }
        return jsonLinks;
    }

    /**
     * Gson invokes this call-back method during deserialization when it encounters a field of the
     * specified type.
     *
     * @param json the Json data being deserialized
     * @param typeOfT the type of the Object to deserialize to
     * @param context the deserialization context
     * @return always null, deserialization is not implemented
     */
    @Override
    public List<Link> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return null;
    }
}
