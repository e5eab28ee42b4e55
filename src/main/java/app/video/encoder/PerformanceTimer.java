/*
 * Adds up elapsed time between start() and stop() calls, truncated to whole milliseconds, and
 * counts the measured intervals.
 */
package app.video.encoder;

public class PerformanceTimer {

    public long startNanos;
    public double totalMillis;
    public int count;

    public void start() {
        startNanos = System.nanoTime();
    }

    public void stop() {

        // A zero startNanos means no start() since the last stop(), so such a stop adds nothing; a
        // 1.9 ms interval adds 1 to totalMillis.
        if (startNanos != 0) {

            long durationNanos = System.nanoTime() - startNanos;

            long durationMillis = durationNanos / 1000000;

            startNanos = 0;
            totalMillis += durationMillis;
            count += 1;
        }


    }

}
