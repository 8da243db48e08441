/*
 * Adds a contact through ContactosActivity.addContact, then checks the config store, the SMS sent
 * through the shadow SmsManager and the row added to contactosLista. Tapping that row's delete
 * icon must then empty both the list and the store.
 */
package com.renvatro.android.smartpanicsNG.features.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.smartpanics.android.MakroAPP2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Emergency contacts: a picked contact is stored, told by SMS and listed; deleting it unlists it. */
@RunWith(RobolectricTestRunner.class)
public class ContactosActivityTest {

    @Test
    public void addedContactIsStoredToldAndListedUntilDeleted() {
        ContactosActivity activity = Robolectric.buildActivity(ContactosActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.contactosLista);

        activity.addContact("Rosa Diaz", "5550199");

        // A count of exactly one shows the store starts empty and the add is not doubled.
        assertEquals(1, RenvaTroApplication.getConfigStore().getContacts().size());
        assertEquals("5550199", RenvaTroApplication.getConfigStore().getContacts().get(0).getNumber());
        assertEquals("5550199", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The SMS text is add_contact_android filled in with the app's name, sent to the number
        // just added.
        assertEquals(activity.getString(R.string.add_contact_android, activity.getString(R.string.app_name)),
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(1, list.getChildCount());
        assertEquals("Rosa Diaz", ((TextView) list.getChildAt(0).findViewById(R.id.tvContactName)).getText().toString());

        // The delete icon sits inside the row, so it is found through the row and not through the
        // activity.
        list.getChildAt(0).findViewById(R.id.ivDeleteContact).performClick();
        assertEquals(0, list.getChildCount());
        assertEquals(0, RenvaTroApplication.getConfigStore().getContacts().size());
    }
}
