package app.touch;

/**
 * Kinds of screens ScreenDetector reports; the ordinal is stored as "screen_type".
 */
public enum ScreenType {
    SCREEN_REGULAR,
    SCREEN_FORM,
    SCREEN_MENU,
    SCREEN_POPUP
}
