package com.renvatro.android.smartpanicsNG.features.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.smartpanics.android.MakroAPP2.R;

import java.io.File;

import common.AlertIconsTask;

/**
 * An alert option's icon: the icon file common.AlertIconsTask downloaded for its format (alert code or name), or a
 * plain placeholder while there is none.
 */
public class IconButton extends AppCompatImageView {

    private String iconPath;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The path is recorded even when the file is missing, so getIconPath may name a file that does
     * not exist yet.
     */
    public void setIconFormat(String format) {
        File file = AlertIconsTask.iconFile(getContext(), format);
        iconPath = file.getAbsolutePath();
        // Existence is checked only here; a later download shows only after this is called again.
        if (file.exists()) {
            setImageBitmap(BitmapFactory.decodeFile(iconPath));
        } else {
            setImageResource(R.drawable.ic_alert_option);
        }
    }

    public String getIconPath() {
        return iconPath;
    }
}
