/*
 * Splash screen that stores the application context in Globals, sets the translation language,
 * then after a short delay opens either the scan screen or LoginActivity and finishes itself. Two
 * stored flags decide the route. With FIRST_USE_APP false and ENABLE_PASSWORD false, it goes
 * straight to scanning after 500 ms. Otherwise it opens LoginActivity: after 1000 ms with English
 * (id 1) on first use, or after 500 ms with the saved language.
 */
package com.mireria.utopicstandart.UserInterface.Login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.Scan.ScanActivity;
import com.mireria.utopicstandart.Utility.Globals;
import com.mireria.utopicstandart.Utility.TranslationManager;

public class LogoActivity extends Activity
{
    private static final int PASS_TIME_MS = 500;
    private static final int PASS_TIME_FIRST_MS = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
        Globals.APP_CONTEXT =  getApplicationContext();

        boolean isFirstUseApp=SharedPreferencesControl.getDefaultsB("FIRST_USE_APP",getBaseContext(),true);
        boolean enablePassword=SharedPreferencesControl.getDefaultsB("ENABLE_PASSWORD", getBaseContext(),false);

        // These are the same flags and defaults LoginActivity reads, so a missing FIRST_USE_APP
        // counts as first use and a missing ENABLE_PASSWORD counts as no password.
        if (!isFirstUseApp && !enablePassword)
        {
            setLanguage();
            // A Handler built with no looper argument binds to the main thread's looper here, so
            // the runnable runs on the UI thread once the delay passes.
            new Handler().postDelayed(new Runnable()
            {
                public void run() {
                    startScanActivity();
                }
            }, PASS_TIME_MS);
        }
        else {

            int passTime = PASS_TIME_MS;
            if (isFirstUseApp) {
                passTime = PASS_TIME_FIRST_MS;
                setLanguage(1);
            } else
                setLanguage();

            new Handler().postDelayed(new Runnable()
            {
                public void run() {
                    startLoginActivity();
                }
            }, passTime);
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    // Set the active language
    void setLanguage(int langID)
    {
        TranslationManager.getInstance().selectLanguage(langID);
    }
    void setLanguage()
    {
        int langID = SharedPreferencesControl.getDefaultsI("LANGUAGE_ID", getBaseContext());
        TranslationManager.getInstance().selectLanguage(langID);
    }

    void startLoginActivity()
    {
        startActivity(new Intent(this, LoginActivity.class));
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        // finish() removes the splash, so pressing back from the next screen does not return here.
        finish();
    }

    void startScanActivity()
    {
        startActivity(new Intent(this, ScanActivity.class));
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        finish();
    }
}
