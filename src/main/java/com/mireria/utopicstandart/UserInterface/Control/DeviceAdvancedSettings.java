/*
 * Shows and edits the advanced settings of the selected device
 * (UtopicDevice.SelectedUtopicDevice): buzzer, motor direction, latch hold time, motor power,
 * motor type and power holder, plus RF mode, button mode and two rotation commands. On activity
 * creation it binds views, fills their texts from TranslationManager, loads the stored
 * DeviceSettings into the controls, and then hides the sections the device type or version does
 * not use. Most controls write back through saveSettings, which reads the device's DeviceSettings
 * by MAC id, overwrites it from the controls and stores it again. RF mode, button mode and the
 * rotation buttons instead send commands at once through CommunicationManager.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.ProgressDialogHelper;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;
import com.mireria.utopicstandart.UtopicApi.DeviceManager;
import com.mireria.utopicstandart.UtopicApi.DeviceSettings;

/**
 * All view fields point into the hosting activity's layout and stay null until layout() runs, so
 * every other method assumes layout() has been called first.
 */
public class DeviceAdvancedSettings extends BaseFragment {
    //Language
    TextView txtBuzzerDef, txtLatchTime, txtLatchTimeValue, txtMotorTypeHeader,
            rbTextModeB00, txtButtonMode, txtRfModeDef,
            txtPwmDefinition, txtMotorTypeDefinition, txtPwmHeader, txtPwmDuration, txtPowerHolder, txtMotorDirectionDef, txtTurningCount, txtAdjustTurnNumberHeader, txtSetKeyOutRotationHeader, txtSetKeyOutRotation;

    //Buttons
    Switch swBuzzer,swMotorDirection, swRfMode;
    /**
     * Progress 0 to 3 maps to LatchHoldTime SEC1, SEC3, SEC6 and HOLD, the same way in
     * applySettingsToUI and saveSettings.
     */
    SeekBar sbLatchHoldTime;
    RadioButton rbMotorTypeNormal, rbMotorTypeCoreless;
    Button btnPwmDecrease, btnPwmIncrease;
    ImageButton btnAdjustTurnNumber, btnSetKeyOutRotation;

    //Layouts
    LinearLayout lytMotorDirection, lytWarningSound, lytWaitingTime, lytPwm, lytMotorType, lytRfMode, lytButtonMode, lytTurnSettings, lytKeyOutRotationSettings;
    /**
     * Shown when the coreless motor type is picked; picking normal hides it and unchecks
     * swPowerHolder.
     */
    LinearLayout lytPowerHolder;
    Switch swPowerHolder;
    //Variables
    int MotorPower = 0;
    /**
     * True when character 3 of the device's hvalue is 'L'; read once in layout() and only used to
     * set the RF switch's first state.
     */
    boolean isRfModeLong;

    /**
     * Stand for the value at character 1 of hvalue, '0', '1' or '2'; all three handlers rewrite
     * the one text view rbTextModeB00.
     */
    RadioButton rbButtonModeB00, rbButtonModeB01,rbButtonModeB02;

    public static DeviceAdvancedSettings newInstance() {
        return new DeviceAdvancedSettings();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the views are found later through the activity, which only
        // works once this view is in its hierarchy.
        return inflater.inflate(R.layout.fragment_knob_advanced_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isAlive = true;
        // Order matters: layout() binds the fields the others use, applySettingsToUI needs the
        // listeners layout() sets, and customizeForDevice runs last so its visibility choices
        // override those made by the motor type clicks.
        layout();
        applyTranslations();
        applySettingsToUI();
        customizeForDevice();
    }

    @Override
    public void onBackPressed() {
        // Goes back to the knob settings screen through the static instance of
        // SettingsNavigationActivity.
        SettingsNavigationActivity.instance.showKnobSettings();
    }

    void layout() {
        // Lookups go through getActivity() rather than the fragment's own view, so each id must be
        // unique across the activity's whole layout.
        txtBuzzerDef = getActivity().findViewById(R.id.txtBuzzerDef);
        txtLatchTime = getActivity().findViewById(R.id.txtLatchTime);
        txtLatchTimeValue = getActivity().findViewById(R.id.txtLatchTimeValue);
        swBuzzer = getActivity().findViewById(R.id.swBuzzer);
        sbLatchHoldTime = getActivity().findViewById(R.id.sbLatchHoldTime);
        lytWarningSound = getActivity().findViewById(R.id.lytWarningSound);
        lytWaitingTime = getActivity().findViewById(R.id.lytWaitingTime);
        lytPowerHolder = getActivity().findViewById(R.id.lytPowerHolder);
        lytMotorType = getActivity().findViewById(R.id.lytMotorType);
        lytKeyOutRotationSettings = getActivity().findViewById(R.id.lytKeyOutRotationSettings);

        lytButtonMode=getActivity().findViewById(R.id.lytButtonMode);
        lytRfMode=getActivity().findViewById(R.id.lytRfMode);


        lytPwm = getActivity().findViewById(R.id.lytPwm);
        rbMotorTypeNormal = getActivity().findViewById(R.id.rbMotorTypeNormal);
        rbMotorTypeCoreless = getActivity().findViewById(R.id.rbMotorTypeCoreless);
        swPowerHolder = getActivity().findViewById(R.id.swPowerHolder);
        txtPowerHolder = getActivity().findViewById(R.id.txtPowerHolder);
        txtMotorTypeHeader = getActivity().findViewById(R.id.txtMotorTypeHeader);
        txtMotorTypeDefinition = getActivity().findViewById(R.id.txtMotorTypeDefinition);

        txtPwmHeader = getActivity().findViewById(R.id.txtPwmHeader);
        txtPwmDuration = getActivity().findViewById(R.id.txtPwmDuration);
        txtPwmDefinition = getActivity().findViewById(R.id.txtPwmDefinition);

        btnPwmDecrease = getActivity().findViewById(R.id.btnPwmDecrease);
        btnPwmIncrease = getActivity().findViewById(R.id.btnPwmIncrease);

        btnSetKeyOutRotation = getActivity().findViewById(R.id.btnSetKeyOutRotation);

        txtMotorDirectionDef = getActivity().findViewById(R.id.txtMotorDirectionDef);
        txtTurningCount = getActivity().findViewById(R.id.txtTurningCount);
        txtAdjustTurnNumberHeader = getActivity().findViewById(R.id.txtAdjustTurnNumberHeader);

        btnAdjustTurnNumber = getActivity().findViewById(R.id.btnAdjustTurnNumber);
        swMotorDirection = getActivity().findViewById(R.id.swMotorDirection);

        lytMotorDirection = getActivity().findViewById(R.id.lytMotorDirection);

        lytTurnSettings = getActivity().findViewById(R.id.lytTurnSettings);

        txtSetKeyOutRotationHeader = getActivity().findViewById(R.id.txtSetKeyOutRotationHeader);
        txtSetKeyOutRotation = getActivity().findViewById(R.id.txtSetKeyOutRotation);

        // Unlocks first, shows the sending dialog, then after 7500 ms sends the adjust operation
        // and closes the dialog. This path never touches the stored settings.
        btnAdjustTurnNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                UtopicDevice.SelectedUtopicDevice.getType();
                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                ProgressDialogHelper.showSendingDialog(getActivity());
                // Give the lock time to unlock before adjusting the rotation count
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The same operation is sent twice back to back before the dialog closes.
                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.ADJUST_NUMBER_OF_ROTATION));
                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.ADJUST_NUMBER_OF_ROTATION));
                        ProgressDialogHelper.finishAlertView();
                    }
                }, 7500);

            }
        });

        // Each of these switches saves all settings on any change of state. This includes
        // setChecked calls made in applySettingsToUI and in rbMotorTypeNormal's click handler.
        swMotorDirection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveSettings();
            }
        });

        swBuzzer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveSettings();
            }
        });

        // Moving the bar only updates its label; the save happens when the touch ends.
        sbLatchHoldTime.setOnSeekBarChangeListener(new LatchHoldTimeSeekBarChangeListener());

        // Lowers MotorPower by one and stops at 0. It first restores the increase button's color,
        // which refreshMotorPwm greys at 3. For example, at 3 a press gives 2 and shows the
        // moderate text.
        btnPwmDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                btnPwmIncrease.setTextColor(getResources().getColor(R.color.buttonTextColor));

                if (MotorPower > 0)
                    MotorPower--;

                refreshMotorPwm();
                saveSettings();
            }
        });

        btnSetKeyOutRotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the key-out rotation operation twice in a row; nothing is saved to the
                // Database.
                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.SET_KEY_OUT_ROTATION));
                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.SET_KEY_OUT_ROTATION));
            }
        });

        // Raises MotorPower by one and stops at 3, after restoring the decrease button's color,
        // which refreshMotorPwm greys at 0.
        btnPwmIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                btnPwmDecrease.setTextColor(getResources().getColor(R.color.buttonTextColor));
                if (MotorPower < 3)
                    MotorPower++;

                refreshMotorPwm();
                saveSettings();
            }
        });

        swPowerHolder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveSettings();
            }
        });

        // If the power holder was on, setChecked(false) fires its listener and saves, and
        // saveSettings below saves again with the normal motor type.
        rbMotorTypeNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lytPowerHolder.setVisibility(View.GONE);
                swPowerHolder.setChecked(false);
                saveSettings();
            }
        });

        // Only shows the power holder section; the switch keeps whatever state it had.
        rbMotorTypeCoreless.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lytPowerHolder.setVisibility(View.VISIBLE);
                saveSettings();
            }
        });

        // The RF and button mode controls are only looked up and wired for NA, ND and on-key
        // devices at version 87 or later. For any other device these fields stay null.
        if(UtopicDevice.SelectedUtopicDevice.getVersionNumber()>=87) {
            if (UtopicDevice.SelectedUtopicDevice.getType().equals("NA") || UtopicDevice.SelectedUtopicDevice.getType().equals("ND") || UtopicDevice.SelectedUtopicDevice.isOnKey()) {

                swRfMode = getActivity().findViewById(R.id.swRfMode);
                swRfMode.setText(TranslationManager.getInstance().getWord("actRfModeHeader"));

                // Character 3 of hvalue holds the RF mode: 'L' turns the switch on and any other
                // character turns it off. hvalue must have at least four characters here.
                String rf=String.valueOf(UtopicDevice.SelectedUtopicDevice.getHvalue().charAt(3));
                isRfModeLong=rf.equals("L")?true:false;

                // Removing the listener before setChecked keeps the first state from sending an RF
                // command to the device.
                swRfMode.setOnCheckedChangeListener(null);
                swRfMode.setChecked(isRfModeLong);

                swRfMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Sends the new RF mode at once and mirrors it into the in-memory hvalue;
                        // saveSettings and the Database are not involved.
                        CommunicationManager.getInstance().sendData(DeviceManager.setRfLongTime(isChecked));
                        String hvalue;
                        if(isChecked) {
                            hvalue = UtopicDevice.SelectedUtopicDevice.getHvalue();
                            hvalue = hvalue.replace("S", "L");
                            UtopicDevice.SelectedUtopicDevice.setHvalue(hvalue);
                        }
                        else
                        {
                            hvalue = UtopicDevice.SelectedUtopicDevice.getHvalue();
                            hvalue = hvalue.replace("L", "S");
                            UtopicDevice.SelectedUtopicDevice.setHvalue(hvalue);
                        }
                    }
                });


                txtRfModeDef = getActivity().findViewById(R.id.txtRfModeDef);
                txtButtonMode= getActivity().findViewById(R.id.txtButtonMode);

                txtRfModeDef.setText(TranslationManager.getInstance().getWord("actRfMode"));
                txtButtonMode.setText(TranslationManager.getInstance().getWord("actSmartLockKeySettingHeader"));


                rbButtonModeB00= getActivity().findViewById(R.id.rbButtonModeB00);
                rbButtonModeB01= getActivity().findViewById(R.id.rbButtonModeB01);
                rbButtonModeB02= getActivity().findViewById(R.id.rbButtonModeB02);
                rbTextModeB00= getActivity().findViewById(R.id.rbTextModeB00);
                rbTextModeB00.setText(TranslationManager.getInstance().getWord("actSmartLockKeySettingB0"));

                // Character 1 of hvalue picks the checked radio button. A value other than '0',
                // '1' or '2' leaves all three unchecked.
                String buttonMode=String.valueOf(UtopicDevice.SelectedUtopicDevice.getHvalue().charAt(1));

                if(buttonMode.equals("0")) {
                    rbButtonModeB00.setChecked(true);
                }
                else if(buttonMode.equals("1"))
                {
                    rbButtonModeB01.setChecked(true);
                }
                else if(buttonMode.equals("2"))
                {
                    rbButtonModeB02.setChecked(true);
                }

                rbButtonModeB00.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Rewrites only character 1 of hvalue through a StringBuilder, sends the
                        // matching button mode, and puts back the plain B0 description.
                        String hvalue=UtopicDevice.SelectedUtopicDevice.getHvalue();
                        StringBuilder sb=new StringBuilder(hvalue);
                        sb.setCharAt(1, '0');
                        hvalue=sb.toString();
                        UtopicDevice.SelectedUtopicDevice.setHvalue(hvalue);
                        CommunicationManager.getInstance().sendData( DeviceManager.setButtonsMode(0));
                        rbTextModeB00.setText(TranslationManager.getInstance().getWord("actSmartLockKeySettingB0"));
                    }


                });

                rbButtonModeB01.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String hvalue=UtopicDevice.SelectedUtopicDevice.getHvalue();
                        StringBuilder sb=new StringBuilder(hvalue);
                        sb.setCharAt(1, '1');
                        hvalue=sb.toString();
                        UtopicDevice.SelectedUtopicDevice.setHvalue(hvalue);
                        CommunicationManager.getInstance().sendData( DeviceManager.setButtonsMode(1));

                        // The translated text must contain a line break. The first line stays
                        // plain and the second is shown bold and red through Html.fromHtml, so
                        // "A\nB" shows as A followed by a red bold B.
                        String text=TranslationManager.getInstance().getWord("actSmartLockKeySettingB1");
                        String mainText=text.split("\n")[0];
                        String redText=text.split("\n")[1];

                        rbTextModeB00.setText(Html.fromHtml(mainText + "<font color='#EE0000'><b>" + redText + "</b></font>"));

                    }
                });

                rbButtonModeB02.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String hvalue=UtopicDevice.SelectedUtopicDevice.getHvalue();
                        StringBuilder sb=new StringBuilder(hvalue);
                        sb.setCharAt(1, '2');
                        hvalue=sb.toString();
                        UtopicDevice.SelectedUtopicDevice.setHvalue(hvalue);
                        CommunicationManager.getInstance().sendData( DeviceManager.setButtonsMode(2));

                        // Same layout as the B1 handler, using the B2 text and mode 2.
                        String text=TranslationManager.getInstance().getWord("actSmartLockKeySettingB2");
                        String mainText=text.split("\n")[0];
                        String redText=text.split("\n")[1];

                        rbTextModeB00.setText(Html.fromHtml(mainText + "<font color='#EE0000'><b>" + redText + "</b></font>"));
                    }
                });


            }
        }



    }

    /**
     * Hides or shows sections by device type and firmware version. Later blocks override earlier
     * ones, so the order of the checks decides the final visibility of each section.
     */
    void customizeForDevice() {

        String type = "";
        int versionNumber = 0;
        // If reading the type or version throws, type stays empty and the version stays 0, so no
        // type branch matches and the RF and button mode sections are hidden.
        try {
            type = UtopicDevice.SelectedUtopicDevice.getType();
            versionNumber = UtopicDevice.SelectedUtopicDevice.getVersionNumber();
        } catch (Exception e) {
            Log.e("type,version error", e.getMessage());
        }

        // A null type skips every change here, leaving the layout defaults and whatever the motor
        // type click in applySettingsToUI set.
        if (type != null) {
            if (type.equals("UA") || type.equals("NA")) {
                lytWaitingTime.setVisibility(View.GONE);
                lytMotorType.setVisibility(View.GONE);
                lytPowerHolder.setVisibility(View.GONE);
                lytKeyOutRotationSettings.setVisibility(View.GONE);
            }

            // Runs after the UA/NA block, so for an on-key device the key-out rotation section is
            // shown again even when the type is UA or NA.
            if(UtopicDevice.SelectedUtopicDevice.isOnKey())
            {
                lytKeyOutRotationSettings.setVisibility(View.VISIBLE);
            }
            else
            {
                lytKeyOutRotationSettings.setVisibility(View.GONE);
            }

            // Uses the same condition as layout(), so these sections are shown exactly when their
            // controls were bound and wired.
            if ((type.equals("ND") || type.equals("NA") || UtopicDevice.SelectedUtopicDevice.isOnKey()) && versionNumber>=87)
            {   lytRfMode.setVisibility(View.VISIBLE);
                lytButtonMode.setVisibility(View.VISIBLE);
            }
            else
            {   lytRfMode.setVisibility(View.GONE);
                lytButtonMode.setVisibility(View.GONE);}

            // U2 hides all of these sections no matter what the earlier blocks chose.
            if (type.equals("U2")) {
                lytRfMode.setVisibility(View.GONE);
                lytButtonMode.setVisibility(View.GONE);
                lytKeyOutRotationSettings.setVisibility(View.GONE);
                lytWaitingTime.setVisibility(View.GONE);
                lytPowerHolder.setVisibility(View.GONE);
                lytMotorType.setVisibility(View.GONE);
                lytPwm.setVisibility(View.GONE);
            } else if (type.equals("N2")) {
                lytRfMode.setVisibility(View.GONE);
                lytButtonMode.setVisibility(View.GONE);
                lytKeyOutRotationSettings.setVisibility(View.GONE);
                lytWaitingTime.setVisibility(View.GONE);
                lytPowerHolder.setVisibility(View.GONE);
                lytMotorType.setVisibility(View.GONE);
                lytPwm.setVisibility(View.GONE);

                // For example, an N2 device at version 90 ends with the RF, button mode, key-out
                // and power holder sections hidden, and the motor type, waiting time and PWM
                // sections shown.
                if (versionNumber >= 87) {
                    lytMotorType.setVisibility(View.VISIBLE);
                    lytWaitingTime.setVisibility(View.VISIBLE);
                    lytPwm.setVisibility(View.VISIBLE);
                }
            }

        }
    }



    /**
     * onProgressChanged also fires for setProgress from code, so applySettingsToUI updates the
     * label this way. onStopTrackingTouch fires only after a touch, so loading values never saves
     * them.
     */
    private class LatchHoldTimeSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            setLatchBarText();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            saveSettings();
        }
    }

    /**
     * Builds the label from the bar's position: 0 gives "1", 1 and 2 give progress times 3 (2
     * gives 6), and 3 gives "0", each followed by the short seconds word. Any other progress
     * leaves the text empty.
     */
    public void setLatchBarText() {

        String sec = TranslationManager.getInstance().getWord("actSecondShort");

        String text = "";

        if (sbLatchHoldTime.getProgress() == 0)
            text = "1 " + sec;
        else if (sbLatchHoldTime.getProgress() == 1 || sbLatchHoldTime.getProgress() == 2)
            text = String.valueOf(sbLatchHoldTime.getProgress() * 3) + " " + sec;
        else if (sbLatchHoldTime.getProgress() == 3)
            text = "0" + " " + sec;
        txtLatchTimeValue.setText(text);
    }


    /**
     * Sets the power label for MotorPower 0 to 3 and greys the button that can go no further. It
     * never restores a color; the two PWM click handlers do that before changing the value.
     */
    void refreshMotorPwm() {
        if (MotorPower == 3)
            txtPwmDuration.setText(TranslationManager.getInstance().getWord("actHigh"));
        else if (MotorPower == 2)
            txtPwmDuration.setText(TranslationManager.getInstance().getWord("actModerate"));
        else if (MotorPower == 1)
            txtPwmDuration.setText(TranslationManager.getInstance().getWord("actLow"));
        else if (MotorPower == 0)
            txtPwmDuration.setText(TranslationManager.getInstance().getWord("actVeryLow"));

        if (MotorPower == 0)
            btnPwmDecrease.setTextColor(getResources().getColor(R.color.actionbar_opacity));
        else if (MotorPower == 3)
            btnPwmIncrease.setTextColor(getResources().getColor(R.color.actionbar_opacity));

    }

    /**
     * Fills the static texts from TranslationManager keys. The RF and button mode texts are set in
     * layout() instead, since those views are only bound for some devices.
     */
    void applyTranslations() {
        //buzzer
        txtBuzzerDef.setText(TranslationManager.getInstance().getWord("actBuzzerDefinition"));
        swBuzzer.setText(TranslationManager.getInstance().getWord("actBuzzerSwitch"));

        //latch hold time
        txtLatchTime.setText(TranslationManager.getInstance().getWord("actLatchHoldTime"));

        //pwm
        txtPwmHeader.setText(TranslationManager.getInstance().getWord("actPwmHeader"));
        txtPwmDefinition.setText(TranslationManager.getInstance().getWord("actPwmDefinition"));

        //power holder
        swPowerHolder.setText(TranslationManager.getInstance().getWord("actPowerHolderSwitch"));
        txtPowerHolder.setText(TranslationManager.getInstance().getWord("actPowerHolderDefinition"));

        //motor type
        txtMotorTypeHeader.setText(TranslationManager.getInstance().getWord("actMotorTypeHeader"));
        rbMotorTypeNormal.setText(TranslationManager.getInstance().getWord("actMotorNormal"));
        rbMotorTypeCoreless.setText(TranslationManager.getInstance().getWord("actMotorCoreless"));

        txtMotorTypeDefinition.setText(TranslationManager.getInstance().getWord("actMotorTypeDefinition"));

        txtMotorDirectionDef.setText(TranslationManager.getInstance().getWord("actTurningWaySwitchDefinition"));
        swMotorDirection.setText(TranslationManager.getInstance().getWord("actTurningWaySwitch"));
        txtTurningCount.setText(TranslationManager.getInstance().getWord("actAdjustNumberOfTurnDefinition"));
        txtAdjustTurnNumberHeader.setText(TranslationManager.getInstance().getWord("actNumberOfTurn"));

        txtSetKeyOutRotationHeader.setText(TranslationManager.getInstance().getWord("actSetKeyOutRotationHeader"));
        txtSetKeyOutRotation.setText(TranslationManager.getInstance().getWord("actSetKeyOutRotation"));

    }

    void applySettingsToUI() {
        // Loads the stored settings for the device's MAC id; the result is used without a null
        // check.
        DeviceSettings settings = Database.getInstance().getBarrelSettings(UtopicDevice.SelectedUtopicDevice.getMacId());

        // Listeners are already attached, so each setChecked that changes a switch calls
        // saveSettings, which stores whatever the other controls hold at that moment.
        swBuzzer.setChecked(settings.getBuzzer());

        if(settings.getMotorDirection() == DeviceSettings.MotorDirection.CCW)
            swMotorDirection.setChecked(true);
        else
            swMotorDirection.setChecked(false);

        DeviceSettings.LatchHoldTime latchHoldTime = settings.getLatchHoldTime();

        if (latchHoldTime == DeviceSettings.LatchHoldTime.SEC1)
            sbLatchHoldTime.setProgress(0);
        else if (latchHoldTime == DeviceSettings.LatchHoldTime.SEC3)
            sbLatchHoldTime.setProgress(1);
        else if (latchHoldTime == DeviceSettings.LatchHoldTime.SEC6)
            sbLatchHoldTime.setProgress(2);
        else if (latchHoldTime == DeviceSettings.LatchHoldTime.HOLD)
            sbLatchHoldTime.setProgress(3);

        // Also covers the case where the stored value equals the current progress and no progress
        // change fires.
        setLatchBarText();

        DeviceSettings.MotorPower motorPower = settings.getMotorPower();

        // A value outside the four known powers leaves MotorPower as it was, 0 on a fresh
        // fragment.
        if (motorPower == DeviceSettings.MotorPower.VERYLOW)
            MotorPower = 0;
        else if (motorPower == DeviceSettings.MotorPower.LOW)
            MotorPower = 1;
        else if (motorPower == DeviceSettings.MotorPower.MODERATE)
            MotorPower = 2;
        else if (motorPower == DeviceSettings.MotorPower.HIGH)
            MotorPower = 3;

        refreshMotorPwm();

        // Set before the motor type click, so that choosing NORMAL below clears it again.
        swPowerHolder.setChecked(settings.getPowerHold());

        // performClick runs the click handlers, which set the power holder visibility and save the
        // settings.
        if (settings.getMotorType() == DeviceSettings.MotorType.CORELESS)
            rbMotorTypeCoreless.performClick();
        else
            rbMotorTypeNormal.performClick();
    }

    /**
     * Reads the device's settings, overwrites each field from the controls and stores them back.
     * It only writes to the Database and sends nothing to the device.
     */
    void saveSettings() {
        DeviceSettings settings = Database.getInstance().getBarrelSettings(UtopicDevice.SelectedUtopicDevice.getMacId());

        if (swMotorDirection.isChecked())
            settings.setMotorDirection(DeviceSettings.MotorDirection.CCW);
        else
            settings.setMotorDirection(DeviceSettings.MotorDirection.CW);

        settings.setBuzzer(swBuzzer.isChecked());

        // A progress outside 0 to 3 leaves the stored latch hold time unchanged.
        if (sbLatchHoldTime.getProgress() == 0)
            settings.setLatchHoldTime(DeviceSettings.LatchHoldTime.SEC1);
        else if (sbLatchHoldTime.getProgress() == 1)
            settings.setLatchHoldTime(DeviceSettings.LatchHoldTime.SEC3);
        else if (sbLatchHoldTime.getProgress() == 2)
            settings.setLatchHoldTime(DeviceSettings.LatchHoldTime.SEC6);
        else if (sbLatchHoldTime.getProgress() == 3)
            settings.setLatchHoldTime(DeviceSettings.LatchHoldTime.HOLD);

        // MotorPower is kept between 0 and 3 by the PWM buttons, so one of these branches always
        // applies.
        if (MotorPower == 0)
            settings.setMotorPower(DeviceSettings.MotorPower.VERYLOW);
        else if (MotorPower == 1)
            settings.setMotorPower(DeviceSettings.MotorPower.LOW);
        else if (MotorPower == 2)
            settings.setMotorPower(DeviceSettings.MotorPower.MODERATE);
        else if (MotorPower == 3)
            settings.setMotorPower(DeviceSettings.MotorPower.HIGH);

        if (rbMotorTypeCoreless.isChecked())
            settings.setMotorType(DeviceSettings.MotorType.CORELESS);
        else
            settings.setMotorType(DeviceSettings.MotorType.NORMAL);

        settings.setPowerHold(swPowerHolder.isChecked());

        // Written back under the same MAC id it was read from, so all other settings fields stay
        // as loaded.
        Database.getInstance().setBarrelSettings(UtopicDevice.SelectedUtopicDevice.getMacId(), settings);
    }

}
