package app.monitor.callback;

/**
 * 标记：网页加载完成的处理者
 */
public interface PageFinishedCallback {
}
