/*
 * Entry screen reached after the splash, which shows either a first-run language picker or a
 * password panel, or skips straight to scanning. onCreate builds the views in layout(), translates
 * them, then picks a panel from the stored FIRST_USE_APP and ENABLE_PASSWORD flags. The language
 * picker previews each choice by switching the shared TranslationManager. Its apply button saves
 * the chosen id and the cleared first-use flag to shared preferences. When IS_THERE_PASSWORD is
 * stored as true, a biometric prompt is also shown, and a successful match opens ScanActivity just
 * as a correct typed password does.
 */
package com.mireria.utopicstandart.UserInterface.Login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.Scan.ScanActivity;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UIUtility;

import java.util.concurrent.Executor;

public class LoginActivity extends AppCompatActivity {

    EditText edtPasswordLogin;
    Button btnLogin;
    TextView txtHdInfoLanguages, txtHdLogin;

    Button btnSelectLanguage;
    RadioGroup rgLanguages;

    LinearLayout lytLogin, lytSelectLanguage;
    /**
     * Language id chosen in the radio group; it starts at 1 to match the English button checked in
     * layout(), and is saved as LANGUAGE_ID when the apply button is pressed.
     */
    int SelectedLanguage = 1;


    private BiometricManager biometricManager;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * Empty override, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        layout();
        // layout() must run first, because applyTranslations() writes to the text views and
        // buttons that layout() looks up, and those fields are null before it.
        applyTranslations();
        // FIRST_USE_APP defaults to true, so an install with nothing stored takes the
        // language-selection branch and shows English (id 1) until the user picks another.
        if (SharedPreferencesControl.getDefaultsB("FIRST_USE_APP", getBaseContext(),true))
        {
            setLanguage(1);
            lytLogin.setVisibility(View.GONE);
            lytSelectLanguage.setVisibility(View.VISIBLE);
        }
        else
        {
            setLanguage();
            // With a stored language, the password panel appears only when ENABLE_PASSWORD is
            // true; otherwise the scan screen opens at once.
            if (SharedPreferencesControl.getDefaultsB("ENABLE_PASSWORD", getBaseContext(),false))
            {
                lytLogin.setVisibility(View.VISIBLE);
                lytSelectLanguage.setVisibility(View.GONE);
            }
            else
                startScanActivity();

        }

    }
    @Override
    protected void onResume ()
    {
        super.onResume();
    }

    @Override
    protected void onPause ()
    {
        super.onPause();
    }

    /**
     * Switches the shared TranslationManager to langID and rewrites every translated label, so a
     * radio choice shows on screen before it is saved.
     */
    void setLanguage(int langID)
    {
        TranslationManager.getInstance().selectLanguage(langID);

        btnSelectLanguage.setText(TranslationManager.getInstance().getWord("actApply"));
        applyTranslations();
    }

    /**
     * Restores the language saved as LANGUAGE_ID; unlike the overload above, it refreshes only the
     * apply button text and not the other labels.
     */
    void setLanguage()
    {
        int langID = SharedPreferencesControl.getDefaultsI("LANGUAGE_ID", getBaseContext());
        TranslationManager.getInstance().selectLanguage(langID);
        btnSelectLanguage.setText(TranslationManager.getInstance().getWord("actApply"));
    }
    /**
     * Looks up the views, wires every listener and may start the biometric prompt; it must run
     * before any method that touches the view fields.
     */
    void layout()
    {
     lytLogin=findViewById(R.id.lytLogin);
     lytSelectLanguage=findViewById(R.id.lytSelectLanguage);
     edtPasswordLogin=findViewById(R.id.edtPasswordLogin);
     txtHdInfoLanguages=findViewById(R.id.txtHdInfoLanguages);
     txtHdLogin=findViewById(R.id.txtHdLogin);


        // offer biometric login when a password has been set
        if (SharedPreferencesControl.getDefaultPass("IS_THERE_PASSWORD", getBaseContext(),false))
        {
            // Biometric objects are built only when IS_THERE_PASSWORD is stored as true; otherwise
            // the three biometric fields stay null.
            biometricManager = BiometricManager.from(getApplicationContext());
            Executor executor = ContextCompat.getMainExecutor(getApplicationContext());

            // The status is only logged; the prompt below is built and shown whatever it reports.
            checkBiometricStatus(biometricManager);

            // Callbacks run on the main-thread executor. Only a successful match moves on to the
            // scan screen, while errors and failed matches leave the user here with the password
            // field.
            biometricPrompt = new BiometricPrompt(LoginActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                }
                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    startScanActivity();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                }
            });

            // Title and cancel text use whatever language TranslationManager holds when layout()
            // runs, which is before onCreate calls setLanguage.
            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(TranslationManager.getInstance().getWord("actBiometricDialog"))
                    .setNegativeButtonText(TranslationManager.getInstance().getWord("actCancel"))
                    .build();

            // Shows the prompt during onCreate, whichever panel onCreate later makes visible.
            biometricPrompt.authenticate(promptInfo);
        }
        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Exact, case-sensitive match of the typed text against the stored PASSWORD
                // string; anything else shows the translated wrong-password toast and leaves the
                // field as typed.
                if (edtPasswordLogin.getText().toString().equals(SharedPreferencesControl.getDefaultS("PASSWORD",getBaseContext())))
                    startScanActivity();
                else
                    UIUtility.ShowToastMessage(getBaseContext(),TranslationManager.getInstance().getWord("actWrongPassword"));
            }
        });


        edtPasswordLogin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER)
                {
                }
                return false;
            }
        });

        btnSelectLanguage = findViewById(R.id.btnSelectLanguage);
        btnSelectLanguage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing FIRST_USE_APP and saving SelectedLanguage makes later launches skip the
                // language panel and restore this language.
                SharedPreferencesControl.setDefaultsB("FIRST_USE_APP", false,getBaseContext());
                SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", SelectedLanguage,getBaseContext());
                startScanActivity();
            }
        });

        //GEt Selected Language
        rgLanguages = findViewById(R.id.rgLanguages);

        // English is checked before the listener is attached, so this call does not fire it, and
        // the radio state agrees with SelectedLanguage's starting value of 1.
        rgLanguages.check(R.id.rbEng);
        rgLanguages.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton checkedButton = findViewById(checkedId);
                if (checkedButton.isChecked()) {

                    // Here we map the checked button
                    // to its language id
                    switch (checkedId)
                    {
                        // Ids do not follow display order. For example, Turkish maps to 0, Dutch
                        // to 2 and Russian to 3, and that number is what selectLanguage receives
                        // and LANGUAGE_ID stores.
                        case R.id.rbEng:
                            SelectedLanguage = 1;
                            break;
                        case R.id.rbTur:
                            SelectedLanguage = 0;
                            break;
                        case R.id.rbRussian:
                            SelectedLanguage = 3;
                            break;
                        case R.id.rbDutch:
                            SelectedLanguage = 2;
                            break;

                        case R.id.rbIbrani:
                            SelectedLanguage = 4;
                            break;

                        case R.id.rbItalian:
                            SelectedLanguage = 5;
                            break;
                        case R.id.rbGerman:
                            SelectedLanguage = 6;
                            break;
                        case R.id.rbFrench:
                            SelectedLanguage = 7;
                            break;
                        case R.id.rbPortuguese:
                            SelectedLanguage = 8;
                            break;
                        case R.id.rbSpanish:
                            SelectedLanguage = 9;
                            break;
                        case R.id.rbArabic:
                            SelectedLanguage = 10;
                            break;

                        case R.id.rbPolski:
                            SelectedLanguage = 11;
                            break;

                        case R.id.rbCzech:
                            SelectedLanguage = 12;
                            break;

                        default:
                           // An unmapped button re-checks English, which re-enters this listener
                           // with rbEng and sets SelectedLanguage to 1 before the call below
                           // applies it again.
                           rgLanguages.check(R.id.rbEng);
                            break;
                    }
                    setLanguage(SelectedLanguage);
                }
            }
        });

        //GEt Selected Language end
    }

    // Biometric starts
    private void checkBiometricStatus(BiometricManager biometricManager) {
        // Turns canAuthenticate()'s status into a log line; any other code is ignored.
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d("MY_APP_TAG", "App can authenticate using biometrics.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e("MY_APP_TAG", "No biometric features available on this device.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e("MY_APP_TAG", "Biometric features are currently unavailable.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e("ContentValues", "checkBiometricStatus: The user hasn't enrolled with any biometric configuration in this device");
                break;
            default:

        }
    }
     // biometric ends

    void applyTranslations()
    {
        // Re-reads every label key from the current TranslationManager language; both buttons use
        // the same actApply word.
        txtHdInfoLanguages.setText(TranslationManager.getInstance().getWord("actLanguageSelectionHeader"));

        btnSelectLanguage.setText(TranslationManager.getInstance().getWord("actApply"));
        edtPasswordLogin.setHint(TranslationManager.getInstance().getWord("actLoginPlaceHolder_1"));
        txtHdLogin.setText(TranslationManager.getInstance().getWord("actLoginHeader"));
        btnLogin.setText(TranslationManager.getInstance().getWord("actApply"));

    }

    void startScanActivity()
    {
        // There is no finish() here, so this activity stays beneath ScanActivity on the back
        // stack.
        startActivity(new Intent(this, ScanActivity.class));
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }
}
