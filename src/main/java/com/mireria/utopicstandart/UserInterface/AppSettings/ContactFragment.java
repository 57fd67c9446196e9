/*
 * Contact screen where tapping one row opens a chooser for sending an email to a fixed recipient;
 * the header text comes from TranslationManager. Views are found through the activity, so all
 * wiring happens in onActivityCreated.
 */
package com.mireria.utopicstandart.UserInterface.AppSettings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.TranslationManager;

public class ContactFragment extends BaseFragment {

    TextView txtContactHeader;
    LinearLayout lytMail;

    public static ContactFragment newInstance() {
        return new ContactFragment();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ContactFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isAlive = true;
        txtContactHeader = getActivity().findViewById(R.id.txtContactHeader);
        txtContactHeader.setText(TranslationManager.getInstance().getWord("actContactMail"));
        lytMail = getActivity().findViewById(R.id.lytMail);
        // ACTION_SEND with type message/rfc822 makes the chooser offer apps that handle email,
        // with the recipient passed in EXTRA_EMAIL.
        lytMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@vendor.example"});
                intent.setData(Uri.parse("mailto:"));
                intent.setType("message/rfc822");

                try {
                    // Once the chooser starts, the host activity is finished, so returning from
                    // the mail app does not come back to this screen. If no handler exists, the
                    // exception is only logged and the activity stays open.
                    startActivity(Intent.createChooser(intent, "Send mail..."));
                    getActivity().finish();
                } catch (ActivityNotFoundException ex) {
                    Log.d("activity not found ", ex.getLocalizedMessage());
                }
            }
        });
    }

}
