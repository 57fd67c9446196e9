/*
 * Builds the main settings menu, where each row either opens SettingsDetailActivity with the name
 * of the fragment to show or hands a web address to the system with ACTION_VIEW. onCreate sets the
 * content view, then layout() binds views and click listeners, then applyLanguages() sets
 * translated labels on the views layout() found. The video and FAQ rows choose their address from
 * the LANGUAGE_ID preference that LanguageFragment writes. Turkish (0) gets its own target and
 * every other language a shared one. The screen is left only through the on-screen back button,
 * which opens ScanActivity.
 */
package com.mireria.utopicstandart.UserInterface.AppSettings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.Scan.ScanActivity;
import com.mireria.utopicstandart.Utility.TranslationManager;

public class SettingsActivity extends AppCompatActivity {

    ImageButton buttonNavBack;

    TextView txtContact;
    TextView txtPassword;
    TextView txtLanguages;
    TextView txtApplication;
    TextView txtInfo;
    TextView txtHelp;
    TextView txtVideos;
    TextView txtFaq;

    LinearLayout lytPassword;
    LinearLayout lytLanguage;
    LinearLayout lytApplication;
    LinearLayout lytInfo;
    LinearLayout lytHelp;
    LinearLayout lytVideos;
    LinearLayout lytFaq;
    LinearLayout lytContact;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come first, because layout() looks up views that exist only after
        // this layout is inflated.
        setContentView(R.layout.activity_settings);

        layout();
        applyLanguages();
    }

    void layout(){
        txtContact = findViewById(R.id.txtContact);
        txtPassword = findViewById(R.id.txtPassword);
        txtLanguages = findViewById(R.id.txtLanguages);
        txtApplication = findViewById(R.id.txtApplication);
        txtInfo = findViewById(R.id.txtInfo);
        txtHelp = findViewById(R.id.txtHelp);
        txtVideos = findViewById(R.id.txtVideos);
        txtFaq = findViewById(R.id.txtFaq);

        // Going back starts ScanActivity with an intent instead of finishing this activity.
        buttonNavBack = findViewById(R.id.btnNavBack);
        buttonNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchScanActivity();
            }
        });


        lytPassword = findViewById(R.id.lytPassword);
        lytLanguage = findViewById(R.id.lytLanguage);
        lytApplication = findViewById(R.id.lytApplication);
        lytInfo = findViewById(R.id.lytInfo);
        lytHelp = findViewById(R.id.lytHelp);
        lytVideos = findViewById(R.id.lytVideos);
        lytFaq = findViewById(R.id.lytFaq);
        lytContact = findViewById(R.id.lytContact);

        // Each name passed to launchDetailActivity must match a case in the switch in
        // SettingsDetailActivity; an unmatched name opens the password screen there.
        lytPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchDetailActivity("PasswordFragment");
            }
        });
        lytLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchDetailActivity("LanguageFragment");
            }
        });
        lytApplication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchDetailActivity("ApplicationFragment");
            }
        });
        lytInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchDetailActivity("InfoFragment");
            }
        });
        lytHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchDetailActivity("HelpFragment");
            }
        });
        lytVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turkish (id 0) gets its own playlist, every other language the English one
                int languageId = SharedPreferencesControl.getDefaultsI("LANGUAGE_ID", getBaseContext());
                String url = "";

                if(languageId == 0){
                    url = "https://www.youtube.com/playlist?list=PLzetQrmBzdo21EUzg66FRZP-08jY5eGJd";
                }
                else{
                    url = "https://www.youtube.com/playlist?list=PLzetQrmBzdo27hti_uoiMPOQclKTHzftz";
                }

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        lytFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the video row: id 0 picks the first document, and any other value
                // picks the second.
                int languageId = SharedPreferencesControl.getDefaultsI("LANGUAGE_ID", getBaseContext());
                String url = "";

                if(languageId == 0){
                    url = "https://www.vendor.example/sssutor.pdf";
                }
                else{
                    url = "http://en.vendor.example/faqutopicr.pdf";
                }

                // Hands the address to the system, which picks an app that can view it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        lytContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchDetailActivity("ContactFragment");
            }
        });
    }

    /**
     * Overridden with an empty body, so the system back key keeps the user on this screen and
     * navigation goes through btnNavBack.
     */
    @Override
    public void onBackPressed() {
        // DO NOTHING
    }

    /**
     * Slides the new screen in from the left, the reverse of the right-to-left slide used when
     * opening a detail screen.
     */
    private void launchScanActivity(){
        startActivity(new Intent(this, ScanActivity.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * The fragment name travels as the FRAGMENT_NAME extra, which SettingsDetailActivity reads in
     * onCreate to pick what to show.
     */
    private void launchDetailActivity(String fragmentName){
        Intent i = new Intent(this, SettingsDetailActivity.class);
        i.putExtra("FRAGMENT_NAME", fragmentName);

        startActivity(i);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * Labels are set once at creation; txtHelp gets no translated label here, so it shows the text
     * from the layout.
     */
    void applyLanguages(){
        txtPassword.setText(TranslationManager.getInstance().getWord("actPasswordOpt"));
        txtLanguages.setText(TranslationManager.getInstance().getWord("actLanguageOpt"));
        txtApplication.setText(TranslationManager.getInstance().getWord("actAppSettings"));
        txtInfo.setText(TranslationManager.getInstance().getWord("actAppInfo"));
        txtVideos.setText(TranslationManager.getInstance().getWord("actVideos"));
        txtFaq.setText(TranslationManager.getInstance().getWord("actFaq"));
        txtContact.setText(TranslationManager.getInstance().getWord("actContactMail"));
    }
}
