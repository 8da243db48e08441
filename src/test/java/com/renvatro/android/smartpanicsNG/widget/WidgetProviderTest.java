/*
 * Sets three button states in the reader config, has Robolectric's ShadowAppWidgetManager create a
 * WidgetProvider widget with the widget layout, and inspects the view built from its remote views.
 * State 1 shows the SOS button, 0 hides the fire button and 2 keeps the assistance button visible
 * but with the grey background #8C9294; the SOS label is checked against the panic string.
 */
package com.renvatro.android.smartpanicsNG.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.renvatro.android.smartpanicsNG.application.ReaderConfig;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.smartpanics.android.MakroAPP2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** onUpdate builds each widget's buttons from the reader configuration's button states. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    @Test
    public void onUpdateShowsHidesAndGreysButtonsByState() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        ReaderConfig reader = RenvaTroApplication.getReaderConfig();
        reader.setSosVisible(1);
        reader.setFireVisible(0);
        // The emergency state is what drives the assistance button asserted below.
        reader.setEmergencyVisible(2);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget calls the provider's update for the new id, so the view read next already
        // reflects the states set above.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        View view = widgets.getViewFor(id);

        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_sos_button).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.widget_fire_button).getVisibility());
        View assistance = view.findViewById(R.id.widget_assistance_button);
        assertEquals(View.VISIBLE, assistance.getVisibility());
        // The background is read as a ColorDrawable, so this check holds only while the provider
        // sets a plain colour on that button.
        assertEquals(Color.parseColor("#8C9294"), ((ColorDrawable) assistance.getBackground()).getColor());
        assertEquals(app.getString(R.string.panic), ((TextView) view.findViewById(R.id.txtWidgetSos)).getText().toString());
    }
}
