/*
 * Checks how CallListAdapter and RecordedCallAdapter bind their rows. show puts an adapter into a
 * RecyclerView inside a live activity and lays it out at 1080x1920 so the rows exist as child
 * views; text reads one TextView of one row. All rows share one fixed date.
 */
package calls;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.smartpanicsNG.domain.awcc.CallRecord;
import com.renvatro.android.smartpanicsNG.domain.awcc.RecordedCall;
import com.smartpanics.android.MakroAPP2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallAdaptersTest {

    /**
     * GregorianCalendar months are zero-based, so 2 is March: the date is the 5th of March 2026 at
     * 14:05:09.
     */
    private final Date date = new GregorianCalendar(2026, 2, 5, 14, 5, 9).getTime();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // measure and layout are run by hand so the RecyclerView creates and binds its rows
        // without waiting for a frame.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void callListShowsDestinationDateAndPhoneWithOperator() {
        RecyclerView list = show(new CallListAdapter(activity, Arrays.asList(
                new CallRecord("Police", date, "555-0101", "Movistar"))));

        assertEquals("Police", text(list, 0, R.id.labelName));
        // The date text is day/month/year, a 24-hour time and then an AM/PM marker, so 14:05:09
        // shows as "14:05:09 PM"; phone and operator are joined by one space.
        assertEquals("5/3/2026 14:05:09 PM", text(list, 0, R.id.labelDateTime));
        assertEquals("555-0101 Movistar", text(list, 0, R.id.labelInfo));
    }

    @Test
    public void recordedCallRowShowsItsFieldsAndTellsTheListenerWhichRowWasTapped() {
        List<Integer> taps = new ArrayList<>();
        RecyclerView list = show(new RecordedCallAdapter(activity, Arrays.asList(
                new RecordedCall("00:31", date, "Panic", "by keypad", 0x3366CC, "a.mp3"),
                new RecordedCall("00:02", date, "Fire", "", 0xCC0000, "b.mp3"),
                new RecordedCall("00:05", date, "Medical", "", 0xFF00CC66, "c.mp3")), taps::add));

        assertEquals("Duration: 00:31", text(list, 0, R.id.labelDuration));
        // The duration gets a "Duration: " prefix and the title joins name and detail with a
        // space.
        assertEquals("Panic by keypad", text(list, 0, R.id.labelName));
        // 0x3366CC has no alpha byte yet must show as opaque 0xFF3366CC, while 0xFF00CC66 in the
        // third row already has full alpha and stays unchanged.
        assertEquals(0xFF3366CC, ((ColorDrawable) list.getChildAt(0).findViewById(R.id.layoutTitle)
                .getBackground()).getColor());
        assertEquals(0xFF00CC66, ((ColorDrawable) list.getChildAt(2).findViewById(R.id.layoutTitle)
                .getBackground()).getColor());

        // Clicking the row at position 1 must pass 1 to the listener, which taps::add records as
        // the only entry.
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList(1), taps);
    }
}
