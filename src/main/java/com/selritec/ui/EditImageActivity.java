package com.selritec.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ad.banner.BannerAd;
import app.core.common.ObservableSet;
import app.core.common.SetChangeListener;
import app.data.BackgroundExecutor;
import app.monitor.webview.JsBridge;
import app.gallery.GridSpacingDecoration;
import app.gallery.ImageItem;
import app.gallery.ImagePickerDialog;
import app.gallery.SelectableImageAdapter;

import com.selritec.R;

import app.common.android.util.Utils.AppContext;
import app.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 照片编辑页
 */
public class EditImageActivity extends AppCompatActivity  {

    /**
     * Static list shared with the adapter. It is cleared and refilled on every onCreate, so a
     * later instance replaces an earlier one's items. The delete removes from it on the main
     * thread, in the same step that refreshes the grid.
     */
    public static List<ImageItem> imageItems = new CopyOnWriteArrayList<>();
    public  RecyclerView imageList;
    public  SelectableImageAdapter imageAdapter;
    public  TextView selectAllText;
    public ImageView shareButton;
    public ImageView deleteButton;
    /**
     * The listeners registered below recolour the share and delete buttons from the contents of
     * this set.
     */
    public ObservableSet<ImageItem> selectedItems = new ObservableSet<>();
    public boolean allSelected = false;
    public ArrayList<File> imageFiles;
    public TextView titleText;
    public Handler mainHandler;
    public ProgressBar progressBar;
    public FrameLayout bannerContainer;
    public BannerAd bannerHelper;
    public boolean isGifMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_save);
        // The "type" extra picks the source. "gif" in any letter case uses JsBridge.gifFiles;
        // any other value uses JsBridge.imageFiles. The copy is separate from the shared list, so
        // deletes must update both.
        String type = getIntent().getStringExtra("type");
        if (type.equalsIgnoreCase("gif")){
            isGifMode = true;
            imageFiles = new ArrayList<>(JsBridge.gifFiles);
        } else {
            isGifMode = false;
            imageFiles = new ArrayList<>(JsBridge.imageFiles);
        }
        imageList = findViewById(R.id.rly_image_fragment);
        imageList.setHasFixedSize(true);
        Utils.disableOverScroll(imageList);
        bannerContainer = findViewById(R.id.banner_container);
        bannerHelper = new BannerAd();
        bannerHelper.loadAd(this, bannerContainer);

        titleText = findViewById(R.id.edit_title);

        progressBar = findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        GridLayoutManager grid = new GridLayoutManager(this,3);
        // Cleared first because the static list may still hold another screen's items.
        imageItems.clear();
        List<ImageItem> items = new ArrayList<>();
        for (File file: imageFiles){
            items.add(new ImageItem(file));
        }
        imageItems.addAll(items);
        // The title shows the count; e.g. 12 files gives "共12张".
        titleText.setText("共" + imageItems.size() + "张");
        //创建适配器，载入照片
        imageAdapter = new SelectableImageAdapter(imageItems, AppContext.getScreenWidth(this), 10, 3);

        imageList.setLayoutManager(grid);
        imageList.setAdapter(imageAdapter);
        // Spacing 10 and span 3 match the values given to the adapter and the 3-column grid.
        imageList.addItemDecoration(new GridSpacingDecoration(10, 3));
        findViewById(R.id.lly_backinfo).setOnClickListener(v -> onBackPressed());

        selectAllText = findViewById(R.id.tv_list_selected);
        // The label names the action the next tap will take. It flips before selectAll runs with
        // the new state.
        selectAllText.setOnClickListener(v -> {
            if (allSelected) {
                allSelected = false;
                selectAllText.setText(R.string.select_img_all);

            } else {
                selectAllText.setText(R.string.select_img_none);
                allSelected = true;

            }
            selectAll(allSelected);
        });

        // Each toggle keeps item.selected and selectedItems equal. Share reads the flag while
        // delete reads the set, so they must never drift apart.
        imageAdapter.listener = new SelectableImageAdapter.SelectionListener() {
            @Override
            public void onSelectionToggled(ImageItem item) {
                if (item.selected) {
                    item.selected = false;
                    selectedItems.remove(item);
                } else {
                    item.selected = true;
                    selectedItems.add(item);
                }
            }

            @Override
            public void onItemClicked(ImageItem item) {
                // A plain click only records the file in ImagePickerDialog.clickedFile.
                ImagePickerDialog.clickedFile = item.file;
            }
        };

        deleteButton =  findViewById(R.id.btn_delete_bmp);
        deleteButton.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle("注意")
                    .setIcon(R.drawable.ic_warning_black_24dp)
                    .setMessage("确定要删除所选图片？")
                    .setPositiveButton("确定",(dialog, which) -> {
                        // Checked after confirmation; with nothing selected, nothing is deleted
                        // and no broadcast is sent.
                        if (selectedItems.size() == 0) {
                            Toast.makeText(getApplicationContext(), "请选择图片", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Files are deleted off the main thread, and every view change goes
                        // through mainHandler. mainHandler is assigned at the end of onCreate,
                        // before any click can arrive.
                        BackgroundExecutor.getInstance().executor.execute(() -> {
                            mainHandler.post(
                                    () -> {
                                        progressBar.setVisibility(View.VISIBLE);
                                    }
                            );
                            // Each file is removed from disk, from this screen's copy, and from
                            // the JsBridge list that matches the mode. The adapter list shrinks on
                            // the main thread, in the same step that tells the grid.
                            for (ImageItem item : selectedItems) {
                                item.file.delete();
                                imageFiles.remove(item.file);
                                if (isGifMode){
                                    JsBridge.gifFiles.remove(item.file);
                                } else {
                                    JsBridge.imageFiles.remove(item.file);
                                }

                            }
                            List<ImageItem> deleted = new ArrayList<>(selectedItems);
                            // Emptied only after the loop, so the iteration over the set is not
                            // disturbed.
                            selectedItems.clear();

                            mainHandler.post(
                                    () -> {
                                        try {
                                            imageItems.removeAll(deleted);
                                            imageAdapter.notifyDataSetChanged();
                                            progressBar.setVisibility(View.GONE);
                                            titleText.setText("共" + imageAdapter.getItemCount() + "张");
                                            // Receivers registered for this action get
                                            // "fresh"=true once the grid and title are updated.
                                            Intent intent=new Intent("broadcast_receiver_intent_filter");
                                            intent.putExtra("fresh",true);
                                            sendBroadcast(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                            );
                        });
                    })
                    .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();

        });
        // The initial state is set before listening; after that, every change to the set re-runs
        // the update.
        updateButtonState(selectedItems, deleteButton);
        SetChangeListener deleteStateListener = () -> {
            updateButtonState(selectedItems,deleteButton);
        };
        if (!selectedItems.listeners.contains(deleteStateListener)) {
            selectedItems.listeners.add(deleteStateListener);
        }
        shareButton =  findViewById(R.id.btn_share);
        shareButton.setOnClickListener(v -> {
            ArrayList<Uri> files = new ArrayList<>();
            boolean isGif = false;
            // A single selected GIF aborts the whole share, so ACTION_SEND_MULTIPLE only ever
            // carries non-GIF files.
            for (ImageItem item : imageItems) {
                if (!item.selected){
                    continue;
                }
                if (item.file.getAbsolutePath().endsWith(".gif")) {
                    isGif = true;
                    break;
                }
                files.add(Uri.fromFile(item.file));
            }
            if (isGif){
                Toast.makeText(this,"Gif图片仅支持单张分享，请在图片详情里进行分享",Toast.LENGTH_SHORT).show();
                return;
            }
            if (files.size() > 0) {
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                // Wildcard type, because selected files may have different image formats.
                intent.setType("*/*");
                startActivity(Intent.createChooser(intent, "多文件分享"));
            } else {
                Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
            }
        });
        updateButtonState(selectedItems, shareButton);
        SetChangeListener shareStateListener = () -> {
            updateButtonState(selectedItems,shareButton);
        };
        if (!selectedItems.listeners.contains(shareStateListener)) {
            selectedItems.listeners.add(shareStateListener);
        }
        mainHandler = new Handler(Looper.getMainLooper());

    }
    /**
     * With at least one item selected the button is enabled and green; with none it is disabled
     * and grey. A null button is ignored.
     */
    public final void updateButtonState(Set<ImageItem> selection,ImageView button) {
        boolean enable = false;
        int color = Color.GRAY;
        if (!selection.isEmpty()) {
            enable = true;
            color = Color.parseColor("#15A449");
        }
        if (button != null) {
            button.setEnabled(enable);
            button.getDrawable().setTint(color);

        }
    }

    /**
     * Rebuilds the selection from scratch: true puts every item in the set, false leaves it empty.
     * The flags and the set stay in step.
     */
    public final void selectAll(boolean isSelect) {
        selectedItems.clear();
        for (ImageItem item : imageItems) {
            item.selected = isSelect;
            if (isSelect) {
                selectedItems.add(item);
            }
        }
        this.imageAdapter.notifyDataSetChanged();
    }

    /**
     * 处理系统返回按钮
     *
     * @param event 事件
     * @return 正常处理
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With items selected, a back key press clears the selection and resets the label; with
        // none, it finishes the screen. Only the press (ACTION_DOWN) acts, so its ACTION_UP does
        // not finish the screen right after clearing; the press is consumed either way.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (selectedItems.size() > 0) {
                allSelected = false;
                selectAllText.setText(R.string.select_img_all);
                selectAll(allSelected);
                selectedItems.clear();
            } else {
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
