/*
 * Shows the GIF files in JsBridge.gifFiles as a three-column grid in a full-width bottom dialog
 * with a banner ad. Its edit button opens EditImageActivity, and its clear button deletes every
 * file after a confirmation. onCreateDialog builds the views and keeps both buttons styled through
 * ImagePickerDialog.updateButtonStyle and change listeners on gifFiles. It also sets
 * JsBridge.gifCounter and the gifBadge to zero. onDestroyView takes the listeners off again.
 */
package app.gallery;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

/**
 * Bottom dialog with the image grid, an edit button and a clear-all button. imageAdapter is
 * static, so it points at the grid of the most recently created dialog; NotifyDataChangedTask
 * reaches the grid this way.
 */
public class ImageListDialogFragment extends DialogFragment {
    public static ImageGridAdapter imageAdapter;
    public RecyclerView recyclerView;
    public FrameLayout bannerContainer;
    /**
     * Main-thread handler used to post the grid refresh after clearing. onCreateDialog replaces it
     * on every build.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    public TextView editButton;
    public TextView emptyButton;
    /**
     * The two listeners this dialog adds to gifFiles; onDestroyView removes them.
     */
    public FileCache.OnChangeListener editStyleListener;
    public FileCache.OnChangeListener emptyStyleListener;

    /**
     * Order matters here. The buttons must be found before they are styled, and the adapter must
     * exist before its listener is set and before the item count check near the end.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // 使用自定义样式
        Dialog dialog = new Dialog(getActivity(), R.style.setting_dialog);
        // Must come before setContentView, because requesting a window feature after content has
        // been added throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_bitmap_list_dialog);
        dialog.setCanceledOnTouchOutside(true); // 点击外部可取消
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM; // 底部显示
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度全屏
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度自适应
        // Writes the bottom gravity, full width and wrapped height back to the window.
        window.setAttributes(lp);
        recyclerView = dialog.findViewById(R.id.rly_image_fragment);
        recyclerView.setHasFixedSize(true);
        app.util.Utils.disableOverScroll(recyclerView);

        //banner
        bannerContainer = dialog.findViewById(R.id.banner_container);
        new BannerAd().loadAd(getActivity(), bannerContainer);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        // The 3 columns here match the GridLayoutManager span, and the 10 and 3 match the values
        // given to GridSpacingDecoration.
        imageAdapter = new ImageGridAdapter(Utils.AppContext.getScreenWidth(getActivity()), 10, 3); // 每行3图片，间距10
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(imageAdapter);
        recyclerView.addItemDecoration(new GridSpacingDecoration(10, 3));
        mainHandler = new Handler(Looper.getMainLooper());
        editButton = dialog.findViewById(R.id.btn_edit_img);
        emptyButton = dialog.findViewById(R.id.btn_empty_img);
        // Debounced, so a quick double tap opens EditImageActivity only once.
        editButton.setOnClickListener(new DebounceClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(dialog.getContext(), EditImageActivity.class);
                intent.putExtra("type", "gif");
                startActivity(intent);
            }
        });

        // Styles the button once for the list as it is now. The listener added below covers later
        // changes.
        ImagePickerDialog.updateButtonStyle(getContext(), JsBridge.gifFiles, editButton);
        // Re-styles the edit button whenever the shared file list changes, so it reflects the list
        // while the dialog is open (with the dialog's context); onDestroyView removes the listener.
        editStyleListener = () -> ImagePickerDialog.updateButtonStyle(dialog.getContext(), JsBridge.gifFiles, editButton);
        JsBridge.gifFiles.addOnChangeListener(editStyleListener);
        emptyButton.setOnClickListener(v -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("注意");
            builder.setIcon(R.drawable.ic_warning_black_24dp);
            builder.setMessage("确定要清空所有图片？");
            // Deletes each file on disk, then empties the shared list and sets the badge to 0. The
            // grid refresh is posted to the main thread.
            builder.setPositiveButton("确定", (dialogInterface, which) -> {
                for (File file : JsBridge.gifFiles) {
                    file.delete();
                }
                JsBridge.gifFiles.clear();
                WebViewMonitorActivity.gifBadge.setBadgeNumber(0);
                // The refresh is skipped if either static is null.
                if (mainHandler != null && imageAdapter != null) {
                    mainHandler.post(() -> {
                        imageAdapter.notifyDataSetChanged();
                        // After the refresh, the edit button is disabled if the grid is empty.
                        if (imageAdapter.getItemCount() == 0) {
                            editButton.setEnabled(false);
                        }
                    });
                }
            });

            builder.setNegativeButton("取消", (dialogInterface, which) -> dialogInterface.dismiss());
            builder.create().show();
        });

        // Same pattern as the edit button: style once now, then follow changes to gifFiles through
        // a listener.
        ImagePickerDialog.updateButtonStyle(getContext(), JsBridge.gifFiles, emptyButton);
        emptyStyleListener = () -> ImagePickerDialog.updateButtonStyle(dialog.getContext(), JsBridge.gifFiles, emptyButton);
        JsBridge.gifFiles.addOnChangeListener(emptyStyleListener);
        // Tapping a cell opens ContentDetailFileActivity with type gif and the tapped adapter
        // position.
        imageAdapter.listener = position -> {
            Intent intent = new Intent(getActivity(), ContentDetailFileActivity.class);
            intent.putExtra("type", "gif");
            intent.putExtra("position", position);
            startActivity(intent);
        };
        // Edit starts disabled when there is nothing to edit.
        if (imageAdapter.getItemCount() == 0) {
            editButton.setEnabled(false);
        }
        // Each time the dialog is built, the counter is set to 0 and that value is shown on
        // WebViewMonitorActivity.gifBadge.
        JsBridge.gifCounter = 0;
        WebViewMonitorActivity.gifBadge.setBadgeNumber(JsBridge.gifCounter);
        return dialog;
    }

    /**
     * Removes the listeners directly from gifFiles.listeners. Each build adds a fresh pair, so
     * this keeps earlier dialogs' listeners from piling up.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is gone, so its buttons stop following gifFiles.
        JsBridge.gifFiles.listeners.remove(editStyleListener);
        JsBridge.gifFiles.listeners.remove(emptyStyleListener);
    }
}
