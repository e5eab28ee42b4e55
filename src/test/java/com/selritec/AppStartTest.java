/*
 * Runs the app from the splash screen to the browser while Robolectric holds the main looper's
 * clock. The splash must put exactly one ad view into its container. After four seconds of looper
 * time it must finish and start WebViewMonitorActivity. The browser built from that intent must
 * then show one view in its banner container.
 */
package com.selritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;

import com.selritec.toutiao.SplashActivity;
import com.selritec.ui.WebViewMonitorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashShowsAdThenOpensBrowserWithBanner() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // 开屏广告放入容器，倒计时结束后进入浏览器
        assertEquals(1, splash.splashContainer.getChildCount());
        // Advancing the paused main-looper clock by four seconds lets the splash countdown run
        // out, so its finish and the browser start can be asserted.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewMonitorActivity.class.getName(), next.getComponent().getClassName());

        WebViewMonitorActivity browser = Robolectric.buildActivity(WebViewMonitorActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        FrameLayout banner = browser.findViewById(R.id.banner_container);
        assertEquals(1, banner.getChildCount());
    }
}
