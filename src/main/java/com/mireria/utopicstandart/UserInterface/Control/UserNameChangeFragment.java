/*
 * Renames one user of the selected device: the caller puts the user in the static SelectedUser
 * before showing the screen, the confirm button saves the trimmed name to the Database, and the
 * screen then returns to UserFragment with that same user.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UIUtility;

public class UserNameChangeFragment extends BaseFragment {

    public static User SelectedUser;

    /**
     * True from onActivityCreated until onStop.
     */
    public static boolean isVisible;

    public static UserNameChangeFragment newInstance() {
        return new UserNameChangeFragment();
    }

    public UserNameChangeFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_name_change, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isAlive = true;
        isVisible = true;
        // layout must run first, because applyLanguages sets text on the views it looks up.
        layout();
        applyLanguages();
    }



    @Override
    public void onBackPressed() {
        UserFragment frg = UserFragment.newInstance();
        // Hands the user back so the detail screen reopens on the same entry.
        frg.SelectedUser = SelectedUser;
        SettingsNavigationActivity.instance.showFragment(frg, true);
    }

    EditText edtUserName;
    Button btnConfirm;

    void layout() {

        edtUserName = getActivity().findViewById(R.id.edtUserName);

        btnConfirm = getActivity().findViewById(R.id.btnConfirm);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtility.hideKeyboard(getActivity());
                String name = edtUserName.getText().toString().trim();
                // Blank or whitespace-only input is ignored and the screen stays open.
                if (name.length() > 0) {
                    // The row is keyed by device MAC id, user id and decimal slot number.
                    Database.getInstance().updateDeviceUserName(UtopicDevice.SelectedUtopicDevice.getMacId(), SelectedUser.getId(), SelectedUser.getNumb(), name);
                    onBackPressed();
                }
            }
        });
    }

    void applyLanguages() {

        btnConfirm.setText(TranslationManager.getInstance().getWord("actApply"));
        edtUserName.setHint(TranslationManager.getInstance().getWord("actChangeTagPlaceHolder"));
    }

    @Override
    public void onStop() {
        super.onStop();
        isVisible = false;
    }
}
