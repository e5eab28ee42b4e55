/*
 * Base for the swipe callback's listener; the default onItemSwiped ignores the position.
 */
package f.h.f.favorite;

public abstract class SwipeListener {
    public void onItemSwiped(int position) {

    }
}
