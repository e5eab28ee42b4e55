/*
 * Handles the banner load result for one BannerAd. On error it empties the owner's container. On
 * success it takes the first ad, binds its callbacks, stamps loadStartTime and starts rendering;
 * BannerAd.bindAd handles the render result.
 */
package app.ad.banner;


import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

public class BannerAdListener implements TTAdNative.NativeExpressAdListener {
	public final BannerAd owner;

	public BannerAdListener(BannerAd owner) {
		this.owner = owner;
	}

	@Override
	public void onError(int code, String message) {
		BannerAd.logger.logError("loadBannerAd onError : " + code + ", " + message);
		owner.adContainer.removeAllViews();
	}

	@Override
	public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
		if (ads == null || ads.size() == 0) {
			return;
		}
		owner.nativeAd = ads.get(0);
		owner.bindAd(owner.nativeAd);
		owner.loadStartTime = System.currentTimeMillis();
		owner.nativeAd.render();
	}
}
