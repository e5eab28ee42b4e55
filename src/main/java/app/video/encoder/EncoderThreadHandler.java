/*
 * Handles the configure request for AsyncEncoderThread: message 1 runs configureEncoder() on the
 * looper thread, stores any Exception in the owner's error field and wakes the waiting caller
 * through doneLock. Because the caller holds doneLock from sending until it waits, this notify
 * cannot happen before that wait begins.
 */
package app.video.encoder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class EncoderThreadHandler extends Handler {

    public final AsyncEncoderThread owner;

    public EncoderThreadHandler(AsyncEncoderThread owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 1) {
            return;
        }

        try {

            owner.encoder.configureEncoder();

            synchronized (owner.doneLock) {
                owner.doneLock.notify();
            }
        } catch (final Exception e) {
            owner.error = e;

            synchronized (owner.doneLock) {
                owner.doneLock.notify();
            }
        } catch (Throwable e) {
            // Throwables that are not Exceptions leave error null, so the caller returns as though
            // configuration succeeded.
            synchronized (owner.doneLock) {
                owner.doneLock.notify();
            }
        }

    }
}
