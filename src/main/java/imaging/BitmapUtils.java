package imaging;

import android.graphics.Bitmap;

/** Bitmap helpers for map markers. */
public class BitmapUtils {

    /** The bitmap scaled (filtered) to width x height. */
    public static Bitmap scaleBitmap(Bitmap src, int width, int height) {
        return Bitmap.createScaledBitmap(src, width, height, true);
    }
}
