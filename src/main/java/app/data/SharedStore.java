/*
 * Lazily creates one app-wide holder of a raw HashMap. Creation is double-checked under the
 * MapHolder class lock, and the map itself has no synchronization.
 */
package app.data;

import java.util.HashMap;
import java.util.Map;

public class SharedStore {
    public Map cache = new HashMap();
    public volatile static SharedStore instance;

    public static SharedStore getInstance() {
        if (instance == null) {
            synchronized (MapHolder.class) {
                if (instance == null) {
                    instance = new SharedStore();
                }
            }
        }
        return instance;
    }

}
