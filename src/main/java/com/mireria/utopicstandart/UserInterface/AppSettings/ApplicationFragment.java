/*
 * Settings screen with one switch for automatic connection, backed by the AUTO_CONNECTION
 * preference. When the activity is created, layout finds the views and restores the switch, then
 * applyTranslations fills in their texts from TranslationManager. That order matters, because
 * applyTranslations uses fields that layout assigns. Each toggle is saved as soon as it happens.
 */
package com.mireria.utopicstandart.UserInterface.AppSettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.TranslationManager;

public class ApplicationFragment extends BaseFragment {



    TextView txtAutoConnection;
    Switch swAutoConnection;

    public static ApplicationFragment newInstance() {
        return new ApplicationFragment();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ApplicationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_application, container, false);
    }

    /**
     * Views are looked up through the activity, so this runs only once the activity's view tree
     * holds the inflated layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isAlive = true;
        layout();
        applyTranslations();
    }

    void layout(){
        swAutoConnection = getActivity().findViewById(R.id.swAutoConnection);
        txtAutoConnection = getActivity().findViewById(R.id.txtAutoConnection);
        // Defaults to true when the setting has never been saved.
        boolean status = SharedPreferencesControl.getDefaultsB(SharedPreferencesControl.AUTO_CONNECTION,getActivity().getBaseContext(),true);
        // The saved state is set before the listener is attached, so restoring it does not write
        // the value back.
        swAutoConnection.setChecked(status);
        swAutoConnection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every change with a synchronous commit, so other screens read the new
                // value right away.
                SharedPreferencesControl.setDefaultsB(SharedPreferencesControl.AUTO_CONNECTION,isChecked,getActivity().getBaseContext());
            }
        });

    }

    void applyTranslations(){
        txtAutoConnection.setText(TranslationManager.getInstance().getWord("actAutoConnectionDef"));
        swAutoConnection.setText(TranslationManager.getInstance().getWord("actAutoConnectionHeader"));
    }
}
