package widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.smartpanics.android.MakroAPP2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The "between dates" filter choice. Once selected it shows a from and a to date, each picked with
 * a date dialog. getDateFrom is the start of the first day, getDateTo the end of the last day (now
 * when that day is today); both are -1 until picked.
 */
public class DateRangeFilterOptionView extends FilterOptionView {

    private long dateFrom = -1, dateTo = -1;
    private final LinearLayout datesRow;

    public DateRangeFilterOptionView(Context context, String title, int filterId) {
        super(context, title, filterId);
        datesRow = new LinearLayout(context);
        // Hidden until the option is selected; setSelected shows and hides it.
        datesRow.setVisibility(GONE);
        TextView from = dateField(context, R.string.date_from, true);
        TextView to = dateField(context, R.string.date_to, false);
        // Width 0 with weight 1 on both fields splits the row evenly between from and to.
        datesRow.addView(from, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        datesRow.addView(to, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(datesRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private TextView dateField(Context context, int hint, boolean isFrom) {
        TextView field = new TextView(context);
        // 12 dp in pixels, e.g. density 2.0 gives 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        field.setPadding(padding, padding, padding, padding);
        field.setHint(hint);
        field.setTextColor(ContextCompat.getColor(context, R.color.filter_option_date));
        field.setOnClickListener(v -> {
            // The dialog opens on today's date.
            Calendar cal = Calendar.getInstance();
            new DatePickerDialog(context, (picker, year, month, day) -> {
                Calendar picked = Calendar.getInstance();
                // clear() zeroes hour, minute, second and millisecond, so picked is the start of
                // the day in the default time zone.
                picked.clear();
                picked.set(year, month, day);
                // Locale.US keeps the digits and separators fixed whatever the device locale is.
                field.setText(new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(picked.getTime()));
                if (isFrom) {
                    dateFrom = picked.getTimeInMillis();
                } else {
                    // Start of the next day minus 1 ms is the last millisecond of the picked day,
                    // e.g. 5 March gives 5 March 23:59:59.999.
                    picked.add(Calendar.DAY_OF_MONTH, 1);
                    long end = picked.getTimeInMillis() - 1, now = System.currentTimeMillis();
                    // Today ends now; a later day stays in the future, which the caller refuses.
                    dateTo = end > now && end - now < 86400000L ? now : end;
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
        });
        return field;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // datesRow is still null while the superclass constructor runs, so a call from there must
        // not reach it.
        if (datesRow != null) datesRow.setVisibility(selected ? VISIBLE : GONE);
    }

    public long getDateFrom() {
        return dateFrom;
    }

    public long getDateTo() {
        return dateTo;
    }
}
