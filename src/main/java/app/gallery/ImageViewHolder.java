/*
 * One grid cell. The constructor forces the image view to a square of the given side, and
 * loadImage fills it through Glide using the static AppContextHolder context.
 */
package app.gallery;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selritec.R;

import app.data.AppContextHolder;

import java.io.File;

@SuppressLint("NonConstantResourceId")
public class ImageViewHolder extends RecyclerView.ViewHolder {

    public ImageView imageView;

    public ImageViewHolder(@NonNull View itemView, int itemWidth) {
        super(itemView);
        imageView = itemView.findViewById(R.id.iv_image);
        //强制设置为一正方形身份显示
        imageView.getLayoutParams().height = itemWidth;
        imageView.getLayoutParams().width = itemWidth;

    }

    /**
     * Glide cancels any earlier load into this view, so a recycled cell shows only its new file.
     */
    public void loadImage(File file) {
        Glide.with(AppContextHolder.context).load(file).into(imageView);
    }
}
