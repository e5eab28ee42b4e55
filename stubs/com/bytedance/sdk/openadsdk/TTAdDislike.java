// Stand-in for the ad SDK (no real ads, no network): the dislike callback.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
	interface DislikeInteractionCallback {
		void onSelected(int position, String value);

		void onCancel();
	}
}
