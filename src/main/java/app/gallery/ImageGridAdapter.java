/*
 * RecyclerView adapter that shows the images in JsBridge.gifFiles, newest first, in square cells
 * sized from the grid width. Taps on an image are reported through the optional ItemClickListener.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selritec.R;

import app.monitor.webview.JsBridge;

public class ImageGridAdapter extends RecyclerView.Adapter {

    public ItemClickListener listener;
    public int width;
    public int spacing;
    public int columns;


    public ImageGridAdapter(int width, int spacing, int columns) {
        this.width = width;
        this.spacing = spacing;
        this.columns = columns;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_image, parent, false);
        // Each cell gets what remains of width after columns+1 gaps, split evenly and rounded
        // down: width 1080, 3 columns and spacing 10 give (1080-40)/3 = 346.
        int itemSize = (width - (columns + 1)*spacing) / columns;
        // 创建带尺寸的ViewHolder
        return new ImageViewHolder(view, itemSize);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ImageViewHolder holder = (ImageViewHolder) viewHolder;
        // 最新的图片出现在最上头
        int index = JsBridge.gifFiles.size() - 1 - position;
        // The order is reversed: with 5 files, position 0 shows index 4 and position 4 shows index
        // 0.
        holder.loadImage(JsBridge.gifFiles.get(index));
        holder.imageView.setOnClickListener(v -> {
            if (listener != null) {
                // Reports the display position, not the index into gifFiles.
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return JsBridge.gifFiles.size();
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
