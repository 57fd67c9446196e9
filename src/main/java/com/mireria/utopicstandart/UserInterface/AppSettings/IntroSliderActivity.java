/*
 * Shows one page of PAGES at a time. showPage fills the title, the body and the page counter from
 * translated keys and stores the index in page. Both buttons read page to move to the next or
 * previous page, or to finish. onCreate must bind the views in layout() before the first showPage,
 * since showPage writes to them.
 */
package com.mireria.utopicstandart.UserInterface.AppSettings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.Utility.TranslationManager;

/**
 * Quick intro from the help screen: a few pages built from the texts of the main screens. The
 * back button steps back (or leaves on the first page), the next button steps on and leaves after
 * the last page.
 */
public class IntroSliderActivity extends AppCompatActivity {

    /** Title key and body keys of each page. */
    static final String[][] PAGES = {
            {"actUnlock", "actOneRoundLock", "actFullRoundLock"},
            {"actSetupWizard", "actSetupWizardDef"},
            {"actUseOtpCode", "actPasteOtpCode"},
            {"actAutoConnectionHeader", "actAutoConnectionDef"},
    };

    ImageButton btnNavBack;
    TextView txtTitle, txtBody, txtPage;
    Button btnNext;
    /**
     * Index of the page on screen, from 0 to PAGES.length - 1; the click listeners rely on
     * showPage keeping it current.
     */
    int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_slider);
        layout();
        showPage(0);
    }

    void layout() {
        btnNavBack = findViewById(R.id.btnNavBack);
        txtTitle = findViewById(R.id.txtTitle);
        txtBody = findViewById(R.id.txtBody);
        txtPage = findViewById(R.id.txtPage);
        btnNext = findViewById(R.id.btnNext);

        btnNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first page Back closes the intro instead of stepping to index -1.
                if (page == 0) finish();
                else showPage(page - 1);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page Next closes the intro, so the index never reaches PAGES.length.
                if (page == PAGES.length - 1) finish();
                else showPage(page + 1);
            }
        });
    }

    void showPage(int index) {
        page = index;
        String[] keys = PAGES[index];
        txtTitle.setText(TranslationManager.getInstance().getWord(keys[0]));
        StringBuilder body = new StringBuilder();
        // Keys after the title become paragraphs separated by a blank line; page 0 gives
        // actOneRoundLock, a blank line, then actFullRoundLock.
        for (int i = 1; i < keys.length; i++) {
            if (i > 1) body.append("\n\n");
            body.append(TranslationManager.getInstance().getWord(keys[i]));
        }
        txtBody.setText(body);
        // One-based counter; the first of the four pages shows "1 / 4".
        txtPage.setText((index + 1) + " / " + PAGES.length);
        // The last page labels Next with actOk, because it finishes there.
        btnNext.setText(TranslationManager.getInstance().getWord(index == PAGES.length - 1 ? "actOk" : "actContinue"));
    }
}
