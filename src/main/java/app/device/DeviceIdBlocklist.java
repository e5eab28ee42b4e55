/*
 * A list of two fixed Android ID strings, shared through DeviceInfo.BLOCK_ANDROIDID_LIST.
 */
package app.device;

import java.util.ArrayList;

/**
 * android id 黑名单列表
 *
 */
public final class DeviceIdBlocklist extends ArrayList {
    public DeviceIdBlocklist() {
        add("9774d56d682e549c");
        add("0123456789abcdef");

    }

}
