/*
 * Shows a one-button screen that asks the connected device to enter learning mode. When the device
 * answers "LRN", it drops the connection and opens ScanActivity. The fragment is an observer of
 * the CommunicationManager singleton only between onViewCreated/onResume and onPause, so replies
 * are handled only while it is in the foreground. A click sends START_LEARNING_MODE twice, 250 ms
 * apart, and turns on automatic reconnection after an unintentional disconnect.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Communication.ICommunicationObserver;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.UserInterface.Scan.ScanActivity;
import com.mireria.utopicstandart.Utility.ProgressDialogHelper;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;

public class AddUserFragment extends BaseFragment implements ICommunicationObserver {
    ImageButton btnAddNewUser;
    TextView txtAddNewHeader, txtAddNewDef;

    public static AddUserFragment newInstance() {
        return new AddUserFragment();
    }

    public AddUserFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_adduser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isAlive = true;
        // Registered here and again in onResume, since onPause removes it.
        CommunicationManager.getInstance().addObserver(this);
        layout();
        applyTranslations();
    }

    @Override
    public void onResume() {
        super.onResume();
        CommunicationManager.getInstance().addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any progress alert before the fragment leaves the foreground, so it does not stay
        // on screen over the next screen.
        ProgressDialogHelper.finishAlertView();

        // After this, onDataReceived is no longer called, so a late "LRN" reply cannot start
        // ScanActivity while the fragment is paused.
        CommunicationManager.getInstance().removeObserver(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
        // Goes back through the static SettingsNavigationActivity instance instead of the fragment
        // back stack.
        SettingsNavigationActivity.instance.showUsersMain();
    }

    void layout() {
        // Views are looked up through the activity, not the fragment's own view, so the inflated
        // layout must already be attached when layout() runs.
        btnAddNewUser = getActivity().findViewById(R.id.btnAddNewUser);
        txtAddNewHeader = getActivity().findViewById(R.id.txtAddNewHeader);
        txtAddNewDef = getActivity().findViewById(R.id.txtAddNewDef);
        btnAddNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.
                        createOperation(UtopicApiMessageAdapter.Operation.START_LEARNING_MODE));
                // A Handler built with no arguments is bound to the current thread's Looper, so
                // the delayed resend runs on the UI thread.
                Handler handler = new Handler();
                // Send the learning mode request a second time after a short delay
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.
                                createOperation(UtopicApiMessageAdapter.Operation.START_LEARNING_MODE));
                    }
                }, 250);
                // Set on every click, after both sends are queued, so a dropped link during
                // learning mode is reconnected by the manager.
                CommunicationManager.getInstance().setReconnectOnUnintentionalDisconnection(true);
            }
        });
    }

    void applyTranslations() {
        txtAddNewHeader.setText(TranslationManager.getInstance().getWord("actNewDevice"));
        txtAddNewDef.setText(TranslationManager.getInstance().getWord("actNewDeviceDefinition"));
    }

    @Override
    public void onDataReceived(byte[] data) {

        // Decoded with the platform default charset and compared exactly, so a reply with extra
        // bytes, such as a trailing newline, does not match.
        String response = new String(data);

        if (response.equals("LRN")) {
            // Disconnects before opening the scan screen, so the link is closed by the time
            // ScanActivity starts.
            CommunicationManager.getInstance().disconnect();
            startActivity(new Intent(getActivity(), ScanActivity.class));
        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }
}
