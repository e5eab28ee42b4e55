// Stand-in for the ad SDK (no real ads, no network): makes ad loaders.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
	public final Context context;
	public final TTAdConfig config;

	TTAdManager(Context context, TTAdConfig config) {
		this.context = context;
		this.config = config;
	}

	public TTAdNative createAdNative(Context context) {
		return new TTAdNative(context);
	}

	// The stand-in needs no permissions.
	public void requestPermissionIfNecessary(Context context) {
	}
}
