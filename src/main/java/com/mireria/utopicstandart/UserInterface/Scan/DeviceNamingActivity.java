/*
 * Shows the MAC of the selected lock and checks the typed name when it is confirmed. The name is
 * trimmed, must not be empty, and must not already belong to another lock. Each way out starts the
 * next screen and finishes this one, so this screen does not stay on the back stack. Forward to
 * ControlNavigationActivity slides in from the right; back to ScanActivity slides the other way.
 */
package com.mireria.utopicstandart.UserInterface.Scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
        setContentView(R.layout.activity_device_naming);
        layout();
        applyTranslations();
    }

    /**
     * Hardware Back does not simply close this screen; it opens a new ScanActivity, the same as
     * the navigation button.
     */
    @Override
    public void onBackPressed() {
        startScanActivity();
    }

    void layout() {
        btnNavBack = findViewById(R.id.btnNavBack);
        txtHeader = findViewById(R.id.txtHeader);
        txtMacId = findViewById(R.id.txtMacId);
        // UtopicDevice.SelectedUtopicDevice must be set before this activity starts, because its
        // MAC is read here.
        txtMacId.setText(UtopicDevice.SelectedUtopicDevice.getMacId());
        edtDeviceName = findViewById(R.id.edtDeviceName);
        btnConfirm = findViewById(R.id.btnConfirm);

        btnNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanActivity();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first, so it does not cover the toast or carry over to the
                // next screen.
                UIUtility.hideKeyboard(DeviceNamingActivity.this);
                // Trimming makes an entry of only spaces count as empty; "  Door " is checked and
                // passed on as "Door".
                String deviceName = edtDeviceName.getText().toString().trim();
                if (deviceName.length() == 0) return;
                // A name already used by a stored lock shows actFailed, and the user can edit the
                // name and try again.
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
        // Finishing right after starting the next screen keeps this one off the back stack; the
        // transition is set after finish so it applies to this switch.
        finish();
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    void startScanActivity() {
        startActivity(new Intent(this, ScanActivity.class));
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
}
