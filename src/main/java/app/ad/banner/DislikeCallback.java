/*
 * Removes the banner from its BannerAd's container when the user picks a dislike reason;
 * cancelling only logs.
 */
package app.ad.banner;


import com.bytedance.sdk.openadsdk.TTAdDislike;

// 通过dislike来移除广告
public class DislikeCallback implements TTAdDislike.DislikeInteractionCallback {
	public final BannerAd owner;
	
	public DislikeCallback(BannerAd owner) {
		this.owner = owner;
	}

	@Override
	public void onSelected(int position, String value) {
		BannerAd.logger.log("点击 " + value);
		owner.adContainer.removeAllViews();
	}
	@Override
	public void onCancel() {
		BannerAd.logger.log("点击取消 ");
	}
}
