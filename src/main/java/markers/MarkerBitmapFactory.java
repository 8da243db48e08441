/*
 * Builds a marker bitmap on a canvas. At the top is a rounded white label with the name. Below it
 * is a white circle with a pointed tail, holding either the scaled photo or a grey disc with the
 * name's initial. All sizes are in dp scaled by screen density.
 */
package markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Draws a member's map marker: a white pin framing the photo (or the name's initial when there is
 * no photo) with the name under it. Written in the shape of a Kotlin companion object, which is
 * how callers reach it (MarkerBitmapFactory.Companion.create).
 */
public final class MarkerBitmapFactory {

    /**
     * The single instance through which create is called.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /** stamp: callers pass 0; it is not drawn. */
        public Bitmap create(Context context, Bitmap photo, String name, long stamp) {
            float d = context.getResources().getDisplayMetrics().density;
            int photoSize = (int) (40 * d), pad = (int) (3 * d), tip = (int) (8 * d);
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setTextSize(12 * d);
            text.setColor(Color.BLACK);
            text.setTextAlign(Paint.Align.CENTER);
            String label = name == null ? "" : name;
            // Example at density 2: photoSize 80, pad 6, tip 16. The width is the larger of 92 and
            // the label's text width plus 12.
            int width = (int) Math.max(photoSize + 2 * pad, text.measureText(label) + 2 * pad);
            int labelHeight = (int) (16 * d);
            // Height at density 2 is 80 + 12 + 16 + label 32 = 140, so the tail tip at top + 2r +
            // tip lands on the bottom edge.
            Bitmap out = Bitmap.createBitmap(width, photoSize + 2 * pad + tip + labelHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            float cx = width / 2f, top = labelHeight;
            Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
            white.setColor(Color.WHITE);
            white.setShadowLayer(2 * d, 0, 0, 0x55000000);
            canvas.drawRoundRect(new RectF(0, 0, width, labelHeight - 1), 4 * d, 4 * d, white);
            canvas.drawText(label, cx, labelHeight - 4 * d, text);
            // r covers the photo plus padding; the tail leaves the circle at 1.6 r, half r either
            // side of centre.
            float r = photoSize / 2f + pad;
            Path pin = new Path();
            pin.addCircle(cx, top + r, r, Path.Direction.CW);
            pin.moveTo(cx - r / 2, top + r * 1.6f);
            pin.lineTo(cx, top + 2 * r + tip);
            pin.lineTo(cx + r / 2, top + r * 1.6f);
            canvas.drawPath(pin, white);
            if (photo != null) {
                Bitmap scaled = Bitmap.createScaledBitmap(photo, photoSize, photoSize, true);
                canvas.drawBitmap(scaled, cx - photoSize / 2f, top + pad, null);
            } else {
                Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
                circle.setColor(Color.GRAY);
                canvas.drawCircle(cx, top + r, photoSize / 2f, circle);
                text.setColor(Color.WHITE);
                text.setTextSize(20 * d);
                // An empty name shows a question mark; otherwise the first character is shown
                // upper-cased.
                canvas.drawText(label.isEmpty() ? "?" : label.substring(0, 1).toUpperCase(), cx, top + r + 7 * d, text);
            }
            return out;
        }
    }
}
