package app.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import pl.droidsonroids.gif.GifImageView;

/**
 * Pages through image files.
 */
public class ImagePagerAdapter extends PagerAdapter {
    public Context context;
    public ArrayList<File> images;
    public LayoutInflater inflater;
    public File currentFile;
    public GifImageView gifImageView;

    // constructor
    public ImagePagerAdapter(Context activity, ArrayList<File> imagePaths, boolean reverse) {
        this.context = activity;
        this.images = imagePaths;
        // Reverses the list that was passed in, in place, so the caller's list changes order too.
        Collections.reverse(this.images);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Every page object must be a LinearLayout, or this cast throws.
        container.removeView((LinearLayout) object);
    }
}
