/*
 * Base analytics event whose name is fixed once by the constructor.
 */
package app.analytics;

public class BaseEvent{
    public final String name;

    public BaseEvent(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
