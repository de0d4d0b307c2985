/*
 * Read-only view of a JSON array that never throws. Each accessor maps a null array, an
 * out-of-range index or a wrong type to a neutral value. Only JsonResponse.getArray builds these,
 * since the constructor is package-private.
 */
package gf.zalvodor.starhome.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON array of a server's reply. A missing array has length 0; an element that is missing
 * or of another type reads as "" or as an invalid JsonResponse.
 */
public class JsonArrayWrapper {

    private JSONArray array;

    JsonArrayWrapper(JSONArray array) {
        this.array = array;
    }

    public int length() {
        return array == null ? 0 : array.length();
    }

    public JsonResponse getObject(int index) {
        // optJSONObject gives null for a non-object element, which makes the JsonResponse invalid.
        return new JsonResponse(array == null ? null : array.optJSONObject(index));
    }

    public String getString(int index) {
        Object value = array == null ? null : array.opt(index);
        // Non-string elements come back as their text: 5 gives "5" and true gives "true".
        return (value == null || value == JSONObject.NULL) ? "" : value.toString();
    }
}
