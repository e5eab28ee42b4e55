package app.touch;

/**
 * Holds the provider the recorders read rotation and screen size from.
 */
public class DisplayManager {
    public static DisplayProvider provider = new DisplayProvider();
}
