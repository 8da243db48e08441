package widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Contact;
import com.smartpanics.android.MakroAPP2.R;

/**
 * One stored emergency contact: its name and number, and a delete button. Deleting removes the
 * contact from the database and the contact list, then tells the callback so the list is rebuilt.
 */
public class ContactView extends LinearLayout {

    public ContactView(Context context, Contact contact, ResultCallback callback) {
        super(context);
        // attachToRoot true makes this LinearLayout the parent of the inflated views, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_contact, this, true);
        ((TextView) findViewById(R.id.tvContactName)).setText(contact.getName());
        ((TextView) findViewById(R.id.tvContactNumber)).setText(contact.getNumber());
        findViewById(R.id.ivDeleteContact).setOnClickListener(v -> {
            // Removes by the contact's stored id from both the database and the contact list.
            RenvaTroApplication.getInstance().removeContact(contact.getId());
            // A null callback is allowed; then only the stored contact goes and this view stays on
            // screen.
            if (callback != null) callback.onResult(contact);
        });
    }
}
