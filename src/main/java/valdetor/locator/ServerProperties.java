package valdetor.locator;

import java.util.Set;
import java.util.TreeMap;

/**
 * The settings of one server, as Locator found them.
 */
public class ServerProperties {
    private final TreeMap<String, String> map = new TreeMap<>();

    void put(String strKey, String strValue) {
        map.put(strKey, strValue);
    }

    public Set<String> getKeys() {
        return map.keySet();
    }

    /** The value, or null when the key is not set. */
    public String get(String strKey) {
        return map.get(strKey);
    }
}
