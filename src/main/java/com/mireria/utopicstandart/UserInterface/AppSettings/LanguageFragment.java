/*
 * Shows a radio list of languages, stores the picked one as an integer under LANGUAGE_ID in shared
 * preferences, and tells TranslationManager to switch to it. onCreateView inflates the layout.
 * onActivityCreated then wires the group and its listener in layout(), and afterwards restores the
 * saved choice in setLanguage(). Both switch statements share one mapping from button to number,
 * from Turkish 0 and English 1 up to Czech 12. Anything outside that mapping falls back to
 * English, 1.
 */
package com.mireria.utopicstandart.UserInterface.AppSettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.TranslationManager;

public class LanguageFragment extends BaseFragment {

    /**
     * Assigned in layout(); setLanguage() and the listener both need it set first.
     */
    RadioGroup rgLanguages;

    public static  LanguageFragment newInstance(){
        return new LanguageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_languages, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        isAlive = true;
        // layout() must run first because setLanguage() uses rgLanguages, which stays null until
        // layout() assigns it.
        layout();
        setLanguage();
    }

    void layout(){
        rgLanguages =  getActivity().findViewById(R.id.rgLanguages);
        // English is checked before the listener exists, so this default writes nothing to
        // preferences; setLanguage() later moves the check to the stored choice.
        rgLanguages.check(R.id.rbEng);

        rgLanguages.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = getActivity().findViewById(checkedId);
                // Each button id maps to a fixed number that setLanguage() turns back into a
                // button, so both switches must be edited together; for example, rbGerman stores 6
                // here and 6 checks rbGerman there.
                if(rb.isChecked()){
                    switch (checkedId){
                        case R.id.rbTur :
                            SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 0, getActivity().getBaseContext()); break;
                        case R.id.rbEng :
                            SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 1, getActivity().getBaseContext()); break;
                        case R.id.rbDutch :
                            SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 2, getActivity().getBaseContext()); break;
                        case R.id.rbRussian :
                            SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 3, getActivity().getBaseContext()); break;
                        case R.id.rbIbrani :
                            SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 4, getActivity().getBaseContext()); break;
                        case R.id.rbItalian :
                            SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 5, getActivity().getBaseContext()); break;
                        case R.id.rbGerman :
                            SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 6, getActivity().getBaseContext()); break;
                        case R.id.rbFrench :
                            SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 7, getActivity().getBaseContext()); break;
                        case R.id.rbPortuguese :
                            SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 8, getActivity().getBaseContext()); break;
                        case R.id.rbSpanish :
                            SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 9, getActivity().getBaseContext()); break;
                        case R.id.rbArabic :
                            SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 10, getActivity().getBaseContext()); break;
                        case R.id.rbPolski :
                            SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 11, getActivity().getBaseContext()); break;
                        case R.id.rbCzech :
                            SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 12, getActivity().getBaseContext()); break;

                        // An id outside the list stores English, 1.
                        default:
                            SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 1, getActivity().getBaseContext()); break;
                    }
                }

                // The id is read back from preferences instead of being taken from the switch, so
                // the language applied is exactly what was stored; picking rbPolski stores 11 and
                // then selects language 11.
                int languageId = SharedPreferencesControl.getDefaultsI("LANGUAGE_ID", getActivity());
                TranslationManager.getInstance().selectLanguage(languageId);
            }
        });
    }

    /**
     * Moves the radio check to the stored language after the listener is attached. Android's
     * RadioGroup ignores check() on the button already checked. A stored 1 (English, already
     * checked by layout()) therefore leaves the listener silent. A stored 3 checks rbRussian,
     * fires the listener, writes 3 again and selects it.
     */
    void setLanguage(){
        int languageId = SharedPreferencesControl.getDefaultsI("LANGUAGE_ID", getActivity().getBaseContext());

        switch (languageId){
            case 0 : rgLanguages.check(R.id.rbTur); break;
            case 1 : rgLanguages.check(R.id.rbEng); break;
            case 2 : rgLanguages.check(R.id.rbDutch); break;
            case 3 : rgLanguages.check(R.id.rbRussian); break;
            case 4 : rgLanguages.check(R.id.rbIbrani); break;
            case 5 : rgLanguages.check(R.id.rbItalian); break;
            case 6 : rgLanguages.check(R.id.rbGerman); break;
            case 7 : rgLanguages.check(R.id.rbFrench); break;
            case 8 : rgLanguages.check(R.id.rbPortuguese); break;
            case 9 : rgLanguages.check(R.id.rbSpanish); break;
            case 10 : rgLanguages.check(R.id.rbArabic); break;
            case 11 : rgLanguages.check(R.id.rbPolski); break;
            case 12 : rgLanguages.check(R.id.rbCzech); break;

            // A stored number outside 0 to 12 shows English checked; since English is already
            // checked, the listener does not fire and the stored value is left as it is.
            default: rgLanguages.check(R.id.rbEng); break;
        }
    }

}
