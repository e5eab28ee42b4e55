package app.data;

public class ImageConfigHolder {

    public static ImageConfig imageConfig;

    static {
        new ImageConfig();
        // Created once when the class loads, which ImageViewHolder's static block triggers.
        imageConfig = new ImageConfig();
    }
}
