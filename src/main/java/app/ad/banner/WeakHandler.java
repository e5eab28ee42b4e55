package app.ad.banner;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
	/**
	 * The listener is held weakly so queued messages do not keep it alive. Messages arriving after
	 * it is collected are dropped.
	 */
	public final WeakReference<MessageListener> ref;

	public WeakHandler(MessageListener messageHandler) {
		this.ref = new WeakReference<MessageListener>(messageHandler);
	}

	@Override
	public void handleMessage(Message msg) {
		final MessageListener handler = ref.get();
		if (handler != null && msg != null) {
			handler.onMessage(msg);
		}
	}

	public interface MessageListener {
		void onMessage(Message msg);
	}
}
