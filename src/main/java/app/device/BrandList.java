/*
 * Holds a fixed list of three brand names, filled at construction.
 */
package app.device;

import java.util.ArrayList;

/**
 * 手机品牌列表
 *
 */
public final class BrandList extends ArrayList {
    public BrandList() {
        add("HUAWEI");
        add("OPPO");
        add("vivo");
    }
}
