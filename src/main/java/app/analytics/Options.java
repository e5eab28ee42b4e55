package app.analytics;

/**
 * Settings the SDK is started with. config is the app key that identifies this app to the collector.
 */
public class Options {
    public final String config;

    public Options(String config) {
        this.config = config;
    }
}
