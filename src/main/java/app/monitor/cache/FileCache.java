/*
 * A copy-on-write list of saved files that calls its listeners through Utils.runOnMainThread after
 * each add, after a remove that found its element, and after every clear.
 */
package app.monitor.cache;

import app.util.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 已保存文件的列表。下载线程写入、界面读取，所以用写时复制的列表；
 * 增加、删除、清空后通知监听者（监听者会改界面，所以在主线程上通知）。
 */
public class FileCache<E> extends CopyOnWriteArrayList<E> {

    public interface OnChangeListener {
        void onChange();
    }

    /**
     * Copy-on-write, so a listener added during a notification does not break the loop already
     * running.
     */
    public List<OnChangeListener> listeners = new CopyOnWriteArrayList<>();

    public void addOnChangeListener(OnChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean add(E e) {
        boolean changed = super.add(e);
        // CopyOnWriteArrayList.add always returns true, so every add notifies, duplicates
        // included.
        notifyChange();
        return changed;
    }

    @Override
    public boolean remove(Object o) {
        boolean changed = super.remove(o);
        // Removing an element that is not in the list notifies nobody.
        if (changed) notifyChange();
        return changed;
    }

    @Override
    public void clear() {
        super.clear();
        notifyChange();
    }

    public void notifyChange() {
        Runnable task = () -> {
            for (OnChangeListener listener : listeners) {
                listener.onChange();
            }
        };
        Utils.runOnMainThread(task);
    }
}
