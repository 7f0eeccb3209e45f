package json;

import java.util.Hashtable;

/**
 * A JSON object read by {@link JsonArray}; values are kept as text, arrays and objects.
 */
public class JsonObject {
    Hashtable values = new Hashtable();

    /** The value under key as text, "" when the key is missing or null. */
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? "" : value.toString();
    }
}
