/*
 * Lets the user rename the selected device in the local database. The confirm button trims the
 * text, ignores it if empty, saves it under the device's MAC id, and then replaces frame_layout
 * with a new DeviceInfoFragment added to the back stack, so the info screen is built again from
 * scratch. The back press calls the activity's showKnobInfo.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentTransaction;

import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UIUtility;

/**
 * Lets the user change the stored name of the selected device.
 */
public class DeviceNameChangeFragment extends BaseFragment  {

    public static User SelectedUser;

    EditText edtDeviceName;
    Button btnConfirm;

    public DeviceNameChangeFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment DeviceNameChangeFragment.
     */
    public static DeviceNameChangeFragment newInstance() {
        return new DeviceNameChangeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_device_name_change, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        isAlive = true;

        layout();
        applyTranslations();
    }

    @Override
    public void onBackPressed() {
        SettingsNavigationActivity.instance.showKnobInfo();
    }

    void layout() {
        edtDeviceName = getActivity().findViewById(R.id.edtDeviceName);
        btnConfirm = getActivity().findViewById(R.id.btnConfirm);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtility.hideKeyboard(getActivity());
                // Spaces are trimmed before the length check, so input made only of spaces is
                // ignored and the screen stays open.
                String deviceName = edtDeviceName.getText().toString().trim();
                if (deviceName.length() > 0) {
                    // The name is stored locally, keyed by MAC id, and no message is sent to the
                    // device here.
                    Database.getInstance().updateBarrelTag(UtopicDevice.SelectedUtopicDevice.getMacId(), deviceName);
                    startInfoFragment();
                }
            }
        });
    }

    /**
     * Needs layout() to have assigned both views.
     */
    void applyTranslations() {
        edtDeviceName.setHint(TranslationManager.getInstance().getWord("actChangeDeviceTagPlaceHolder"));
        btnConfirm.setText(TranslationManager.getInstance().getWord("actApply"));
    }

    void startInfoFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // A new DeviceInfoFragment is created, so its onActivityCreated reloads the name and sends
        // the information request again. addToBackStack records the replacement so that Back
        // reverses it and returns to this screen.
        fragmentTransaction.replace(R.id.frame_layout, new DeviceInfoFragment());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

}
