/*
 * Info screen showing the app version. layout finds the two text views and writes a fixed version
 * string, and applyTranslations then sets the translated header. Both run in onActivityCreated in
 * that order, because the header needs the view that layout finds.
 */
package com.mireria.utopicstandart.UserInterface.AppSettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.TranslationManager;

public class InfoFragment extends BaseFragment {

    TextView txtHdAppVersion, txtAppVersion;

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public InfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isAlive = true;
        layout();
        applyTranslations();
    }

    void layout(){
        txtHdAppVersion = getActivity().findViewById(R.id.txtHdAppVersion);
        txtAppVersion = getActivity().findViewById(R.id.txtAppVersion);
        // The version shown is a literal in this line, so it changes only when this string is
        // edited.
        txtAppVersion.setText("2.6.3");
    }

    void applyTranslations(){
        // Only the header label is translated; the version number itself is not.
        txtHdAppVersion.setText(TranslationManager.getInstance().getWord("actAppVersion"));
    }
}
