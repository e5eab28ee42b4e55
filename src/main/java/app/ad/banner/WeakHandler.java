/*
 * Forwards handler messages to a MessageListener held through a WeakReference, so queued messages
 * do not keep the listener reachable. Messages that arrive after the listener is collected, and
 * null messages, are dropped.
 */
package app.ad.banner;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
	public final WeakReference<MessageListener> ref;

	public WeakHandler(MessageListener listener) {
		this.ref = new WeakReference<>(listener);
	}

	@Override
	public void handleMessage(Message msg) {
		final MessageListener listener = ref.get();
		if (listener != null && msg != null) {
			listener.onMessage(msg);
		}
	}

	public interface MessageListener {
		void onMessage(Message msg);
	}
}
