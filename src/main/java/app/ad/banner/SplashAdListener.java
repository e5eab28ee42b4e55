/*
 * Drives a SplashActivity from the result of a splash-ad load. All three outcomes set
 * activity.adLoaded. An error or a timeout shows a message and calls goToMain. A successful load
 * clears the activity handler's queue, places the splash view in splashContainer and registers
 * interaction callbacks; their skip and countdown-end paths also call goToMain. Download-type ads
 * also report progress through SplashActivity.updateStatus.
 */
package app.ad.banner;

import android.view.View;


import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.selritec.toutiao.SplashActivity;

// 穿山甲广告监听
public class SplashAdListener implements TTAdNative.SplashAdListener {
	public final SplashActivity activity;

	public SplashAdListener(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onError(int code, String message) {
		SplashActivity.logger.logError("loadSplashAd onError : " + code + ", " + message);
		activity.adLoaded = true;
		activity.showMessage(message);
		activity.goToMain();
	}

	@Override
	public void onTimeout() {
		activity.adLoaded = true;
		activity.showMessage("开屏广告加载超时");
		activity.goToMain();
	}

	@Override
	public void onSplashAdLoad(TTSplashAd ad) {
		SplashActivity.logger.log("开屏广告请求成功");
		activity.adLoaded = true;
		// removeCallbacksAndMessages(null) drops every pending message and runnable on that
		// handler, and it runs before the null check, so even a null ad clears the queue.
		activity.handler.removeCallbacksAndMessages(null);
		// A null ad returns here without calling goToMain, unlike the case below where the ad has
		// no view.
		if (ad == null) {
			return;
		}
		View view = ad.getSplashView();
		if (view != null) {
			activity.splashContainer.removeAllViews();
			activity.splashContainer.addView(view);
		} else {
			activity.goToMain();
		}
		// 设置广告交互监听回调
		ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
			@Override
			public void onAdClicked(View view, int type) {
				SplashActivity.logger.log("onAdClicked");
				activity.showMessage("开屏广告点击");
			}

			@Override
			public void onAdShow(View view, int type) {
				SplashActivity.logger.log("onAdShow");
				activity.showMessage("开屏广告展示");
			}

			@Override
			public void onAdSkip() {
				SplashActivity.logger.log("onAdSkip");
				activity.showMessage("开屏广告跳过");
				activity.goToMain();
			}

			@Override
			public void onAdTimeOver() {
				SplashActivity.logger.log("onAdTimeOver");
				activity.showMessage("开屏广告倒计时结束");
				activity.goToMain();
			}
		});
		// Only download-type ads get progress reporting; every other interaction type stops here.
		int interactionType = ad.getInteractionType();
		if (interactionType != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
			return;
		}
		// 下载进度
		ad.setDownloadListener(new TTAppDownloadListener() {
			// One flag per listener, so the repeated active callback updates the status text only
			// on its first call.
			public boolean downloadStarted = false;

			@Override
			public void onIdle() {}

			@Override
			public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
				if (!downloadStarted) {
					SplashActivity.updateStatus(activity, "下载中...");
					downloadStarted = true;
				}
			}

			@Override
			public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
				SplashActivity.updateStatus(activity, "下载暂停...");
			}

			@Override
			public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
				SplashActivity.updateStatus(activity, "下载失败...");
			}

			@Override
			public void onDownloadFinished(long totalBytes, String fileName, String appName) {}

			@Override
			public void onInstalled(String fileName, String appName) {}
		});

	}
}
