/*
 * Holds one shared Logger, created when this class loads.
 */
package app.data;

public class LoggerHolder {

    public static Logger logger;

    static {
        logger = new Logger();
    }
}
