/*
 * Runs WaitingPeopleTask on one background thread and returns a Future for the SharedPreferences
 * it loads. Because there is a single thread, submitted loads run one at a time in submission
 * order.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class WaitingPeopleLoader {
    public WaitingPeopleLoader() {
        executor = Executors.newSingleThreadExecutor();

    }


    //单独一个线程
    public Future<SharedPreferences> submit(Context context, String prefsName, Options options) {
        final WaitingPeopleTask loadWaitingPeople = new WaitingPeopleTask(context, prefsName, options);
        final FutureTask<SharedPreferences> task = new FutureTask<SharedPreferences>(loadWaitingPeople);
        // The caller gets the Future at once, and get() waits until call() finishes on the loader
        // thread.
        executor.execute(task);
        return task;
    }

    public final Executor executor;
}
