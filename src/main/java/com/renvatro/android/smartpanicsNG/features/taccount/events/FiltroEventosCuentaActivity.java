/*
 * Lets the user pick one event-type option and one date or count option, then hands the choice
 * back to the calling screen as result extras. `onCreate` inflates the layout and calls
 * `initViews`, which builds the option views into two layouts. Each group has a click listener
 * that keeps exactly one highlighted view in `selectedType` or `selectedDate`. The filter button
 * calls `sendFilterResult` only once both are set. That method turns the chosen ids into alert,
 * type, limit and time-range values, using -1 or an empty string for "no filter". It then returns
 * them with `RESULT_OK` and closes the screen.
 */
package com.renvatro.android.smartpanicsNG.features.taccount.events;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.smartpanics.android.MakroAPP2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import base.BaseSecondaryActivity;

import widgets.DateRangeFilterOptionView;
import widgets.FilterOptionView;

public class FiltroEventosCuentaActivity extends BaseSecondaryActivity {

    static final String TAG = "FiltroEventosCuentaActivity";
    /**
     * Type ids (1–6) are matched against the selected type view and date ids (7–10) against the
     * selected date view, each in its own switch in `sendFilterResult`, so values only need to be
     * distinct within a group.
     */
    private final int FILTER_ID_ALL = 1;
    private final int FILTER_ID_EMERGENCY = 2;
    private final int FILTER_ID_NON_EMERGENCY = 3;
    private final int FILTER_ID_TYPE_ONE = 4;
    private final int FILTER_ID_TYPE_TWO = 5;
    private final int FILTER_ID_TYPE_BOTH = 6;
    private final int FILTER_ID_LIMIT_20 = 10;
    private final int FILTER_ID_LIMIT_100 = 7;
    private final int FILTER_ID_MONTH_TODAY = 8;
    private final int FILTER_ID_BETWEEN_DATES = 9;

    LinearLayout typeLayout;
    LinearLayout dateLayout;
    List<FilterOptionView> typeOptions;
    List<FilterOptionView> dateOptions;
    /**
     * Null until the user taps an option in that group; the filter button refuses to continue
     * while either is null.
     */
    FilterOptionView selectedType;
    FilterOptionView selectedDate;
    AppCompatButton filterButton;

    private void sendFilterResult(FilterOptionView type, FilterOptionView date) {

        // -1 and "" mean "no filter" for that field; for example, choosing the "all" type leaves
        // `alertFilter` at -1 and `typeFilter` at "".
        int alertFilter = -1, limitFilter = -1;
        String typeFilter = "";
        long timeFrom = -1, timeTo = -1;

        // A type id sets either `alertFilter` (1 emergency, 0 non-emergency) or `typeFilter` as a
        // comma-separated list, never both.
        switch (type.getFilterId()) {
            case FILTER_ID_ALL:
                break;
            case FILTER_ID_EMERGENCY:
                alertFilter = 1;
                break;
            case FILTER_ID_NON_EMERGENCY:
                alertFilter = 0;
                break;
            case FILTER_ID_TYPE_ONE:
                typeFilter = "1";
                break;
            case FILTER_ID_TYPE_TWO:
                typeFilter = "2";
                break;
            case FILTER_ID_TYPE_BOTH:
                typeFilter = "1,2";
                break;
        }

        // A date option sets either a count limit or a time window, and the other stays at -1.
        switch (date.getFilterId()) {
            case FILTER_ID_LIMIT_20:
                limitFilter = 20;
                break;
            case FILTER_ID_LIMIT_100:
                limitFilter = 100;
                break;
            case FILTER_ID_MONTH_TODAY:
                // Month to date: `timeTo` is now, and `timeFrom` is midnight on day 1 of the
                // current month in the default time zone. Milliseconds are not cleared, so a call
                // at 10:30:12.345 gives a `timeFrom` ending in 00:00:00.345.
                Calendar cal = Calendar.getInstance();
                timeTo = cal.getTimeInMillis();
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                timeFrom = cal.getTimeInMillis();
                break;
            case FILTER_ID_BETWEEN_DATES:
                timeFrom = ((DateRangeFilterOptionView) date).getDateFrom();
                timeTo = ((DateRangeFilterOptionView) date).getDateTo();
                // The range is rejected if either end is unset (-1), the end is before the start,
                // or the end lies after now. The toast plus return keeps the screen open with no
                // result set.
                if (timeFrom == -1 || timeTo == -1 || timeTo < timeFrom || timeTo > (new Date().getTime())) {
                    Toast.makeText(this, R.string.range_invalid_android, Toast.LENGTH_LONG).show();
                    return;
                }
                break;
        }

        Intent intent = new Intent();
        String dateString;

        // The display name joins the type title with either the date option's title or the range
        // formatted as "dd-MM-yyyy - dd-MM-yyyy"; `Locale.US` keeps the digits ASCII whatever the
        // device locale.
        if (date.getFilterId() == FILTER_ID_BETWEEN_DATES) {
            SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            dateString = fmt.format(new Date(timeFrom)) + " - " + fmt.format(new Date(timeTo));
            dateString = type.getTitle() + ", " + dateString;
        } else
            dateString = type.getTitle() + ", " + date.getTitle();

        // The caller reads these keys; `FILTER_DATE_FROM`/`FILTER_DATE_TO` are -1 unless a time
        // window was chosen.
        intent.putExtra("FILTER_NAME", dateString);
        intent.putExtra("FILTER_ALERT", alertFilter);
        intent.putExtra("FILTER_LIMIT", limitFilter);
        intent.putExtra("FILTER_TYPE", typeFilter);
        intent.putExtra("FILTER_DATE_FROM", timeFrom);
        intent.putExtra("FILTER_DATE_TO", timeTo);

        // The result must be set before `finish()` so it is delivered to the activity that started
        // this one.
        setResult(RESULT_OK, intent);
        finish();
    }

    protected void initViews() {
        typeLayout = findViewById(R.id.layout_type);
        dateLayout = findViewById(R.id.layout_date);

        filterButton = findViewById(R.id.button_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedType != null && selectedDate != null)
                    sendFilterResult(selectedType, selectedDate);
                else
                    Toast.makeText(FiltroEventosCuentaActivity.this, R.string.filter_incomplete_android, Toast.LENGTH_LONG).show();
            }
        });

        typeOptions = new ArrayList<>();

        // Single selection per group: the old view is unhighlighted before the new one is
        // highlighted, and tapping the current choice does nothing, so it cannot be cleared.
        View.OnClickListener typeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterOptionView oldSelect = selectedType;
                FilterOptionView newSelect = (FilterOptionView) v;
                if (oldSelect != newSelect) {
                    if (oldSelect != null) {
                        oldSelect.setSelected(false);
                    }
                    selectedType = newSelect;
                    selectedType.setSelected(true);
                }
            }
        };

        View.OnClickListener dateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterOptionView oldSelect = selectedDate;
                FilterOptionView newSelect = (FilterOptionView) v;
                if (oldSelect != newSelect) {
                    if (oldSelect != null) {
                        oldSelect.setSelected(false);
                    }
                    selectedDate = newSelect;
                    selectedDate.setSelected(true);
                }
            }
        };

        // The order of `addView` calls sets the on-screen order of the options.
        FilterOptionView allOption = new FilterOptionView(this, getString(R.string.all), FILTER_ID_ALL);
        typeOptions.add(allOption);
        typeLayout.addView(allOption);

        FilterOptionView emergencyOption = new FilterOptionView(this, getString(R.string.emergency), FILTER_ID_EMERGENCY);
        typeOptions.add(emergencyOption);
        typeLayout.addView(emergencyOption);

        FilterOptionView nonEmergencyOption = new FilterOptionView(this, getString(R.string.non_emergency), FILTER_ID_NON_EMERGENCY);
        typeOptions.add(nonEmergencyOption);
        typeLayout.addView(nonEmergencyOption);

        dateOptions = new ArrayList<>();

        FilterOptionView limit20Option = new FilterOptionView(this, getString(R.string.events_20_android), FILTER_ID_LIMIT_20);
        dateOptions.add(limit20Option);
        dateLayout.addView(limit20Option);

        FilterOptionView limit100Option = new FilterOptionView(this, getString(R.string.events_100), FILTER_ID_LIMIT_100);
        dateOptions.add(limit100Option);
        dateLayout.addView(limit100Option);

        FilterOptionView monthTodayOption = new FilterOptionView(this, getString(R.string.month_up_today), FILTER_ID_MONTH_TODAY);
        dateOptions.add(monthTodayOption);
        dateLayout.addView(monthTodayOption);

        // `sendFilterResult` casts to `DateRangeFilterOptionView` only for
        // `FILTER_ID_BETWEEN_DATES`, so that id must stay on a view of this type.
        DateRangeFilterOptionView betweenDatesOption = new DateRangeFilterOptionView(this, getString(R.string.between_dates), FILTER_ID_BETWEEN_DATES);
        dateOptions.add(betweenDatesOption);
        dateLayout.addView(betweenDatesOption);

        // Listeners are attached after every option exists, so each group shares one listener
        // instance.
        for (FilterOptionView b : typeOptions)
            b.setOnClickListener(typeClickListener);

        for (FilterOptionView b : dateOptions)
            b.setOnClickListener(dateClickListener);

        // `Color.parseColor` throws `IllegalArgumentException` if the text_color resource is not a
        // parseable color string.
        TextView textView = findViewById(R.id.textView5);
        textView.setTextColor(Color.parseColor(getString(R.string.text_color)));

        TextView textViewEvent = findViewById(R.id.textViewEventType);
        textViewEvent.setTextColor(Color.parseColor(getString(R.string.text_color)));

        textViewEvent = findViewById(R.id.textViewEvent);
        textViewEvent.setTextColor(Color.parseColor(getString(R.string.text_color)));

        findViewById(R.id.view_separador).setBackgroundColor(Color.parseColor(getString(R.string.text_color)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before `initViews`, because every `findViewById` there
        // depends on it.
        setContentView(R.layout.filtro_eventos_cuenta);

        Log.d(TAG, "onCreate");

        setupToolbar();
        initViews();
    }
}
