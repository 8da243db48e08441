package utils;

import android.graphics.BitmapFactory;

import java.io.File;

/** File checks before a picture is sent. */
public class FileUtils {
    /** True when the file exists, is not empty and holds a readable image. */
    public static boolean isValid(File file) {
        if (file == null || !file.isFile() || file.length() == 0) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixels are loaded; an undecodable file leaves no
        // positive size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
