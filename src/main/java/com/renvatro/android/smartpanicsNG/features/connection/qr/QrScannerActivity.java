/*
 * Runs a camera QR scanner, with a gallery image as a second source, to obtain the connection code
 * that configures the app. Camera hits go through handleResult and, after a 2 second delay with a
 * loading view shown, reach handleQrContent; gallery picks are decoded by readQrFromUri and reach
 * the same method. handleQrContent checks the parsed code against any server address already
 * stored, then either shows an error dialog or returns the raw text to the caller as a RESULT_OK
 * extra. onResume starts the camera and onPause stops it, and the scanning flag they set decides
 * what the back key does.
 */
package com.renvatro.android.smartpanicsNG.features.connection.qr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import base.BaseActivity;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import qrcode.QrContent;
import dialogs.ConfirmDialog;

public class QrScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scanner;
    /**
     * Set true in onResume once the camera has started and false in onPause; onKeyDown reads it.
     */
    private boolean scanning;

    private View loadingView;
    private CardView backButton;

    /**
     * Decodes the first barcode found in the image at the URI. It returns an empty string when the
     * stream fails or nothing decodes, and handleQrContent treats that as a scan error.
     */
    private String readQrFromUri(Uri uri) {
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
            return "";
        }

        // BitmapFactory returns null for data it cannot decode, so getWidth throws here; that
        // exception is caught below and also yields an empty string.
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One packed ARGB int per pixel, row by row; a 1000 by 800 image needs 800000 entries.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            MultiFormatReader reader = new MultiFormatReader();

            return reader.decode(binaryBitmap).getText();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    private void onQrDecoded(Result result) {
        String qrData = result.getText().toString();
        handleQrContent(qrData);
    }

 
    private void onLoadFromGalleryClicked(View view) {
        openGalleryPicker();
    }

    private void onBackClicked(View view) {
        super.onBackPressed();
    }

    /**
     * Static and empty, so after a failed read the dialog closes and the user stays on the scanner
     * to try again.
     */
    private static void onScanErrorDismissed(Object data) {
        // No-op
    }

    /**
     * Unlike a failed read, a rejected or incomplete code closes the scanner.
     */
    private void onInvalidQrDismissed(Object data) {
        finish();
    }

    private void onInvalidTypeDismissed(Object data) {
        finish();
    }

    private void onUnconfiguredQrDismissed(Object data) {
        finish();
    }

    private void handleQrContent(String qrData) {
    
        // An empty string comes from a failed gallery decode.
        if (qrData.isEmpty()) {
            new ConfirmDialog(this, null, getString(R.string.msg_error_qr), false, null, QrScannerActivity::onScanErrorDismissed).show();
            return;
        }

        QrContent qrContent = QrContent.parse(qrData);
        // Joins protocol and host with "://" and leaves the port out, so it can be compared with
        // the stored server address.
        String server = qrContent.getProtocol() + "://" + qrContent.getIp();


        // When a server is already stored, the code must carry a host and port, point at that
        // exact server, and carry both a type id and a type name. With no stored server, only host
        // and port are required.
        if (RenvaTroApplication.getServerConfig().getServerAddress() != null) {
            if (qrContent.getIp().isEmpty() ||
                    qrContent.getPort().isEmpty() ||
                    RenvaTroApplication.getServerConfig().getServerAddress() != null && !server.equals(RenvaTroApplication.getServerConfig().getServerAddress())
            ) {
                new ConfirmDialog(this, null, getString(R.string.incorrect_qr), false, null, this::onInvalidQrDismissed).show();
                return;
            }

            if (qrContent.getTypeId().isEmpty() || qrContent.getTypeName().isEmpty()) {
                new ConfirmDialog(this, null, getString(R.string.incorrect_type_qr), false, null, this::onInvalidTypeDismissed).show();
                return;
            }

        } else {
            if (qrContent.getIp().isEmpty() || qrContent.getPort().isEmpty()) {
                new ConfirmDialog(this, null, getString(R.string.incorrect_qr), false, null, this::onUnconfiguredQrDismissed).show();
                return;
            }
        }


        // The caller receives the raw QR text under "code", not the parsed fields.
        Bundle params = new Bundle();
        params.putString("code", qrData);
        Intent intent = new Intent();
        intent.putExtras(params);
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public void handleResult(Result result) {
        // A Handler made with no arguments posts to the looper of the calling thread.
        Handler handler = new Handler();
        loadingView.setVisibility(View.VISIBLE);
        // The decoded result is handled only after 2 seconds; the loading view stays up meanwhile.
        handler.postDelayed(() -> onQrDecoded(result), 2000);
    }

    public void openGalleryPicker() {
        // Request code 100 is the one onActivityResult checks for.
        startActivityForResult(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                100
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                // readQrFromUri never returns null, so handleQrContent always gets a string to
                // test.
                Uri selectedImage = data.getData();
                String qrData = readQrFromUri(selectedImage);
                handleQrContent(qrData);
            }
        }
    }

 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);

        // Restricts the scanner to QR codes, so other barcode formats are not reported.
        List<BarcodeFormat> formats = new ArrayList<>(Collections.singletonList(BarcodeFormat.QR_CODE));

        this.setupWindow();

        scanner = new ZXingScannerView(this);
        scanner.setFormats(formats);

        loadingView = findViewById(R.id.view_loading);

        backButton = findViewById(R.id.btn_volver);
        CardView galleryButton = findViewById(R.id.qr_btn_load_from_gallery);

        ViewGroup contentFrame = findViewById(R.id.fl_content_frame);
        // The scanner view is created in code and placed inside the layout's content frame.
        contentFrame.addView(scanner);

        TextView tvAppVersion = findViewById(R.id.tvAppVersion);
        tvAppVersion.setText(getString(R.string.app_name) + " V24.09.20");

        galleryButton.setOnClickListener(this::onLoadFromGalleryClicked);
        backButton.setOnClickListener(this::onBackClicked);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen while the camera runs; otherwise it re-runs onResume, which
        // either finishes or starts the camera again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (scanning) {
                finish();
            } else {
                onResume();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before the camera stops, so a back press after pausing takes the onResume path.
        scanning = false;
        scanner.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();

     
        SharedPreferences preferences = getSharedPreferences("CONFIG", MODE_PRIVATE);
        // A true value means configuration is already finished, and the scanner closes itself.
        boolean configFinished = preferences.getBoolean("CONFIG_FINISHED", false);

        // Reaching this screen after configuration has finished closes it right away, also when
        // returning from the gallery picker.
        if (configFinished) {
            finish();
        } else {
   
            if (Build.MANUFACTURER.toLowerCase().contains("huawei")) {
         
                scanner.setAspectTolerance(0.5f);
            }

            scanner.setAspectTolerance(0.2f);
            // The result handler has to be attached before startCamera so that decoded codes reach
            // handleResult.
            scanner.setResultHandler(this);
            scanner.setAutoFocus(true);
            scanner.startCamera();
            scanning = true;
        }
    }
}
