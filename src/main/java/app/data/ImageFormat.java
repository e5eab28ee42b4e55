/*
 * Lowercase names of five image file types, matching their usual file extensions.
 */
package app.data;

public enum ImageFormat {
    jpg, png, bmp, gif, ico;
}
