/*
 * Maps five-digit IMSI prefixes to carrier names, several sharing one name;
 * DeviceInfo.lookupCarrierName tests each key with startsWith before trying an asset table.
 */
package app.device;

import java.util.HashMap;

/**
 * 运营商对应表
 *
 */

public final class CarrierMap extends HashMap {
    public CarrierMap() {
        put("46000", "中国移动");
        put("46002", "中国移动");
        put("46007", "中国移动");
        put("46008", "中国移动");
        put("46001", "中国联通");
        put("46006", "中国联通");
        put("46009", "中国联通");
        put("46003", "中国电信");
        put("46005", "中国电信");
        put("46011", "中国电信");
        put("46004", "中国卫通");
        put("46020", "中国铁通");

    }

}
