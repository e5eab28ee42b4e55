package com.selritec.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ad.banner.BannerAd;

import com.selritec.R;

/**
 * Shows the installed app's version name, with a banner ad loaded into banner_container.
 */
public class AboutActivity extends AppCompatActivity {
    public TextView versionText;
    public FrameLayout bannerContainer;
    public BannerAd bannerHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_notifications);
        versionText = findViewById(R.id.tv_appversion);
        bannerContainer = findViewById(R.id.banner_container);
        bannerHelper = new BannerAd();
        bannerHelper.loadAd(this, bannerContainer);
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            // Flag 0 asks for no extra package data, because only versionName is read.
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        versionText.setText(info.versionName);
    }
}
