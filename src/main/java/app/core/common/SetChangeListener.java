/*
 * Callback for ObservableSet changes; it carries no detail of what changed.
 */
package app.core.common;

/**
 * ObservableSet 的内容变化回调
 */
public interface SetChangeListener {
    /**
     * Called inside the task handed to Utils.runOnMainThread.
     */
    void onSetChanged();
}
