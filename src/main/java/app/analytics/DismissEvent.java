/*
 * Event named by the dismissed view, with dismissed set to true.
 */
package app.analytics;

public class DismissEvent extends BaseEvent {
    public final boolean dismissed;

    public DismissEvent(String dismissedView) {
        super(dismissedView);
        this.dismissed=true;
    }
}
