/*
 * Hosts one settings screen. It reads the FRAGMENT_NAME extra sent by SettingsActivity, creates
 * the matching fragment and places it in frame_layout. Its back button returns to
 * SettingsActivity, and the system back key is ignored.
 */
package com.mireria.utopicstandart.UserInterface.AppSettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mireria.utopicstandart.R;

public class SettingsDetailActivity extends AppCompatActivity {

    ImageButton buttonNavBack;

    Fragment fragmentToOpen=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_detail);

        buttonNavBack = findViewById(R.id.btnNavBack);
        buttonNavBackListener();

        // The name must match one of the strings SettingsActivity sends; for example,
        // "LanguageFragment" opens LanguageFragment.
        String whichFragment = getIntent().getStringExtra("FRAGMENT_NAME");

        switch (whichFragment){
            case "PasswordFragment" :
                fragmentToOpen = PasswordFragment.newInstance(); break;

            case "LanguageFragment" :
                fragmentToOpen = LanguageFragment.newInstance(); break;

            case "ApplicationFragment" :
                fragmentToOpen = ApplicationFragment.newInstance(); break;

            case "InfoFragment" :
                fragmentToOpen = InfoFragment.newInstance(); break;

            case "HelpFragment" :
                fragmentToOpen = HelpFragment.newInstance(); break;

            case "ContactFragment" :
                fragmentToOpen = ContactFragment.newInstance(); break;

            // Unknown names show the password screen rather than an empty frame.
            default: fragmentToOpen = PasswordFragment.newInstance(); break;
        }

        launchFragment(fragmentToOpen);
    }

    private void buttonNavBackListener(){
        buttonNavBack.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                launchSettingsActivity();
            }
        });
    }

    /**
     * Empty body: the system back key does nothing here.
     */
    @Override
    public void onBackPressed() {
        // DO NOTHING
    }

    /**
     * Starts SettingsActivity with a slide in from the left, matching how SettingsActivity returns
     * to the scanner.
     */
    private void launchSettingsActivity(){
        startActivity(new Intent(this, SettingsActivity.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * replace() removes whatever fragment already sits in frame_layout before adding the new one;
     * commit() schedules the change rather than running it at once.
     */
    void launchFragment(Fragment fragmentToOpen){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_layout, fragmentToOpen);
        transaction.commit();
    }
}
