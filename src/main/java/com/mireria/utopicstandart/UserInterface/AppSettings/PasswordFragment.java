/*
 * Lets the user turn password protection on or off and set a new password, keeping all of it in
 * shared preferences through SharedPreferencesControl. onActivityCreated calls layout() to bind
 * views and listeners, then applyLanguages() to fill in translated texts on the fields layout()
 * assigned. The switch writes ENABLE_PASSWORD on every toggle. The confirm button writes PASSWORD,
 * ENABLE_PASSWORD and IS_THERE_PASSWORD together only when two matching, non-empty entries are
 * given.
 */
package com.mireria.utopicstandart.UserInterface.AppSettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UIUtility;

public class PasswordFragment extends BaseFragment {

    Switch swPasswordProtection;
    LinearLayout lytPasswordChange;

    Button btnConfirm;
    EditText edtPassword_1;
    EditText edtPassword_2;

    public static  PasswordFragment newInstance(){
        return new PasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        isAlive = true;

        layout();
        applyLanguages();
    }

    void layout(){
        swPasswordProtection = getActivity().findViewById(R.id.swPasswordProtection);
        lytPasswordChange = getActivity().findViewById(R.id.lytPasswordChange);
        btnConfirm = getActivity().findViewById(R.id.btnConfirm);
        edtPassword_1 = getActivity().findViewById(R.id.edtPassword_1);
        edtPassword_2 = getActivity().findViewById(R.id.edtPassword_2);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both entries are trimmed before comparing, so " abc" and "abc " count as the
                // same password "abc", and surrounding spaces are not stored.
                String password_1 = edtPassword_1.getText().toString().trim();
                String password_2 = edtPassword_2.getText().toString().trim();

                // An entry that is empty after trimming fails here even if both fields match, for
                // example two fields holding only spaces.
                if(password_1.length() > 0){
                    if(password_1.equals(password_2)){
                        // Success stores the password, turns protection on and sets
                        // IS_THERE_PASSWORD through its own setter, setDefaultPass.
                        SharedPreferencesControl.setDefaults("PASSWORD", password_1, getActivity().getBaseContext());
                        SharedPreferencesControl.setDefaultsB("ENABLE_PASSWORD", true, getActivity().getBaseContext());
                        SharedPreferencesControl.setDefaultPass("IS_THERE_PASSWORD", true, getActivity().getBaseContext());
                        UIUtility.ShowToastMessage(getActivity(), TranslationManager.getInstance().getWord("actPasswordChanged"));
                    }
                    else{
                        // On a mismatch only IS_THERE_PASSWORD is cleared; any previously stored
                        // PASSWORD and ENABLE_PASSWORD keep their values.
                        SharedPreferencesControl.setDefaultPass("IS_THERE_PASSWORD", false, getActivity().getBaseContext());
                        UIUtility.ShowToastMessage(getActivity(), TranslationManager.getInstance().getWord("actPasswordDoesNotMatch")); // Please check your password
                    }
                }
                else{
                    SharedPreferencesControl.setDefaultPass("IS_THERE_PASSWORD", false, getActivity().getBaseContext());
                    UIUtility.ShowToastMessage(getActivity(), TranslationManager.getInstance().getWord("actPasswordNull")); // Password can not be null
                }

            }
        });

        // The saved state is applied before the listener below is attached, so restoring it
        // neither writes preferences nor opens the warning dialog. lytPasswordChange keeps the
        // visibility the layout declares until the switch is toggled.
        boolean enablePasswordPre = SharedPreferencesControl.getDefaultsB("ENABLE_PASSWORD", getActivity().getBaseContext(), false);
        swPasswordProtection.setChecked(enablePasswordPre);

        swPasswordProtection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The flag is stored on every toggle; turning it on stores true before any
                // password has been confirmed.
                SharedPreferencesControl.setDefaultsB("ENABLE_PASSWORD", isChecked, getActivity().getBaseContext());
                if(!isChecked){
                    lytPasswordChange.setVisibility(View.GONE);

                    // The dialog only informs: its onYes handler is empty, so closing it changes
                    // nothing.
                    UIUtility.ShowYesDialog(getActivity(), TranslationManager.getInstance().getWord("actWarning"),
                            TranslationManager.getInstance().getWord("actPasswordDisabled"), new UIUtility.ResultHandlerOnlyYes() {
                                @Override
                                public void onYes() {

                                }
                            });
                }
                else{
                    lytPasswordChange.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    void applyLanguages(){
        // Texts are applied once, so a language change made elsewhere shows here only when this
        // fragment is created again.
        swPasswordProtection.setText(TranslationManager.getInstance().getWord("actEnablePassword"));

        edtPassword_1.setHint(TranslationManager.getInstance().getWord("actNewPassPlaceHolder_1"));
        edtPassword_2.setHint(TranslationManager.getInstance().getWord("actNewPassPlaceHolder_2"));
        btnConfirm.setText(TranslationManager.getInstance().getWord("actApply"));
    }

}
