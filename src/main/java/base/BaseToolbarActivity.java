package base;

import androidx.appcompat.widget.Toolbar;

import com.smartpanics.android.MakroAPP2.R;

/** A screen whose layout holds its own toolbar (id toolbar): the screen's title and a back arrow. */
public abstract class BaseToolbarActivity extends BaseActivity {

    /** Call after setContentView. The layout's toolbar takes the place of the window's action bar. */
    protected void setupToolbar() {
        setupWindow();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Without a toolbar in the layout, the screen has no title bar, since setupWindow hid the
        // action bar.
        if (toolbar == null) return;
        toolbar.setTitle(getTitle());
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }
}
