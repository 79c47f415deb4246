package valdetor.json;

import org.json.JSONObject;

/**
 * A JSON object. Objects and arrays set into it are kept by reference, so later changes to them
 * show in it.
 */
public class JObject {
    final JSONObject json;

    public JObject() {
        json = new JSONObject();
    }

    public JObject(String strJSON) {
        json = new JSONObject(strJSON);
    }

    /** Sets a String, a number, a BigDecimal, a JObject or a JArray. */
    public void set(String strKey, Object value) {
        if (value instanceof JObject) {
            value = ((JObject) value).json;
        } else if (value instanceof JArray) {
            value = ((JArray) value).json;
        }
        json.put(strKey, value);
    }

    /** The value as a string, or null when the key is absent. */
    public String getStringForKey(String strKey) {
        return json.optString(strKey, null);
    }

    /** The value as an int, or 0 when it is absent or not a number. */
    public int getIntegerForKey(String strKey) {
        return json.optInt(strKey, 0);
    }

    public boolean isEmpty() {
        return json.isEmpty();
    }

    public String getJSON() {
        return json.toString();
    }
}
