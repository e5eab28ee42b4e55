/*
 * A HashSet that calls its listeners through Utils.runOnMainThread after an add or remove that
 * changed the set, and after every clear.
 */
package app.core.common;

import app.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 增加、删除、清空后通知 listeners 的集合（监听者会改界面，所以在主线程上通知）
 */
public class ObservableSet<E> extends HashSet<E> {
    /**
     * A plain list that is only walked inside the main-thread task.
     */
    public List<SetChangeListener> listeners = new ArrayList<>();

    @Override
    public boolean add(E e) {
        boolean changed = super.add(e);
        // Adding an element already present returns false and notifies nobody.
        if (changed) notifyChange();
        return changed;
    }

    @Override
    public boolean remove(Object o) {
        boolean changed = super.remove(o);
        if (changed) notifyChange();
        return changed;
    }

    @Override
    public void clear() {
        super.clear();
        // Notifies even when the set was already empty.
        notifyChange();
    }

    public void notifyChange() {
        Utils.runOnMainThread(() -> {
            for (SetChangeListener listener : listeners) {
                listener.onSetChanged();
            }
        });
    }
}
