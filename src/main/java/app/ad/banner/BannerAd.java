/*
 * Loads a banner express ad into a FrameLayout supplied by the caller and wires up its callbacks.
 * loadAd stores the activity and container, builds an AdSlot and passes a BannerAdListener to the
 * SDK. On load, that listener calls bindAd and then render. The render-success callback here then
 * swaps the rendered view into adContainer. BannerAdListener and DislikeCallback read adContainer
 * and write nativeAd and loadStartTime, so loadAd must run before any callback fires.
 * AdSdkHelper.initSdk must have run first, because getAdManager throws otherwise.
 */
package app.ad.banner;

import android.app.Activity;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import app.data.Logger;
import app.data.LoggerHolder;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.selritec.R;

public class BannerAd {

	public static Logger logger = LoggerHolder.logger;

	public FrameLayout adContainer;
	public TTAdNative adNative;
	public TTNativeExpressAd nativeAd;

	// 后续用于计算广告的渲染时间用的
	public long loadStartTime = 0L;
	public Activity activity;

	/**
	 * Set on the first onDownloadActive, so the repeated progress callback logs only once; nothing
	 * in this class resets it.
	 */
	public boolean isDownloading = false;

	public final void bindAd(TTNativeExpressAd ad) {
		// 绑定广告行为
		ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
			@Override
			public void onAdClicked(View view, int type) {
				logger.log("广告被点击");
			}

			@Override
			public void onAdShow(View view, int type) {
				logger.log("广告展示");
			}

			@Override
			public void onRenderFail(View view, String msg, int code) {
				logger.logError("onRenderFail msg:" + msg + " code:" + code);
			}

			@Override
			public void onRenderSuccess(View view, float width, float height) {
				// Milliseconds since BannerAdListener stamped loadStartTime just before render();
				// a stamp of 1000 and a callback at 1350 log 350.
				logger.log("onRenderSuccess render suc:" + (System.currentTimeMillis() - loadStartTime));
				// Clearing first keeps the container to a single ad view, even if rendering
				// succeeds more than once.
				adContainer.removeAllViews();
				adContainer.addView(view);
			}
		});
		// 绑定广告dislike事件
		ad.setDislikeCallback(activity, new DislikeCallback(this));
		// 处理下载types
		final int interactionType = ad.getInteractionType();
		// Only download-type ads get a download listener; every other interaction type stops here.
		if (interactionType != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
			return;
		}
		ad.setDownloadListener(new TTAppDownloadListener() {
			@Override
			public void onIdle() {
				logger.log("点击开始下载");
			}

			@Override
			public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
				if (!isDownloading) {
					// 回调多次
					isDownloading = true;
					logger.log("下载中，点击暂停");
				}
			}

			@Override
			public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
				logger.log("下载暂停，点击继续");
			}

			@Override
			public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
				logger.log("下载失败，点击重新下载");
			}

			@Override
			public void onDownloadFinished(long totalBytes, String fileName, String appName) {
				logger.log("点击安装");
			}

			@Override
			public void onInstalled(String fileName, String appName) {
				logger.log("安装完成，点击图片打开");
			}
		});
	}

	public void loadAd(Activity activity, FrameLayout container) {
		this.activity = activity;
		// Throws a RuntimeException if AdSdkHelper.initSdk has not run yet.
		adNative = AdSdkHelper.getAdManager().createAdNative(activity);
		adContainer = container;
		
		final String codeId = activity.getString(R.string.toutiao_ad_banner_id);

		// Removes any earlier banner, so the container stays empty until a new render succeeds.
		adContainer.removeAllViews();

		final Display display = this.activity.getWindowManager().getDefaultDisplay();
		// The accepted width is the full display width in pixels.
		final float expressViewWidth = display.getWidth();
		final float expressViewHeight = 0;

		// Asks for up to three ads, but BannerAdListener uses only the first one returned.
		AdSlot adSlot = new AdSlot.Builder().setCodeId(codeId)
				.setSupportDeepLink(true)
				.setAdCount(3)
				.setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
				.setImageAcceptedSize(640, 320)
				.build();

		adNative.loadBannerExpressAd(adSlot,new BannerAdListener(this));

	}
}
