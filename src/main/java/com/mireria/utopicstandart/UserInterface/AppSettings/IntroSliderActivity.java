package com.mireria.utopicstandart.UserInterface.AppSettings;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
    int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout();
        showPage(0);
    }

    void layout() {
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad / 2, pad, pad);

        btnNavBack = new ImageButton(this);
        btnNavBack.setImageResource(R.drawable.arrow_back);
        btnNavBack.setBackgroundColor(0);
        root.addView(btnNavBack, new LinearLayout.LayoutParams(2 * pad, 2 * pad));

        txtTitle = new TextView(this);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        txtTitle.setPadding(0, pad, 0, pad);
        root.addView(txtTitle);

        txtBody = new TextView(this);
        txtBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        txtBody.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(txtBody, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        txtPage = new TextView(this);
        txtPage.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(txtPage);

        btnNext = new Button(this);
        root.addView(btnNext, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        btnNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (page == 0) finish();
                else showPage(page - 1);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        for (int i = 1; i < keys.length; i++) {
            if (i > 1) body.append("\n\n");
            body.append(TranslationManager.getInstance().getWord(keys[i]));
        }
        txtBody.setText(body);
        txtPage.setText((index + 1) + " / " + PAGES.length);
        btnNext.setText(TranslationManager.getInstance().getWord(index == PAGES.length - 1 ? "actOk" : "actContinue"));
    }
}
