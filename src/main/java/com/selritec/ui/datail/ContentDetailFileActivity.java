/*
 * Shows the saved images or GIFs held by JsBridge in a swipeable pager, with share and delete
 * buttons and a banner ad. It opens at the page index passed in the intent. The activity works on
 * its own copy, fileList, which backs the pager adapter. A deletion removes the file from the
 * shared JsBridge list, from disk and from fileList, then broadcasts a refresh so other screens
 * can reload. The position field follows the selected page through onPageSelected, so deletion and
 * the "n of m" title stay aligned with the page shown.
 */
package com.selritec.ui.datail;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.selritec.R;

import app.ad.banner.BannerAd;
import app.monitor.webview.JsBridge;
import app.preview.ImagePagerAdapter;
import app.util.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * 预览图片
 */
public class ContentDetailFileActivity extends AppCompatActivity implements View.OnClickListener {
    public BannerAd bannerHelper;
    public FrameLayout bannerContainer;

    /**
     * Zero-based index of the page shown; set from the intent, then kept in step by onPageSelected
     * and pulled back after a deletion.
     */
    public int position;
    public ViewPager viewPager;
    public TextView titleView;
    public ImagePagerAdapter adapter;

    public ImageView shareButton;
    public ImageView deleteButton;
    public ArrayList<File> fileList;
    /**
     * Chosen once from the "type" extra; picks which JsBridge list is read at start and edited on
     * delete.
     */
    public boolean isGif;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.viewpager_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("注意");
                builder.setIcon(R.drawable.ic_warning_black_24dp);
                builder.setMessage("确定要删除图片？");

                DialogInterface.OnClickListener listener = (dialog, which) -> {
                    // The file to delete is whatever the adapter reports as current, not a lookup
                    // by position.
                    File file = adapter.currentFile;
                    if (isGif) JsBridge.gifFiles.remove(file);
                    else JsBridge.imageFiles.remove(file);
                    file.delete();

                    fileList.remove(file);
                    // adapter.images is the same list object as fileList, already newest first
                    // (the adapter reversed it once); reversing again would flip the pages.
                    adapter.images = fileList;
                    adapter.notifyDataSetChanged();

                    // 发送广播，通知刷新
                    Intent intent = new Intent("broadcast_receiver_intent_filter");
                    intent.putExtra("fresh", true);
                    sendBroadcast(intent);

                    // With nothing left to show, the screen closes instead of leaving an empty
                    // pager.
                    if (fileList.size() == 0) {
                        finish();
                        return;
                    }

                    // Clamp after removing the last page: with three files and position 2, a
                    // deletion leaves two, position drops to 1 and the title reads "2 of 2";
                    // deleting an earlier page keeps the same index, which now shows the following
                    // file.
                    if (position > fileList.size() - 1)
                        position--;
                    viewPager.setCurrentItem(position);
                    String title = String.format("%d of %d", position + 1, fileList.size());
                    titleView.setText(title);
                };
                builder.setPositiveButton("确定", listener);
                builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
                builder.create().show();
                break;
            case R.id.viewpager_share:
                // The file comes from fileList (the pager's newest-first order) at the current page
                // index; the JsBridge list is oldest first.
                int pos = viewPager.getCurrentItem();
                File f = fileList.get(pos);
                Uri uri = Uri.fromFile(f);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(shareIntent, "请选择要分享的应用"));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_tablayout);
        viewPager = findViewById(R.id.view_pager);
        titleView = findViewById(R.id.viewpager_title);
        Utils.disableOverScroll(viewPager);

        shareButton = findViewById(R.id.viewpager_share);
        shareButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.viewpager_delete);
        deleteButton.setOnClickListener(this);

        bannerContainer = findViewById(R.id.banner_container);
        bannerHelper = new BannerAd();
        bannerHelper.loadAd(this, bannerContainer);

        Intent intent = getIntent();
        position = intent.getIntExtra("position", 0);
        // getStringExtra gives null when the extra is absent, so callers must always pass "type";
        // any value other than "gif", ignoring case, selects the image list.
        isGif = intent.getStringExtra("type").equalsIgnoreCase("gif");
        // Counted before fileList is built; both come from the same JsBridge list, so they agree
        // at this point.
        int count = isGif ? JsBridge.gifFiles.size() : JsBridge.imageFiles.size();
        String title = String.format("%d of %d", position + 1, count);
        titleView.setText(title);

        // A new list, so removals from it leave the JsBridge list untouched; the delete handler
        // updates both.
        fileList = isGif ? new ArrayList<>(JsBridge.gifFiles) : new ArrayList<>(JsBridge.imageFiles);
        adapter = new ImagePagerAdapter(this, fileList, true);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // 记下当前页，删除时从这一页退
                ContentDetailFileActivity.this.position = position;
                // Uses fileList.size(), which reflects deletions, unlike the JsBridge count used
                // at start.
                String title = String.format("%d of %d", position + 1, fileList.size());
                titleView.setText(title);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
