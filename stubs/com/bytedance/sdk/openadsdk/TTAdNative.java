// Stand-in for the ad SDK (no real ads, no network): answers each load on the main looper with one
// plain placeholder ad, so the project's listeners run.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class TTAdNative {
	public final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	TTAdNative(Context context) {
		this.context = context;
	}

	public void loadBannerExpressAd(final AdSlot adSlot, final NativeExpressAdListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context, adSlot, handler)));
			}
		});
	}

	// The placeholder is at hand at once, so the time-out never runs out.
	public void loadSplashAd(AdSlot adSlot, final SplashAdListener listener, int timeout) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSplashAdLoad(new TTSplashAd(context, handler));
			}
		});
	}

	public interface NativeExpressAdListener {
		void onError(int code, String message);

		void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
	}

	public interface SplashAdListener {
		void onError(int code, String message);

		void onTimeout();

		void onSplashAdLoad(TTSplashAd ad);
	}
}
