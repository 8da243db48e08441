package widgets;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.smartpanics.android.MakroAPP2.R;

/**
 * One choice of a filter list: a title row that shows as selected through its state drawables
 * (View.setSelected reaches the title too). filterId tells the choices apart.
 */
public class FilterOptionView extends LinearLayout {

    private final String title;
    private final int filterId;

    public FilterOptionView(Context context, String title, int filterId) {
        super(context);
        this.title = title;
        this.filterId = filterId;
        // Vertical, so rows a subclass adds, such as the dates row, stack under the title.
        setOrientation(VERTICAL);
        // Clickable so taps give the background its pressed state.
        setClickable(true);
        setBackgroundResource(R.drawable.filter_option_background);
        // 12 dp in pixels, e.g. 36 px at density 3.0.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setPadding(padding, padding, padding, padding);
        // A color state list, so the text color follows the selected state passed down from this
        // view.
        titleView.setTextColor(ContextCompat.getColorStateList(context, R.color.filter_option_text));
        addView(titleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public int getFilterId() {
        return filterId;
    }

    public String getTitle() {
        return title;
    }
}
