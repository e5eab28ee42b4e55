/*
 * RecyclerView adapter over a caller-owned list of ImageItem, shown in square grid cells with a
 * select icon and a pixel-size caption. Taps on the icon and on the image both go to the single
 * SelectionListener.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selritec.R;
import com.selritec.ui.EditImageActivity;

import java.util.List;

public class SelectableImageAdapter extends RecyclerView.Adapter {
    public List<ImageItem> images;
    public int width;
    public int spacing;
    public int columns;
    public SelectionListener listener;

    public SelectableImageAdapter(List<ImageItem> images, int width, int spacing, int columns) {
        this.images = images;
        this.width = width;
        this.spacing = spacing;
        this.columns = columns;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_image_save, parent, false);
        // Same cell formula as the plain image grid: width 720, 3 columns and spacing 10 give
        // (720-40)/3 = 226.
        int itemSize = (width - (columns + 1)*spacing) / columns;
        return new SelectableImageViewHolder(view, itemSize);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SelectableImageViewHolder holder = (SelectableImageViewHolder) viewHolder;
        ImageItem item = images.get(position);
        holder.bind(item);

        holder.selectIcon.setOnClickListener(v -> {
            // Clicks do nothing while listener is null.
            if (listener != null) {
                boolean selected = item.selected;
                // The icon is chosen from item.selected as it was read before the listener runs,
                // so it shows the opposite of that flag: a selected item gets the unselected icon,
                // and the reverse.
                holder.selectIcon.setImageResource(selected ?
                        R.drawable.ic_check_circle_unselected_24dp:
                        R.drawable.ic_check_circle_selected_24dp);
                listener.onSelectionToggled(item);
            }
        });

        // 点击放大预览图片
        holder.imageView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClicked(item);
            }
        });

        // The caption is the decoded width*height, so a 1920 by 1080 file gives 1920*1080. With no
        // file, or when decoding fails, it stays a bare *. The whole bitmap is decoded again on
        // every bind.
        String size = "*";
        if (item.file!=null) {
            Bitmap bitmap = BitmapFactory.decodeFile(item.file.getPath());
            if (bitmap != null) {
                size = bitmap.getWidth() + "*" + bitmap.getHeight();
            }
        }
        holder.sizeText.setText(size);

    }

    public interface SelectionListener {
        void onSelectionToggled(ImageItem item);

        void onItemClicked(ImageItem item);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}
