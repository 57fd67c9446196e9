package com.mireria.utopicstandart.UserInterface.Scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.Control.ControlNavigationActivity;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UIUtility;

/**
 * Names the unrecorded lock in UtopicDevice.SelectedUtopicDevice before it is learned. The name
 * goes to ControlNavigationActivity as extra SELECTED_TAG. Like DeviceNameChangeFragment, a blank
 * name is ignored and the screen stays; a name another lock already has is refused with a toast.
 */
public class DeviceNamingActivity extends Activity {

    ImageButton btnNavBack;
    TextView txtHeader, txtMacId;
    EditText edtDeviceName;
    Button btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout();
        applyTranslations();
    }

    @Override
    public void onBackPressed() {
        startScanActivity();
    }

    void layout() {
        int pad = dp(24);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad / 2, pad, pad);

        btnNavBack = new ImageButton(this);
        btnNavBack.setImageResource(R.drawable.arrow_back);
        btnNavBack.setBackgroundColor(0);
        root.addView(btnNavBack, new LinearLayout.LayoutParams(dp(48), dp(48)));

        txtHeader = new TextView(this);
        txtHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        txtHeader.setGravity(Gravity.CENTER_HORIZONTAL);
        txtHeader.setPadding(0, pad, 0, pad / 3);
        root.addView(txtHeader);

        txtMacId = new TextView(this);
        txtMacId.setGravity(Gravity.CENTER_HORIZONTAL);
        txtMacId.setText(UtopicDevice.SelectedUtopicDevice.getMacId());
        root.addView(txtMacId);

        edtDeviceName = new EditText(this);
        edtDeviceName.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        root.addView(edtDeviceName, lp);

        btnConfirm = new Button(this);
        root.addView(btnConfirm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        btnNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanActivity();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtility.hideKeyboard(DeviceNamingActivity.this);
                String deviceName = edtDeviceName.getText().toString().trim();
                if (deviceName.length() == 0) return;
                if (!Database.getInstance().isBarrelTagFree(deviceName)) {
                    UIUtility.ShowToastMessage(DeviceNamingActivity.this, TranslationManager.getInstance().getWord("actFailed"));
                    return;
                }
                startControlActivity(deviceName);
            }
        });
    }

    void applyTranslations() {
        txtHeader.setText(TranslationManager.getInstance().getWord("actDeviceName"));
        edtDeviceName.setHint(TranslationManager.getInstance().getWord("actChangeDeviceTagPlaceHolder"));
        btnConfirm.setText(TranslationManager.getInstance().getWord("actApply"));
    }

    void startControlActivity(String deviceName) {
        Intent intent = new Intent(this, ControlNavigationActivity.class);
        intent.putExtra("SELECTED_TAG", deviceName);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    void startScanActivity() {
        startActivity(new Intent(this, ScanActivity.class));
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
