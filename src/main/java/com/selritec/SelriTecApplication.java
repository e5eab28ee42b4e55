package com.selritec;

import android.app.Application;

import app.ad.banner.AdSdkHelper;
import app.data.AppContextHolder;

/**
 * 进程启动：保存应用上下文，初始化广告 SDK
 */
public class SelriTecApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.context = this;
        AdSdkHelper.initSdk(this);
        app.analytics.Analytics.start(this, new app.analytics.Options("selritec"));
    }
}
