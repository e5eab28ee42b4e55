// Stand-in for the ad SDK (no real ads, no network): what an ad request asks for.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
	public String codeId;
	public boolean supportDeepLink;
	public int adCount = 1;
	public float expressViewWidth;
	public float expressViewHeight;
	public int imageWidth;
	public int imageHeight;

	public static class Builder {
		private final AdSlot slot = new AdSlot();

		public Builder setCodeId(String codeId) {
			slot.codeId = codeId;
			return this;
		}

		public Builder setSupportDeepLink(boolean support) {
			slot.supportDeepLink = support;
			return this;
		}

		public Builder setAdCount(int count) {
			slot.adCount = count;
			return this;
		}

		// in dp; a height of 0 means "as high as the ad needs"
		public Builder setExpressViewAcceptedSize(float width, float height) {
			slot.expressViewWidth = width;
			slot.expressViewHeight = height;
			return this;
		}

		public Builder setImageAcceptedSize(int width, int height) {
			slot.imageWidth = width;
			slot.imageHeight = height;
			return this;
		}

		public AdSlot build() {
			return slot;
		}
	}
}
