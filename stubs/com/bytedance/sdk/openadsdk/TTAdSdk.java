// Stand-in for the ad SDK (no real ads, no network): init keeps the config and hands out the manager.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
	private static TTAdManager manager;

	public static TTAdManager init(Context context, TTAdConfig config) {
		manager = new TTAdManager(context.getApplicationContext(), config);
		return manager;
	}

	// null until init has run
	public static TTAdManager getAdManager() {
		return manager;
	}
}
