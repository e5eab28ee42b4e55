package app.touch;

/**
 * Gestures GestureTracker tells apart before recording them.
 */
public enum GestureType {
    ENUM_GESTURE_TAP
}
