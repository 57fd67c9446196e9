/*
 * Menu screen for the selected device's controllers, linking to the user list, the OTP list,
 * adding a user and OTP records, plus a delete-all action. layout binds the rows and button and
 * decides which entries show from device type, version number and connection state; applyLanguages
 * then fills in translated labels. It registers as a communication observer but does nothing with
 * incoming data.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Communication.ICommunicationObserver;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UIUtility;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;

public class UsersMainFragment extends BaseFragment implements ICommunicationObserver {

    public UsersMainFragment() {

    }

    public static UsersMainFragment newInstance() {
        return new UsersMainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_usersmain, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // layout has to come before applyLanguages, which writes to the views layout finds.
        isAlive = true;
        // Removed again in onPause.
        CommunicationManager.getInstance().addObserver(this);
        layout();
        applyLanguages();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        CommunicationManager.getInstance().removeObserver(this);
    }



    TextView txtUsersHeader, txtAddNewUser,txtOtp,txtOtpRecords;
    Button btnDeleteAll;
    LinearLayout lytUsersFragment, lytAddNewUser, lytOTP, lytOtpRecords;

    void layout() {
        txtOtp = getActivity().findViewById(R.id.txtOtp);
        txtUsersHeader = getActivity().findViewById(R.id.txtUsersHeader);
        txtAddNewUser = getActivity().findViewById(R.id.txtAddNewUser);
        txtOtpRecords = getActivity().findViewById(R.id.txtOtpRecords);
        btnDeleteAll = getActivity().findViewById(R.id.btnDeleteAllUsers);
        lytUsersFragment = getActivity().findViewById(R.id.lytUsersFragment);
        lytAddNewUser = getActivity().findViewById(R.id.lytAddNewUser);
        lytOTP = getActivity().findViewById(R.id.lytOTP);
        lytOtpRecords = getActivity().findViewById(R.id.lytOtpRecords);

        // The two user-list rows open the same UsersFragment, differing only in the type filter
        // set before it is shown.
        lytUsersFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUsersListFragment();
            }
        });

        lytAddNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddUserFragment();
            }
        });

        lytOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUsersListFragmentForOtp();
            }
        });

        lytOtpRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOtpRecordsFragment();
            }
        });
        btnDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only after the user confirms the warning dialog; onNo does nothing.
                UIUtility.ResultHandler handler = new UIUtility.ResultHandler() {
                    @Override
                    public void onYes() {
                        // Local records are cleared first, then the device gets
                        // DELETE_ALL_CONTROLLERS, and the same command is sent a second time 250
                        // ms later.
                        Database.getInstance().deleteAllUsers(UtopicDevice.SelectedUtopicDevice.getMacId());

                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.DELETE_ALL_CONTROLLERS));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.DELETE_ALL_CONTROLLERS));
                            }
                        }, 250);
                    }

                    @Override
                    public void onNo() {

                    }
                };

                UIUtility.ShowYesNoDialog(getActivity(), TranslationManager.getInstance().getWord("actWarning"), TranslationManager.getInstance().getWord("actDeleteDevicesDefinition"), handler);
            }
        });


        // OTP rows are hidden for type "U2" at any version, for "N2" below version number 87 and
        // for "UD" below version number 83; every other type and version shows them.
        if(UtopicDevice.SelectedUtopicDevice.getType().equals("U2")){
            lytOTP.setVisibility(View.GONE);
            lytOtpRecords.setVisibility(View.GONE);

        }else if(UtopicDevice.SelectedUtopicDevice.getType().equals("N2") && UtopicDevice.SelectedUtopicDevice.getVersionNumber()<87){
            lytOTP.setVisibility(View.GONE);
            lytOtpRecords.setVisibility(View.GONE);

        }else if(UtopicDevice.SelectedUtopicDevice.getType().equals("UD") && UtopicDevice.SelectedUtopicDevice.getVersionNumber()<83){
            lytOTP.setVisibility(View.GONE);
            lytOtpRecords.setVisibility(View.GONE);
        }
        else
        {
            lytOTP.setVisibility(View.VISIBLE);
            lytOtpRecords.setVisibility(View.VISIBLE);
        }

        // Without a connection the list, add and delete-all entries are hidden, while the OTP rows
        // keep the visibility set above.
        if (!CommunicationManager.getInstance().isConnected()) {
            lytUsersFragment.setVisibility(View.GONE);
            lytAddNewUser.setVisibility(View.GONE);
            btnDeleteAll.setVisibility(View.GONE);
        }
    }

    void applyLanguages() {
        txtOtpRecords.setText(TranslationManager.getInstance().getWord("actOtpRecords"));
        txtOtp.setText(TranslationManager.getInstance().getWord("actGenerateOtpCode"));
        txtUsersHeader.setText(TranslationManager.getInstance().getWord("actControllers"));
        txtAddNewUser.setText(TranslationManager.getInstance().getWord("actNewDevice"));
        btnDeleteAll.setText(TranslationManager.getInstance().getWord("actDeleteDevices"));
    }

    /**
     * The filter is set before showing, so UsersFragment's onActivityCreated takes the OTP path
     * with its timing and database prefill.
     */
    void startUsersListFragmentForOtp() {
        UsersFragment frg = new UsersFragment();
        frg.UserOperationalTypesToShow = User.eOperationalType.OTP;
        SettingsNavigationActivity.instance.showFragment(frg, false);
    }
    void startUsersListFragment() {
        UsersFragment frg = new UsersFragment();
        frg.UserOperationalTypesToShow = User.eOperationalType.NORMAL;
        SettingsNavigationActivity.instance.showFragment(frg, false);
    }

    /**
     * Opens the add-user screen without setting any field on it first.
     */
    void startAddUserFragment() {
        AddUserFragment frg = new AddUserFragment();
        SettingsNavigationActivity.instance.showFragment(frg, false);
    }

    void startOtpRecordsFragment(){
        OtpRecordsFragment frg = new OtpRecordsFragment();
        SettingsNavigationActivity.instance.showFragment(frg, false);
    }



    /**
     * Incoming data is turned into a string but not used further.
     */
    @Override
    public void onDataReceived(byte[] data) {
        String msg = new String(data);


    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }
}
