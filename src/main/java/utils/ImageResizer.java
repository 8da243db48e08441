/*
 * Decodes the file, scales it by one factor capped at 1 so it never grows, and writes it back over
 * the same path as a JPEG at quality 90; a file that cannot be decoded is left as it is.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

/** Shrinks a JPEG file in place so that it fits in the given size, keeping its proportions. */
public class ImageResizer {
    private final String path;

    public ImageResizer(String path) {
        this.path = path;
    }

    public void resize(int maxWidth, int maxHeight) {
        Bitmap source = path == null ? null : BitmapFactory.decodeFile(path);
        if (source == null) {
            return;
        }
        // For a 4000×3000 image fitted into 1024×1024, the scale is min(0.256, 0.341) = 0.256,
        // which gives 1024×768.
        float scale = Math.min(1f, Math.min((float) maxWidth / source.getWidth(), (float) maxHeight / source.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
        try (FileOutputStream out = new FileOutputStream(path)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
}
