/*
 * ViewPager adapter with one page per file. GIFs go in a GifImageView and other files in a
 * ZoomImageView, and Glide loads both. setPrimaryItem records the file on screen in currentFile.
 * getItemPosition marks every page as changed, so any notifyDataSetChanged call rebuilds all pages
 * from the current images list.
 */
package app.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.selritec.utils.ZoomImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import pl.droidsonroids.gif.GifImageView;

public class ImagePagerAdapter extends PagerAdapter {
    public Context context;
    public ArrayList<File> images;
    public LayoutInflater inflater;
    public File currentFile;
    /**
     * Holds only the view of the most recently created GIF page. That may not be the page on
     * screen, because ViewPager also builds neighbouring pages.
     */
    public GifImageView gifImageView;

    // constructor
    public ImagePagerAdapter(Context context, ArrayList<File> images, boolean reverse) {
        this.context = context;
        this.images = images;
        // With reverse set, reverses the list that was passed in, in place, so the caller's list
        // changes order too.
        if (reverse) Collections.reverse(this.images);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by the LinearLayout itself, the same object that instantiateItem
        // returns.
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // 每页一个LinearLayout：GIF用GifImageView，其余用可缩放的ZoomImageView
        LinearLayout page = new LinearLayout(context);
        File file = images.get(position);
        ImageView imageView;
        // The extension check ignores case, so photo.GIF counts as a GIF. A GIF with any other
        // extension goes to ZoomImageView.
        if (file.getName().toLowerCase().endsWith(".gif")) {
            gifImageView = new GifImageView(context);
            imageView = gifImageView;
        } else {
            imageView = new ZoomImageView(context, null);
        }
        page.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // GIF也交给Glide解码播放（纯Java），不走gif库的native解码；
        // 只缩小不放大，原尺寸交给ZoomImageView自己适配和缩放
        Glide.with(context).load(file).downsample(DownsampleStrategy.CENTER_INSIDE).into(imageView);
        container.addView(page);
        return page;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // 当前显示页的文件，删除时用它
        currentFile = images.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // 删除后notifyDataSetChanged要重建各页，否则仍显示已删的图
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page LinearLayout that instantiateItem added to the container.
        container.removeView((LinearLayout) object);
    }
}
