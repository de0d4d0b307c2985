/*
 * Parses a reply text into a JSONObject once and serves typed lookups from it. Each getter returns
 * a neutral value when the object is missing, so callers check isValid to tell a bad reply from
 * empty fields. getArray passes nested arrays to JsonArrayWrapper, and getObject there builds
 * further JsonResponse instances.
 */
package gf.zalvodor.starhome.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object read from a server's reply. Text that is not a JSON object gives an invalid
 * response; a missing or null key reads as "", 0 or an empty array. Nothing here throws.
 */
public class JsonResponse {

    private JSONObject json;

    public JsonResponse(String text) {
        if (text != null) {
            try {
                // A JSON array or an empty text also fails here, leaving the response invalid.
                json = new JSONObject(text);
            } catch (JSONException e) {
                json = null;
            }
        }
    }

    JsonResponse(JSONObject json) {
        this.json = json;
    }

    public boolean isValid() {
        return json != null;
    }

    /**
     * A nested object or array is returned as its JSON text.
     */
    public String getString(String key) {
        Object value = json == null ? null : json.opt(key);
        return (value == null || value == JSONObject.NULL) ? "" : value.toString();
    }

    public int getInt(String key) {
        // optInt converts as org.json does: "12" gives 12, 3.9 gives 3, and a non-numeric text
        // gives 0.
        return json == null ? 0 : json.optInt(key, 0);
    }

    public double getDouble(String key) {
        // The same coercion as getInt, without truncation: "2.5" gives 2.5.
        return json == null ? 0 : json.optDouble(key, 0);
    }

    public JsonArrayWrapper getArray(String key) {
        return new JsonArrayWrapper(json == null ? null : json.optJSONArray(key));
    }
}
