/*
 * Builds an org.json array, adding each JObject's inner object by reference.
 */
package valdetor.json;

import org.json.JSONArray;

/**
 * A JSON array.
 */
public class JArray {
    final JSONArray json = new JSONArray();

    public void add(JObject jo) {
        json.put(jo.json);
    }
}
