/*
 * Holds three independent checks: the device query string built by QueryBuilder, shake counting in
 * EventBus from raw accelerometer readings, and AppResetter clearing the stored login server and
 * user token.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import helpers.AppResetter;
import language.LanguageStore;
import login.LoginStore;
import utils.ImeiUtils;

@RunWith(RobolectricTestRunner.class)
public class CommonPartsTest {
    /**
     * Standard gravity in m/s², so readings below are written as multiples of g.
     */
    private static final float G = 9.80665f;

    @Test
    public void queryBuilderIdentifiesTheDevice() {
        RenvaTroApplication.getServerConfig().setPhone("+54 911");
        LanguageStore.setCode("es");
        String imei = ImeiUtils.getImei(RenvaTroApplication.getInstance());
        // The phone "+54 911" is encoded as %2B54%20911; build(true) opens a new query with '?',
        // while build(false) starts with '&' for appending to one.
        assertEquals("?imei=" + android.net.Uri.encode(imei) + "&phone=%2B54%20911&lang=es", QueryBuilder.build(true));
        assertTrue(QueryBuilder.build(false).startsWith("&imei="));
    }

    @Test
    public void shakesAreCountedUpToTheAlarmThreshold() {
        List<Integer> counts = new ArrayList<>();
        EventBus bus = new EventBus();
        bus.setListener(counts::add);
        bus.onAcceleration(0, 0, 2 * G, 1000);          // below 2.7 g: no shake
        for (int i = 0; i < 4; i++) {
            bus.onAcceleration(0, 0, 3 * G, 1000 + i * 600);
            bus.onAcceleration(3 * G, 0, 0, 1100 + i * 600); // within 500 ms: the same shake
        }
        bus.onAcceleration(0, 3 * G, 0, 3400);           // after the threshold the count starts again
        bus.onAcceleration(0, 3 * G, 0, 7000);           // a pause over 3 s starts it again too
        // Tracing it: pairs at 1000 to 2900 ms count 1 to 4, the reading at 3400 starts again at 1
        // once 4 was reached, and 7000 comes 3600 ms after it, over 3 s, so it is 1 again.
        assertEquals("[1, 2, 3, 4, 1, 1]", counts.toString());
        // The static threshold of 4 is the count at which the sequence above wraps back to 1.
        assertEquals(4, RenvaTroApplication.alarmThreshold);
    }

    @Test
    public void resetForgetsTheLoginServer() {
        LoginStore.setServerUrl("http://127.0.0.1");
        RenvaTroApplication.getInstance().saveUserToken("tok");
        new AppResetter(RenvaTroApplication.getInstance()).reset();
        // After reset both values read back as empty strings rather than null.
        assertEquals("", LoginStore.getServerUrl());
        assertEquals("", RenvaTroApplication.getInstance().getUserToken());
    }
}
