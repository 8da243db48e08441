/*
 * Downloads each ImageDownload in turn on a background thread. A failure is logged and the loop
 * moves on. onPostExecute then runs on the UI thread, reloads the application's images and tells
 * the listener, even when every download failed. The static download also serves AlertIconsTask;
 * it writes to a .part file and renames it over the target only after a complete read.
 */
package common;

import android.os.AsyncTask;
import android.util.Log;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.ImageDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images to their files, then reloads the application's images and tells the listener.
 * A failed image keeps its previous file.
 */
public class ImageDownloadTask extends AsyncTask<ImageDownload, Void, Void> {

    /**
     * May be null; onPostExecute checks before calling it.
     */
    private final ImageDownloadListener listener;

    public ImageDownloadTask(ImageDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(ImageDownload... downloads) {
        for (ImageDownload download : downloads) {
            try {
                download(download.getUrl(), new File(download.getFilePath()));
            } catch (IOException e) {
                Log.w("ImageDownloadTask", download.getUrl() + ": " + e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        RenvaTroApplication.getInstance().loadImages();
        if (listener != null) {
            listener.onDownloadComplete();
        }
    }

    /** Fetches url into file; the file is replaced only by a complete download. */
    public static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read are limited to 15 s and 30 s.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200, redirects included, is an error, so the old file stays.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The temporary file sits beside the target, so the rename stays in the same folder.
            File part = new File(file.getPath() + ".part");
            // Its result is not checked; a folder that cannot be made shows up as an IOException
            // from FileOutputStream.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The target is replaced only here, after the whole body is written. If the rename
            // fails, the .part file is left behind.
            if (!part.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }
}
