/*
 * Grid cell for a selectable image. It sizes the image view square the same way ImageViewHolder
 * does. bind then shows a checked or unchecked icon from ImageItem.selected and loads the file
 * with Glide.
 */
package app.gallery;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selritec.R;

import app.data.AppContextHolder;

public class SelectableImageViewHolder extends RecyclerView.ViewHolder {

    public ImageView imageView;
    public ImageView selectIcon;
    public TextView sizeText;

    public SelectableImageViewHolder(@NonNull View itemView, int itemWidth) {
        super(itemView);
        imageView = itemView.findViewById(R.id.iv_image);
        //强制设置为一正方形身份显示
        imageView.getLayoutParams().height = itemWidth;
        imageView.getLayoutParams().width = itemWidth;
        selectIcon = itemView.findViewById(R.id.iv_select_img);
        sizeText = itemView.findViewById(R.id.tv_img_size);
    }

    public void bind(ImageItem item) {
        // The icon is set on both branches, so a recycled cell never keeps the previous item's
        // check state.
        if (item.selected) {
            selectIcon.setImageResource(R.drawable.ic_check_circle_selected_24dp);
        } else {
            selectIcon.setImageResource(R.drawable.ic_check_circle_unselected_24dp);
        }
        Glide.with(AppContextHolder.context).load(item.file).into(imageView);
    }
}
