/*
 * Lazily creates one app-wide holder of a fixed pool of two threads. The pool's queue has no
 * capacity bound, so extra tasks wait in line instead of being rejected.
 */
package app.data;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutor {
    /**
     * Core and maximum size are both 2, so no thread is ever above core and the keep-alive of 0
     * has no effect. A third task waits in the queue.
     */
    public ExecutorService executor = new ThreadPoolExecutor(2, 2,
            0L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());
    public static volatile BackgroundExecutor instance;

    /**
     * Double-checked locking. The volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads from each creating one.
     */
    public static BackgroundExecutor getInstance() {
        if (instance == null) {
            synchronized (BackgroundExecutor.class) {
                if (instance == null) {
                    instance = new BackgroundExecutor();
                }
            }
        }
        return instance;
    }
}
