package app.vendor.json;

import com.google.gson.Gson;

import java.io.Reader;

/**
 * Reads one JSON document (e.g. a firmware file) into an object of the given class.
 */
public class JsonDeserializer {
    private final Gson gson = new Gson();

    public <T> T deserialize(Reader reader, Class<T> type) {
        return gson.fromJson(reader, type);
    }
}
