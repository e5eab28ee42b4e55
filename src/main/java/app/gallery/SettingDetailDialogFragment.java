/*
 * Full-width bottom dialog of eight setting rows. Tapping a row reports its SettingItem to
 * listener and then dismisses the dialog. The cl_third rows send update, userAgreement, privacy
 * and about. The cl_second rows send myEnshrine, history, addUrl and refresh. No row sends toMore.
 */
package app.gallery;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.selritec.R;

public class SettingDetailDialogFragment extends DialogFragment {
    public static enum SettingItem {
        update, userAgreement, privacy, about, toMore, myEnshrine, history, addUrl,refresh;
    }

    public interface OnSettingItemClickListener {
        void onSettingSelected(SettingItem item);
    }

    /**
     * Must be set before any tap, because each handler calls it without a null check.
     */
    public OnSettingItemClickListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // 使用自定义样式
        Dialog dialog = new Dialog(getActivity(), R.style.setting_dialog);
        // Must come before setContentView, because requesting a window feature after content has
        // been added throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_setting_detail);
        dialog.setCanceledOnTouchOutside(true); // 点击外部可取消
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Bottom gravity with MATCH_PARENT width sets the dialog along the screen's bottom edge,
        // and WRAP_CONTENT lets its height follow the rows.
        lp.gravity = Gravity.BOTTOM; // 底部显示
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度全屏
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度自适应
        window.setAttributes(lp);

        // Each handler reports first and dismisses second, so the listener runs while the dialog
        // is still showing.
        dialog.findViewById(R.id.cl_third_first).setOnClickListener(v -> {
            listener.onSettingSelected(SettingItem.update);
            dismiss();
        });
        dialog.findViewById(R.id.cl_third_two).setOnClickListener(v -> {
            listener.onSettingSelected(SettingItem.userAgreement);
            dismiss();
        });
        dialog.findViewById(R.id.cl_third_three).setOnClickListener(v -> {
            listener.onSettingSelected(SettingItem.privacy);
            dismiss();
        });
        dialog.findViewById(R.id.cl_third_four).setOnClickListener(v -> {
            listener.onSettingSelected(SettingItem.about);
            dismiss();
        });


        // Second group of rows, sending the collection, history, add-URL and refresh items.
        dialog.findViewById(R.id.cl_second_frist).setOnClickListener(v -> {
            listener.onSettingSelected(SettingItem.myEnshrine);
            dismiss();
        });
        dialog.findViewById(R.id.cl_second_second).setOnClickListener(v -> {
            listener.onSettingSelected(SettingItem.history);
            dismiss();
        });
        dialog.findViewById(R.id.cl_second_third).setOnClickListener(v -> {
            listener.onSettingSelected(SettingItem.addUrl);
            dismiss();
        });
        dialog.findViewById(R.id.cl_second_fourth).setOnClickListener(v -> {
            listener.onSettingSelected(SettingItem.refresh);
            dismiss();
        });
        return dialog;
    }
}
