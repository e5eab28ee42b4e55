package app.monitor.callback;

/**
 * 标记：持有页面所在的 Activity
 */
public interface ActivityCallback {
}
