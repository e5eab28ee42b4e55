package f.h.f.favorite;

/**
 * Which side of the swiped row is held open. GONE means no row is open.
 */
public enum SwipeState {
    GONE,//没有隐藏的ViewHolder
    LEFT_VISIBLE,//阴影在左边
    RIGHT_VISIBLE//阴影在右边,用户往左滑动
}
