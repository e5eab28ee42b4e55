package app.touch;

/**
 * Kinds of recorded interactions. The ordinal is stored as "widget_type", so new kinds go at the
 * end.
 */
public enum ActionType {
    ACTION_TAP,
    ACTION_LONGPRESS,
    ACTION_SWIPEUP,
    ACTION_SWIPEDOWN,
    ACTION_SWIPELEFT,
    ACTION_SWIPERIGHT,
    ACTION_BUTTON_TAP,
    ACTION_CHECKBOX_CHANGE,
    ACTION_SWITCH_CHANGE,
    ACTION_NAVIGATION_BACK,
    ACTION_KEYBOARD_SHOW,
    ACTION_KEYBOARD_HIDE
}
