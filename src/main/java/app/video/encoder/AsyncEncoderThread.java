package app.video.encoder;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * Looper thread that runs codec setup for AsyncSurfaceVideoEncoder.
 */
public class AsyncEncoderThread extends HandlerThread {
    public final AsyncSurfaceVideoEncoder encoder; //encoder configured on this thread
    public boolean ready = false;
    public Handler handler; //handler for handling messages
    public final Object readyLock = new Object();
    public final Object doneLock = new Object();

    // catching last thrown exception, if it will be thrown, rethrow it on caller thread
    public Exception error = null;

    public AsyncEncoderThread(AsyncSurfaceVideoEncoder mediaEncoder) {
        super("AsyncVideoEncoderThread", Process.THREAD_PRIORITY_DEFAULT);
        encoder = mediaEncoder;
    }

    /**
     * The thread must already be started, otherwise awaitReady waits forever.
     */
    public void runOnThreadAndWait() throws Exception {
        awaitReady();

        // doneLock is held from send until wait releases it. The handler locks doneLock before
        // notifying, so the notify cannot fire before the wait begins.
        synchronized (doneLock) {
            // send the message to handler that has been set onLooperPrepared() method
            handler.sendEmptyMessage(1);
            doneLock.wait();

            if (error != null) {
                throw error;
            }
        }
    }

    public void awaitReady() {
        synchronized (readyLock) {
            // The loop guards against spurious wakeups. Interrupts are ignored.
            while (!ready) {
                try {
                    readyLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    public void onLooperPrepared() {
        super.onLooperPrepared();

        // organizing messages handling from one place
        handler = new EncoderThreadHandler(this, getLooper());

        synchronized (readyLock) {
            ready = true;
            readyLock.notify();
        }
    }
}
