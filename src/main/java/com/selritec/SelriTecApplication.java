/*
 * Sets up the process at start: AppContextHolder gets the application first, so
 * AppUtils.getApplication works for the SDKs started after it, then the ad SDK, Bugly and
 * Analytics start.
 */
package com.selritec;

import android.app.Application;

import com.tencent.bugly.Bugly;

import app.ad.banner.AdSdkHelper;
import app.analytics.Analytics;
import app.analytics.Options;
import app.data.AppContextHolder;

/**
 * 进程启动：保存应用上下文，初始化广告、升级与统计 SDK
 */
public class SelriTecApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.context = this;
        AdSdkHelper.initSdk(this);
        // 升级检查（Beta.checkUpgrade）需要先初始化
        Bugly.init(this, getString(R.string.bugly_app_id), false);
        Analytics.start(this, new Options("selritec"));
    }
}
