/*
 * Small helpers that turn org.json's JSONException into IllegalArgumentException and read required
 * string fields.
 */
package es.branelor.widgets.agenda;

import org.json.JSONException;
import org.json.JSONObject;

/** Utilidades mínimas para documentos JSON. */
final class Json {
    private Json() { }
    /**
     * Arguments alternate key and value: obj("a", 1, "b", x) gives {a: 1, b: x}.
     */
    static JSONObject obj(Object... data) {
        try {
            JSONObject value = new JSONObject();
            for (int i = 0; i < data.length; i += 2) value.put((String) data[i], data[i + 1]);
            return value;
        } catch (JSONException failure) {
            throw new IllegalArgumentException(failure);
        }
    }
    static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException ignored) {
            // The parser's own error detail is not carried into the thrown exception.
            throw new IllegalArgumentException("Invalid document");
        }
    }
    static String required(JSONObject value, String name) {
        Object item = value.opt(name);
        // Only a non-blank string passes; a number, a null or a missing field throws with the
        // field name as the message.
        if (item instanceof String text && !text.isBlank()) return text;
        throw new IllegalArgumentException(name);
    }
}
