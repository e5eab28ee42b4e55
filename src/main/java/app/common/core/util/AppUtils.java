/*
 * Maps an HTTP Content-Type to an ImageFormat and gives the current application. It also keeps
 * WebView reflection fields that are found once and then reused.
 */
package app.common.core.util;

import android.app.Application;

import java.lang.reflect.Field;

import app.data.ImageFormat;

public class AppUtils {

    public static class Common {
        // WebView 内部字段，反射查找一次后复用
        public static Field providerField;
        public static Field contentsClientAdapterField;
        public static Field webChromeClientField;

        /**
         * 由 Content-Type 得到图片格式，不是图片时返回 null
         */
        public static ImageFormat getImageType(String contentType) {
            // The match is case-insensitive. Example: "IMAGE/JPEG; charset=x" returns jpg,
            // "image/svg+xml" returns null and "text/png" returns null, because the image/ prefix
            // is checked first.
            String type = contentType.toLowerCase();
            if (!type.startsWith("image/")) {
                return null;
            }
            // The checks run in order, so the first matching substring decides the format.
            if (type.contains("gif")) {
                return ImageFormat.gif;
            } else if (type.contains("png")) {
                return ImageFormat.png;
            } else if (type.contains("jpeg") || type.contains("jpg")) {
                return ImageFormat.jpg;
            } else if (type.contains("bmp")) {
                return ImageFormat.bmp;
            } else if (type.contains("icon")) {
                return ImageFormat.ico;
            }
            return null;
        }

        /**
         * Passes the call on to common.util.AppUtils.getApplication.
         */
        public static Application currentApplication() {
            return common.util.AppUtils.getApplication();
        }
    }
}
