/*
 * Image file plus a selected flag, false at first, that SelectableImageViewHolder draws as its
 * check icon.
 */
package app.gallery;

import java.io.File;

public class ImageItem {
    public File file;
    public boolean selected=false;

    public ImageItem(File file) {
        this.file = file;
    }
}
