package app.data;

import java.util.HashMap;

/**
 * Its class object is the lock that SharedStore.getInstance uses.
 */
public class MapHolder {

    static {
        new HashMap<>();
    }
}
