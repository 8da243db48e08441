/*
 * Feeds scanned codes straight into ConnectionChooseQRLandingActivity.onActivityResult under the
 * "code" extra, the way a scanner would return them. A well-formed connection JSON must be passed
 * on field by field to the show-data screen, and the chooser must finish. Malformed input must
 * start nothing, show a dialog and keep the chooser open.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionChooseQRLandingActivityTest {

    /**
     * setup() takes the activity through create, start and resume before the result arrives.
     * Request code 1 with RESULT_OK is delivered, and the chooser is returned so the test can look
     * at what it started.
     */
    private static ConnectionChooseQRLandingActivity scanned(String code) {
        ConnectionChooseQRLandingActivity chooser =
                Robolectric.buildActivity(ConnectionChooseQRLandingActivity.class).setup().get();
        chooser.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("code", code));
        return chooser;
    }

    @Test
    public void validQrHandsItsDataToTheShowDataScreen() {
        ConnectionChooseQRLandingActivity chooser = scanned("{\"protocol\":\"https\",\"ip\":\"monitor.example.com\","
                + "\"port\":\"8443\",\"name\":\"Ana\",\"phone\":\"600123456\",\"accountId\":\"7\",\"grupoId\":\"3\"}");

        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(ConnectionFirstStepShowDataActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https", next.getStringExtra("protocol"));
        assertEquals("monitor.example.com", next.getStringExtra("ip"));
        assertEquals("8443", next.getStringExtra("port"));
        assertEquals("600123456", next.getStringExtra("phone"));
        assertEquals("3", next.getStringExtra("grupoId"));
        // The show-data screen is told which screen sent it through "from_activity".
        assertEquals("act_chooser_landing", next.getStringExtra("from_activity"));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void invalidQrIsRejectedWithADialog() {
        // Two rejected inputs: plain text that is not JSON, and JSON whose port field is not a
        // number.
        for (String code : new String[]{"not a connection code", "{\"ip\":\"monitor.example.com\",\"port\":\"http\"}"}) {
            ConnectionChooseQRLandingActivity chooser = scanned(code);
            assertNull(code, shadowOf(chooser).getNextStartedActivity());
            assertTrue(code, ShadowDialog.getLatestDialog().isShowing());
            assertFalse(code, chooser.isFinishing());
        }
    }
}
