/*
 * Builds square image cells for the files in JsBridge.imageFiles. It reads that shared list on
 * every count and bind, and reports taps through an optional listener.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selritec.R;

import app.monitor.webview.JsBridge;

import java.io.File;

/**
 * Grid adapter over JsBridge.imageFiles that shows the newest file first.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {

    public int width;
    public int spacing;
    public int spanCount;
    /**
     * While null, taps on a cell do nothing.
     */
    public OnItemClickListener itemClickListener; // 点击事件

    public ImageAdapter(int width, int spacing, int spanCount) {
        this.width = width;
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        // Cell side is the width left after the spanCount + 1 gaps, split evenly. For example,
        // width 1080, spacing 10 and 3 columns give (1080 - 40) / 3 = 346.
        int itemWidth = (width - spacing * (spanCount + 1)) / spanCount;
        return new ImageViewHolder(view, itemWidth);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        // Position 0 maps to the last list entry. With 5 files, position 0 shows index 4 and
        // position 4 shows index 0.
        int index = JsBridge.imageFiles.size() - 1 - position;
        File file = JsBridge.imageFiles.get(index);
        holder.loadImage(file);
        holder.imageView.setOnClickListener(view -> {
            if (itemClickListener != null) {
                // Passes the adapter position, not the list index, so a receiver that looks up the
                // file must apply the same reversal.
                itemClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return JsBridge.imageFiles.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
