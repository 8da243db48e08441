/*
 * Encodes a connection JSON as a 300 by 300 QR image with ZXing and saves it as a PNG in the
 * activity's cache directory. It then hands the file's URI to QrScannerActivity as the result of
 * its gallery pick. The activity must read the code from the image, return the text under "code"
 * and finish. NATIVE graphics mode gives real Bitmap pixels and real PNG compression, which the
 * decoding needs.
 */
package com.renvatro.android.smartpanicsNG.features.connection.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.smartpanics.android.MakroAPP2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScannerActivityTest {

    @Test
    public void qrCodePickedFromTheGalleryIsReadAndHandedBack() throws Exception {
        String code = "{\"protocol\":\"http\",\"ip\":\"127.0.0.1\",\"port\":\"8080\"}";
        // Each true cell of the matrix is a dark module, and the 300 by 300 size includes the
        // quiet margin.
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                // True cells become black and false cells white, which gives a scannable QR image.
                image.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        QrScannerActivity activity = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
        File file = new File(activity.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        activity.findViewById(R.id.qr_btn_load_from_gallery).performClick();
        // The gallery button starts a pick for a result; the captured intent is passed back so the
        // result matches that request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultIntent().getStringExtra("code"));
    }
}
