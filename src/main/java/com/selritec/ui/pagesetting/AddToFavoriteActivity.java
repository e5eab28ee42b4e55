/*
 * A form for adding a favourite bookmark or editing an existing one. Each change is written both
 * to the shared TagViewModel and to the HistoryDao database under the "favorite" kind. When the
 * intent has a non-empty "action" extra and a "position", the fields are filled from the stored
 * tag at that index and saving replaces it. Otherwise they start from the "title" and "url" extras
 * and saving appends a new tag. The DAO is opened in onCreate and its helper closed in onDestroy.
 */
package com.selritec.ui.pagesetting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selritec.R;

import app.ad.banner.BannerAd;
import app.data.HistoryDao;
import app.data.SharedStore;
import f.h.f.favorite.TagViewModel;

public class AddToFavoriteActivity extends AppCompatActivity {
    public EditText tagInput;
    public EditText urlInput;
    public ImageView saveButton;

    public String action;
    public Intent intent;

    public String title;
    public String url;

    public BannerAd bannerHelper;
    public HistoryDao historyDao;
    public TagViewModel store;
    public FrameLayout bannerContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add2_favorite);

        // The view model is taken from the app-wide cache under key "0", so whoever opens this
        // screen must have stored it there first; the cast throws if anything else is stored.
        store = (TagViewModel) SharedStore.getInstance().cache.get("0");
        findViewById(R.id.lly_backinfo).setOnClickListener(v -> AddToFavoriteActivity.this.finish());
        historyDao = new HistoryDao(this);
        historyDao.open();
        bannerContainer = findViewById(R.id.banner_container);
        bannerHelper = new BannerAd();
        bannerHelper.loadAd(this, bannerContainer);

        tagInput = findViewById(R.id.et_url_tag);
        urlInput = findViewById(R.id.et_url);
        saveButton = findViewById(R.id.favorite_save);

        intent = getIntent();
        action = intent.getStringExtra("action");
        title = intent.getStringExtra("title");
        url = intent.getStringExtra("url");
        if (!TextUtils.isEmpty(title))
            tagInput.setText(title);
        if (!TextUtils.isEmpty(url)) {
            urlInput.setText(url);
        }

        saveButton.setOnClickListener(v -> {
            String tagName = tagInput.getText().toString();
            String tagValue = urlInput.getText().toString();
            if (TextUtils.isEmpty(tagValue) || !(tagValue.startsWith("http://") || tagValue.startsWith("https://"))) {
                Toast.makeText(AddToFavoriteActivity.this, getResources().getString(R.string.address_malformed), Toast.LENGTH_LONG).show();
                return;
            }

            // 修改
            if (!TextUtils.isEmpty(action)) {
                int index = intent.getIntExtra("position", -1);
                // An edit without a position changes nothing but still shows success and closes.
                if (index != -1) {
                    // The old pair is read before setTag overwrites it, so the database update
                    // receives both the old and the new name and value.
                    Pair<String, String> pair = store.getTags().get(index);
                    String oldName = pair.first;
                    String oldValue = pair.second;
                    store.setTag(index, tagName, tagValue);
                    historyDao.updateRecord("favorite", oldName, oldValue, tagName, tagValue);
                }
            } else { // 新增
                store.addTag(tagName, tagValue);
                historyDao.insertIfAbsent("favorite", tagName, tagValue);
            }

            Toast.makeText(AddToFavoriteActivity.this, "已成功添加到收藏！", Toast.LENGTH_LONG).show();
            AddToFavoriteActivity.this.finish();
        });

        // In edit mode this runs after the title and url prefill, so the stored tag's values
        // replace the extras.
        if (action != null && action.length() > 0) {
            int index = intent.getIntExtra("position", -1);
            if (index != -1) {
                tagInput.setText(store.getTagName(index));
                urlInput.setText(store.getTagValue(index));
            }
        }

    }

    @Override
    public void onDestroy() {
        // Closes the helper behind the DAO opened in onCreate.
        historyDao.dbHelper.close();
        super.onDestroy();
    }
}
