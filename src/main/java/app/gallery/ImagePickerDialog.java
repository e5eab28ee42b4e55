/*
 * Bottom dialog that lists saved images in a three-column grid with a banner ad, an edit button
 * and a clear button. onCreateDialog builds the grid and stores its adapter in the static
 * thumbnailAdapter. Other code and the clear action refresh that adapter on the main thread
 * through mainHandler. Both buttons are styled by updateButtonStyle from JsBridge.imageFiles once
 * at creation, and again through two change listeners that onDestroyView removes.
 */
package app.gallery;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selritec.R;
import com.selritec.ui.EditImageActivity;
import com.selritec.ui.WebViewMonitorActivity;
import com.selritec.ui.datail.ContentDetailFileActivity;

import app.ad.banner.BannerAd;
import app.common.android.util.Utils;
import app.monitor.cache.FileCache;
import app.monitor.webview.JsBridge;
import app.data.DebounceClickListener;

import java.io.File;
import java.util.List;

/**
 * 展示已保存图片的底部对话框
 */
public class ImagePickerDialog extends DialogFragment {
    /**
     * Static, so it is shared by every dialog instance, and each onCreateDialog overwrites it.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    public TextView emptyButton;
    /**
     * Static and replaced on each onCreateDialog, so unless other code sets it, it holds the
     * adapter of the most recently created dialog. AdapterRefresher and the clear action read it.
     */
    public static ImageAdapter thumbnailAdapter;
    public RecyclerView imageList;
    public TextView editButton;
    /**
     * The two listeners this dialog adds to imageFiles; onDestroyView removes them.
     */
    public FileCache.OnChangeListener editStyleListener;
    public FileCache.OnChangeListener emptyStyleListener;

    public FrameLayout bannerContainer;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 自定义布局
        Dialog dialog = new Dialog(getActivity(), R.style.setting_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_bitmap_list_dialog);
        dialog.setCanceledOnTouchOutside(true);
        // Anchors the window to the bottom edge at full width, with its height following the
        // content.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        // RecyclerView布局设置
        imageList = dialog.findViewById(R.id.rly_image_fragment);
        // Adapter changes do not alter the list's own size, so RecyclerView can skip measuring
        // itself again when items change.
        imageList.setHasFixedSize(true);
        app.util.Utils.disableOverScroll(imageList);

        /*添加广告*/
        bannerContainer = dialog.findViewById(R.id.banner_container);
        new BannerAd().loadAd(getActivity(), bannerContainer);


        // 设置布局管理器
        int spanCount = 3;
        int spacing = 10;
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        // Gets the screen width with the same spacing and span count that the layout manager and
        // the spacing decoration below use, so all three describe the same grid.
        thumbnailAdapter = new ImageAdapter(Utils.AppContext.getScreenWidth(getActivity()), spacing, spanCount);
        imageList.setLayoutManager(layoutManager);
        imageList.setAdapter(thumbnailAdapter);
        imageList.addItemDecoration(new GridSpacingDecoration(spacing, spanCount));
        // Created here again, replacing the handler that was built when the class loaded.
        mainHandler = new Handler(Looper.getMainLooper());

        // 图片编辑按键
        editButton = dialog.findViewById(R.id.btn_edit_img);
        // 清空图片按键
        emptyButton = dialog.findViewById(R.id.btn_empty_img);

        editButton.setOnClickListener(new DebounceClickListener() {
            @Override
            public void onSingleClick(View v) {
                launchEditor(dialog);
            }
        });
        // Styled now and again on every imageFiles change while the dialog lives. Each
        // onCreateDialog adds two change listeners to imageFiles (they take the dialog's context),
        // and onDestroyView removes them.
        updateButtonStyle(getContext(), JsBridge.imageFiles, editButton);
        editStyleListener = ()->updateButtonStyle(dialog.getContext(), JsBridge.imageFiles, editButton);
        JsBridge.imageFiles.addOnChangeListener(editStyleListener);


        // Clearing asks for confirmation first. Only the positive button deletes anything; the
        // negative one just dismisses.
        emptyButton.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("注意");
            builder.setIcon(R.drawable.ic_warning_black_24dp);
            builder.setMessage("确定要清空所有图片？");
            builder.setPositiveButton("确定", (dialogInterface, i) -> {
                // Removes each file from disk, then empties the shared list and sets the activity
                // badge to 0.
                for (File file : JsBridge.imageFiles) {
                    file.delete();
                }
                JsBridge.imageFiles.clear();
                WebViewMonitorActivity.imageBadge.setBadgeNumber(0);
                // The refresh is posted to the main looper. If either static is null, the grid is
                // not refreshed. Once the adapter reports no items, the edit button is disabled,
                // whatever styling ran before.
                if (mainHandler!=null && thumbnailAdapter!=null) {
                    mainHandler.post(()->{
                        thumbnailAdapter.notifyDataSetChanged();
                        if (thumbnailAdapter.getItemCount()==0) {
                            this.editButton.setEnabled(false);
                        }
                    });
                }
            });
            builder.setNegativeButton("取消", (dialogInterface, i) -> dialogInterface.dismiss());
            builder.create().show();
        });
        updateButtonStyle(getContext(), JsBridge.imageFiles, emptyButton);
        emptyStyleListener = ()->updateButtonStyle(dialog.getContext(), JsBridge.imageFiles, emptyButton);
        JsBridge.imageFiles.addOnChangeListener(emptyStyleListener);

        // A tap opens the detail screen in image mode at the position the adapter reports.
        thumbnailAdapter.itemClickListener = index -> {
            // 点击放大预览图片
            Intent intent = new Intent(getActivity(), ContentDetailFileActivity.class);
            intent.putExtra("type", "image");
            intent.putExtra("position", index);
            startActivity(intent);
        };
        // Runs after updateButtonStyle, so an empty adapter disables editButton even when
        // imageFiles is not empty.
        if (thumbnailAdapter.getItemCount()==0) this.editButton.setEnabled(false);

        // Opening the dialog resets the new-image counter, and the badge is set to match it.
        JsBridge.imageCounter = 0;
        WebViewMonitorActivity.imageBadge.setBadgeNumber(JsBridge.imageCounter);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is gone, so its buttons stop following imageFiles.
        JsBridge.imageFiles.listeners.remove(editStyleListener);
        JsBridge.imageFiles.listeners.remove(emptyStyleListener);
    }

    /**
     * Enabled with dark text and the normal background only when files has items, otherwise
     * gray and disabled. Used for the edit and clear buttons of both dialogs. Does nothing to a
     * null button.
     */
    public static void updateButtonStyle(Context context, List files, TextView button) {
        boolean enabled;
        // Both resources are looked up before the null check on button, so context must be
        // non-null on every call.
        int textColor = context.getResources().getColor(R.color.icon_gray);
        Drawable background = context.getResources().getDrawable(R.drawable.text_style_gray);
        if (files.isEmpty()) {
            enabled = false;
        }
        else {
            enabled = true;
            textColor = context.getResources().getColor(R.color.black_text);
            background = context.getResources().getDrawable(R.drawable.text_style);
        }
        if (button!=null) {
            button.setEnabled(enabled);
            button.setTextColor(textColor);
            button.setBackground(background);
        }
    }

    public static File clickedFile;
    // 启动编辑图片
    public static Intent editIntent;

    // 编辑选中的图片
    public final synchronized void launchEditor(Dialog dialog) {
        // editIntent is static and built lazily: the first call creates it with that dialog's
        // context and sets the type extra, and every later call and later dialog reuses the same
        // Intent.
        if (editIntent==null) {
            Context context = dialog.getContext();
            editIntent = new Intent(context, EditImageActivity.class);
            editIntent.putExtra("type", "image");
        }
        // Starts the editor only when some activity resolves the Intent, so startActivity is not
        // called for an Intent that nothing can handle.
        if (editIntent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivity(editIntent);
        }
    }


}
