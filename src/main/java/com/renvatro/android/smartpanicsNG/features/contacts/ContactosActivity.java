/*
 * Shows the configured emergency contacts and lets the user add one from the phone's contact list.
 * loadContacts builds one ContactView per contact in the config store, each given a callback that
 * clears the list and builds it again. The add button opens the system phone picker;
 * onActivityResult reads the chosen name and number and passes them to addContact, which stores
 * the contact, texts it a notice, and appends its view.
 */
package com.renvatro.android.smartpanicsNG.features.contacts;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Contact;

import base.BaseToolbarActivity;

import utils.SmsUtils;

import widgets.ContactView;
import widgets.ResultCallback;

public class ContactosActivity extends BaseToolbarActivity {

    static final String TAG = "ContactosActivity";

    /**
     * Assigned in initViews, which onCreate runs before loadContacts uses this container.
     */
    private LinearLayout contactsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conctacts_activity);
        Log.d(TAG, "onCreate");
        setupToolbar();
        initViews();
        loadContacts();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    private void loadContacts() {
        // Rebuilds the whole list after any change a row reports; loadContacts only appends, so
        // the clearing must come first.
        ResultCallback listener = new ResultCallback() {
            @Override
            public void onResult(Object data) {
                contactsList.removeAllViews();
                loadContacts();
            }
        };
        // Each pass reads the list from the config store again, so the loop reflects the current
        // store.
        for (int i = 0; i < RenvaTroApplication.getConfigStore().getContacts().size(); ++i) {
            Contact c = RenvaTroApplication.getConfigStore().getContacts().get(i);
            contactsList.addView(new ContactView(this, c, listener));
        }
    }

    protected void initViews() {
        contactsList = findViewById(R.id.contactosLista);
        final AppCompatButton agregar = findViewById(R.id.btnAgregar);
        agregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                // Asks for a phone-number row rather than a whole contact, so the returned URI can
                // be queried for name and number.
                startActivityForResult(intent, 1);
            }
        });
    }

    public void addContact(String name, String number) {
        try {
            Contact contact = new Contact(name, number, 0, 1, 0, 0, 0, 0);
            // The id returned by the insert is set on the object before its view is built.
            contact.setId(RenvaTroApplication.getInstance().insertContact(contact));

            // A failed SMS is only logged, so the contact stays saved and still gets its row.
            try {
                String message = String.format(getResources().getString(R.string.add_contact_android), getResources().getString(R.string.app_name));
                SmsUtils.sendSms(this, contact.getNumber(), message, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            contactsList.addView(new ContactView(this, contact, new ResultCallback() {
                @Override
                public void onResult(Object data) {
                    contactsList.removeAllViews();
                    loadContacts();
                }
            }));
        } catch (Exception e) {}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked; any OK result with a data URI is read as a phone row.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                Cursor c = null;
                if (uri != null) {
                    try {
                        // Name and number are requested in this order, which makes them columns 0
                        // and 1 below.
                        c = getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                        if (c != null && c.moveToFirst()) {
                            // Only the first row is used.
                            String name = c.getString(0), number = c.getString(1);
                            addContact(name, number);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The cursor is closed whether the query, reading or adding succeeds or
                        // throws.
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
