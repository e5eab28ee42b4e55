/*
 * Holds one shared, lazily created registry of PerformanceTimer objects by name. Both encoders ask
 * for the same names, so they share and add into the same timer objects.
 */
package app.video.encoder;

import java.util.HashMap;

public class TimerRegistry {

    public HashMap timers = new HashMap();
    public static TimerRegistry instance;

    public static TimerRegistry getInstance() {

        synchronized (TimerRegistry.class) {

            synchronized (TimerRegistry.class) {

                if (instance == null) {

                    instance = new TimerRegistry();
                }
            }

            return instance;
        }
    }

    /**
     * Returns the timer stored under this name, creating and storing one on first request, so
     * repeated calls with one name give the same object.
     */
    public PerformanceTimer getTimer(String name) {

        synchronized (timers) {

            PerformanceTimer result = (PerformanceTimer) timers.get(name);

            if (result == null) {

                result = new PerformanceTimer();
                timers.put(name, result);

            }

            return result;
        }
    }

}
