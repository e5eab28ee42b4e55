package app.data;

/**
 * 标记接口
 */
public interface Marker {
}
