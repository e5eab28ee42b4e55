/*
 * Shows the splash ad, then opens WebViewMonitorActivity. onCreate posts MSG_GO_MAIN 3000 ms ahead
 * and requests the ad with the same timeout through SplashAdListener; if adLoaded is still false
 * when the message arrives, onMessage shows a toast and leaves through goToMain. onDestroy drops
 * pending messages so the timer cannot fire after the page is gone.
 */
package com.selritec.toutiao;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.selritec.R;
import com.selritec.ui.WebViewMonitorActivity;

import app.ad.banner.AdSdkHelper;
import app.ad.banner.SplashAdListener;
import app.ad.banner.WeakHandler;
import app.data.Logger;
import app.data.LoggerHolder;

/**
 * 开屏页：加载开屏广告，结束后进入浏览器
 */
public class SplashActivity extends AppCompatActivity implements WeakHandler.MessageListener {
    public static Logger logger = LoggerHolder.logger;
    // 开屏广告加载超时时间（毫秒）
    public static final int AD_TIME_OUT = 3000;
    public static final int MSG_GO_MAIN = 1;

    public FrameLayout splashContainer;
    public WeakHandler handler = new WeakHandler(this);
    public boolean adLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splashContainer = findViewById(R.id.splash_container);
        // 广告没有在超时前返回时，直接进入主页面
        handler.sendEmptyMessageDelayed(MSG_GO_MAIN, AD_TIME_OUT);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(getString(R.string.toutiao_ad_splash_id))
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();
        AdSdkHelper.getAdManager().createAdNative(this).loadSplashAd(adSlot, new SplashAdListener(this), AD_TIME_OUT);
    }

    @Override
    public void onMessage(Message msg) {
        // Once adLoaded is true the timeout message is ignored.
        if (msg.what == MSG_GO_MAIN && !adLoaded) {
            showMessage("广告已超时，跳到主页面");
            goToMain();
        }
    }

    public void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void goToMain() {
        // The container is emptied before the browser starts, and finish removes the splash from
        // the back stack so Back does not return to it.
        splashContainer.removeAllViews();
        startActivity(new Intent(this, WebViewMonitorActivity.class));
        finish();
    }

    /**
     * Static so code holding only the activity can both log a status and show it as a toast.
     */
    public static void updateStatus(SplashActivity activity, String status) {
        logger.log(status);
        activity.showMessage(status);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
