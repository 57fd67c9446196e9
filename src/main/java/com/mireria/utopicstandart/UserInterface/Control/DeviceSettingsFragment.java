/*
 * Shows and edits the stored lock settings of the selected device. On activity creation it
 * registers as a communication observer and asks the device for its auto-lock day times. It then
 * finds the views, wires their listeners, sets translated labels, hides or relabels rows by device
 * type and version, and loads the stored DeviceSettings into the controls. Each switch, radio
 * button and step button calls saveSettings, which reads the stored settings for the device's MAC
 * id, overwrites them from the current control state and writes them back. Replies reaching
 * onDataReceived either set the admin flag or store the day-times string that the day modes row
 * hands to DayModeFragment.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Communication.ICommunicationObserver;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;
import com.mireria.utopicstandart.UtopicApi.DeviceSettings;

public class DeviceSettingsFragment extends BaseFragment implements ICommunicationObserver
{

    public static DeviceSettingsFragment newInstance() { return new DeviceSettingsFragment(); }

    ImageView imgNightLock;
    TextView txtNightModeDef, txtAutoLockModeDef, txtSemiModeDef, txtAutoLockingDuration, txtSetupWizard, txtSetupWizardDef, txtDayModes, txtDayModeStatus;
    ScrollView vScroll;
    LinearLayout lytSetupWizard, lytNightMode, lytAuto, lytRecNewDevice, lytAutoDetails, lytLockingType, lytLockingDuration, lytAdvancedSettingsHeader, lytDayModes, lytSemiAuto;
    Button btnIncrease, btnDecrease;
    RadioButton rbOnce, rbFull;
    TextView txtLockTypeHeader,txtLockTimeHeader, txtAdvencedSettingsHeader;

    /**
     * Index 0 to 3 into the auto-lock times 15, 30, 45 and 60 seconds. The shown value is (index +
     * 1) * 15, so index 2 means 45 seconds. The step buttons keep it in that range, and
     * saveSettings maps it back to DeviceSettings.AutoLockTime.
     */
    int AutoLockTimeVal = 0;

    Switch swAutoLockMode, swNightMode, swSemiAuto;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_knob_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        isAlive = true;
        // The observer is added before the request is sent, so the "L" reply with the day times
        // can reach onDataReceived.
        CommunicationManager.getInstance().addObserver(this);
        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_AUTO_LOCK_DAY_TIMES));
        // layout must run first because every later step uses the view fields it fills.
        // customizeForDevice runs after applyTranslations, so its type-specific labels replace the
        // generic ones.
        layout();
        applyTranslations();
        customizeForDevice();
        applySettingsToUI();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The observer is added back only in onActivityCreated, not in a matching onResume.
        CommunicationManager.getInstance().removeObserver(this);
    }

    void layout()
    {
        // Views are looked up through the activity rather than the inflated view, which works
        // because by onActivityCreated this fragment's layout is attached to the activity.
        this.imgNightLock = getActivity().findViewById(R.id.imgNightLock);
        this.txtNightModeDef = getActivity().findViewById(R.id.txtNightModeDef);
        this.txtAutoLockModeDef = getActivity().findViewById(R.id.txtAutoModeDef);
        this.txtAutoLockingDuration = getActivity().findViewById(R.id.txtAutoLockingDuration);
        this.txtDayModes = getActivity().findViewById(R.id.txtDayModes);
        // This label is translated here, not in applyTranslations.
        this.txtDayModes.setText(TranslationManager.getInstance().getWord("actAutolockTiming"));
        this.txtDayModeStatus = getActivity().findViewById(R.id.txtDayModeStatus);
        this.txtSetupWizard = getActivity().findViewById(R.id.txtSetupWizard);
        this.txtSetupWizardDef = getActivity().findViewById(R.id.txtSetupWizardDef);
        this.txtSemiModeDef = getActivity().findViewById(R.id.txtSemiModeDef);
        this.swNightMode = getActivity().findViewById(R.id.swNightMode);
        this.swAutoLockMode = getActivity().findViewById(R.id.swAutoLockMode);
        this.swSemiAuto = getActivity().findViewById(R.id.swSemiAuto);

        this.vScroll = getActivity().findViewById(R.id.vScroll);

        this.lytSetupWizard = getActivity().findViewById(R.id.lytSetupWizard);
        this.lytNightMode = getActivity().findViewById(R.id.lytNightMode);
        this.lytAuto = getActivity().findViewById(R.id.lytAuto);
        this.lytRecNewDevice = getActivity().findViewById(R.id.lytRecNewDevice);
        this.lytAutoDetails = getActivity().findViewById(R.id.lytAutoDetails);
        this.lytLockingType = getActivity().findViewById(R.id.lytLockingType);
        this.lytLockingDuration = getActivity().findViewById(R.id.lytLockingDuration);
        this.lytAdvancedSettingsHeader = getActivity().findViewById(R.id.lytAdvancedSettingsHeader);
        this.lytAdvancedSettingsHeader.setVisibility(View.VISIBLE);
        this.lytDayModes= getActivity().findViewById(R.id.lytDayModes);
        this.lytSemiAuto = getActivity().findViewById(R.id.lytSemiAuto);

        this.txtAdvencedSettingsHeader = getActivity().findViewById(R.id.txtAdvencedSettingsHeader);

        this.rbOnce = getActivity().findViewById(R.id.rbOnce);
        this.rbFull = getActivity().findViewById(R.id.rbFull);
        this.btnDecrease = getActivity().findViewById(R.id.btnDecrease);
        this.btnIncrease = getActivity().findViewById(R.id.btnIncrease);
        this.txtLockTypeHeader = getActivity().findViewById(R.id.txtLockTypeHeader);
        this.txtLockTimeHeader = getActivity().findViewById(R.id.txtLockTimeHeader);




        this.lytAdvancedSettingsHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {

            SettingsNavigationActivity.instance.showFragment(DeviceAdvancedSettings.newInstance(), false);
        }});


        this.lytDayModes.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                // The status text stays empty until an "L" reply has been handled in
                // onDataReceived. Until then a click on the day modes row does nothing, so
                // DayModeFragment is never opened without day times.
                if(txtDayModeStatus.getText().length() != 0 )
                {

                    final DayModeFragment fragment = DayModeFragment.newInstance();
                    // The raw day-times string is passed on without its leading "L".
                    fragment.DayTimes = DayTimes;


                    SettingsNavigationActivity.instance.showFragment(fragment, false);

                }

            }
        });

        this.lytSetupWizard.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {

            SettingsNavigationActivity.instance.launchQuickSetupActivity();
        }});

        this.btnDecrease.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
            // Stepping down always leaves room to step up, so the increase button gets its normal
            // color back.
            btnIncrease.setTextColor(getResources().getColor(R.color.buttonTextColor));
            // The lower bound is 0. At 0 the index stays put and the decrease button is dimmed.
            // For example, from 1 it goes to 0, which shows (0 + 1) * 15 = "15" followed by a
            // space and the short seconds word.
            if(AutoLockTimeVal > 0)
            {
                AutoLockTimeVal -- ;

            }

            if(AutoLockTimeVal == 0)
            {
                btnDecrease.setTextColor(getResources().getColor(R.color.actionbar_opacity));

            }

            // The space before the unit differs from applySettingsToUI, which joins number and
            // unit without one.
            txtAutoLockingDuration.setText(String.valueOf(((AutoLockTimeVal + 1) * 15) + " " + TranslationManager.getInstance().getWord("actSecondShort")));

            saveSettings();


        }});

        this.btnIncrease.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
            // Stepping up always leaves room to step down, so the decrease button gets its normal
            // color back.
            btnDecrease.setTextColor(getResources().getColor(R.color.buttonTextColor));
            // The upper bound is 3. For example, from 2 it goes to 3, which shows 60 seconds and
            // dims the increase button.
            if(AutoLockTimeVal < 3)
            {
                AutoLockTimeVal ++ ;
            }

            if(AutoLockTimeVal == 3)
            {
                btnIncrease.setTextColor(getResources().getColor(R.color.actionbar_opacity));
            }
            txtAutoLockingDuration.setText(String.valueOf(((AutoLockTimeVal + 1) * 15) + " " + TranslationManager.getInstance().getWord("actSecondShort")));
            saveSettings();

        }});

        this.swNightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            saveSettings();
        }});

        this.swAutoLockMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The settings are saved first. The auto-lock details block is shown only while
            // auto-lock is on.
            saveSettings();

            if(isChecked)
                lytAutoDetails.setVisibility(View.VISIBLE);
            else
                lytAutoDetails.setVisibility(View.GONE);
        }});

        this.swSemiAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            saveSettings();


        }});

        // applySettingsToUI selects these radio buttons through performClick, so this listener
        // also runs while the stored settings are being loaded.
        this.rbOnce.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            saveSettings();
        }});

        this.rbFull.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            saveSettings();
        }});
    }

    void applyTranslations()
    {
        this.txtNightModeDef.setText(TranslationManager.getInstance().getWord("actNightModeSwitchDefinition"));
        this.txtAutoLockModeDef.setText(TranslationManager.getInstance().getWord("actAutoLockDef"));
        this.txtSetupWizard.setText(TranslationManager.getInstance().getWord("actSetupWizard"));
        this.txtSetupWizardDef.setText(TranslationManager.getInstance().getWord("actSetupWizardDef"));
        this.swNightMode.setText(TranslationManager.getInstance().getWord("actNightModeSwitch"));
        this.swAutoLockMode.setText(TranslationManager.getInstance().getWord("actAutoLockHeader"));
        this.swSemiAuto.setText(TranslationManager.getInstance().getWord("actSemiAutomaticModeSwitch"));
        this.txtSemiModeDef.setText(TranslationManager.getInstance().getWord("actSemiAutomaticModeSwitchDefinition"));
        this.txtLockTimeHeader.setText(TranslationManager.getInstance().getWord("actAutoModeTimeHeader"));
        this.txtLockTypeHeader.setText(TranslationManager.getInstance().getWord("actAutoModeTypeHeader"));
        this.rbOnce.setText(TranslationManager.getInstance().getWord("actOnce"));
        this.rbFull.setText(TranslationManager.getInstance().getWord("actFull"));
        this.txtAdvencedSettingsHeader.setText(TranslationManager.getInstance().getWord("actAdvancedSettings"));

    }

    String DayTimes = "";


    void customizeForDevice()
    {
        String type = "";
        int version = 0;
        // If reading the selected device fails, the exception is logged and type stays "" and
        // version stays 0. No branch below then matches, and only the default hiding applies.
        try {
            type = UtopicDevice.SelectedUtopicDevice.getType();
            version = UtopicDevice.SelectedUtopicDevice.getVersionNumber();
        }
        catch (Exception e)
        {
            Log.e("type,version error", e.getMessage());
        }



        // The auto-lock details and semi-auto rows start hidden for every type. The branches below
        // show or relabel rows per device type string.
        lytAutoDetails.setVisibility(View.GONE);
        lytSemiAuto.setVisibility(View.GONE);

        if(type != null && type.equals("UR"))
        {
            // For "UR" the night mode row is hidden entirely.
            this.lytNightMode.setVisibility(View.GONE);
            this.txtAutoLockModeDef.setText(TranslationManager.getInstance().getWord("actAutoLockDef"));
            this.swAutoLockMode.setText(TranslationManager.getInstance().getWord("actAutoLockHeader"));
        }
        else if((type != null && type.equals("ND")) || (type != null && type.equals("UD")  ))
        {
            this.txtAutoLockModeDef.setText(TranslationManager.getInstance().getWord("actAutoLockDef"));
            this.swAutoLockMode.setText(TranslationManager.getInstance().getWord("actAutoLockHeader"));
            this.txtNightModeDef.setText(TranslationManager.getInstance().getWord("actLockWithDelayDefinition"));
            this.swNightMode.setText(TranslationManager.getInstance().getWord("actLockWithDelayHeader"));
            this.imgNightLock.setImageResource(R.drawable.delayedlock);
        }
        else if((type != null && type.equals("UA"))  ||  (type != null && type.equals("NA")))
        {
            this.txtNightModeDef.setText(TranslationManager.getInstance().getWord("actLockWithDelayDefinition"));
            this.swNightMode.setText(TranslationManager.getInstance().getWord("actLockWithDelayHeader"));
            this.imgNightLock.setImageResource(R.drawable.delayedlock);
            // "UA" and "NA" use the delayed-lock labels and also hide the locking type choice.
            this.lytLockingType.setVisibility(View.GONE);
            this.txtAutoLockModeDef.setText(TranslationManager.getInstance().getWord("actAutoLockDef"));
            this.swAutoLockMode.setText(TranslationManager.getInstance().getWord("actAutoLockHeader"));
        }
        else if((type != null && type.equals("NS")))
        {
            this.txtAutoLockModeDef.setText(TranslationManager.getInstance().getWord("actAutoLockDef"));
            this.swAutoLockMode.setText(TranslationManager.getInstance().getWord("actAutoLockHeader"));
            this.lytLockingType.setVisibility(View.GONE);
            this.txtNightModeDef.setText(TranslationManager.getInstance().getWord("actLockWithDelayDefinition"));
            this.swNightMode.setText(TranslationManager.getInstance().getWord("actLockWithDelayHeader"));
            this.imgNightLock.setImageResource(R.drawable.delayedlock);
        }
        else if((type != null && type.equals("U2")))
        {
            // "U2" shows the semi-auto row and hides the setup wizard and the auto-lock row.
            this.imgNightLock.setImageResource(R.drawable.nightmode);
            this.lytSetupWizard.setVisibility(View.GONE);
            this.txtNightModeDef.setText(TranslationManager.getInstance().getWord("actNightModeSwitchDefinition"));
            this.swNightMode.setText(TranslationManager.getInstance().getWord("actNightModeSwitch"));
            this.lytSemiAuto.setVisibility(View.VISIBLE);
            this.lytAuto.setVisibility(View.GONE);

        }
        else if((type != null && type.equals("N2")))
        {
            this.imgNightLock.setImageResource(R.drawable.nightmode);
            this.txtNightModeDef.setText(TranslationManager.getInstance().getWord("actNightModeSwitchDefinition"));
            this.swNightMode.setText(TranslationManager.getInstance().getWord("actNightModeSwitch"));
            this.lytSetupWizard.setVisibility(View.GONE);
            this.lytSemiAuto.setVisibility(View.VISIBLE);
            this.lytAuto.setVisibility(View.GONE);

            // For "N2", firmware version 87 or higher shows the auto-lock row again. For example,
            // version 87 shows it and version 86 keeps it hidden.
            if(version >= 87)
            {
                this.lytAuto.setVisibility(View.VISIBLE);
            }

        }

        // This repeats the N2 version check after the chain and gives the same result.
        if((type != null && type.equals("N2")) && version >= 87)
        {
            this.lytAuto.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Loads the stored settings for the selected device's MAC id into the switches, the time index
     * and its label, and the lock type radio buttons.
     */
    void applySettingsToUI()
    {
        Database db = Database.getInstance();

        DeviceSettings barrelSettings = db.getBarrelSettings(UtopicDevice.SelectedUtopicDevice.getMacId());

        this.swNightMode.setChecked(barrelSettings.getDelayedLock());
        this.swSemiAuto.setChecked(barrelSettings.getSemiAutoMode());
        this.swAutoLockMode.setChecked(barrelSettings.getAutolock());

        DeviceSettings.AutoLockTime autoLockTime = barrelSettings.getAutolockTime();

        // Each stored AutoLockTime maps to index 0 to 3 and its seconds label. If none matches,
        // the index and label keep their previous values.
        if(autoLockTime == DeviceSettings.AutoLockTime.SEC15)
        {
            AutoLockTimeVal = 0;
            this.txtAutoLockingDuration.setText("15" + TranslationManager.getInstance().getWord("actSecondShort") );
        }
        else if(autoLockTime == DeviceSettings.AutoLockTime.SEC30)
        {
            AutoLockTimeVal = 1;
            this.txtAutoLockingDuration.setText("30" +  TranslationManager.getInstance().getWord("actSecondShort") );
        }
        else if(autoLockTime == DeviceSettings.AutoLockTime.SEC45)
        {
            AutoLockTimeVal = 2;
            this.txtAutoLockingDuration.setText("45" +  TranslationManager.getInstance().getWord("actSecondShort") );
        }
        else if(autoLockTime == DeviceSettings.AutoLockTime.SEC60) {
            AutoLockTimeVal = 3;
            this.txtAutoLockingDuration.setText("60" +  TranslationManager.getInstance().getWord("actSecondShort") );
        }

        DeviceSettings.AutoLockType autoLockType = barrelSettings.getAutolockType();

        if(autoLockType == DeviceSettings.AutoLockType.SINGLE)
        {
            // performClick checks the radio button and also runs its click listener, which calls
            // saveSettings.
            this.rbOnce.performClick();
        }
        else
        {
            this.rbFull.performClick();
        }
    }

    /**
     * Reads and writes the whole stored settings object, so fields this screen does not touch keep
     * their stored values.
     */
    void saveSettings()
    {
        Database db = Database.getInstance();

        DeviceSettings barrelSettings = db.getBarrelSettings(UtopicDevice.SelectedUtopicDevice.getMacId());

        barrelSettings.setAutoLock(this.swAutoLockMode.isChecked());
        barrelSettings.setDelayedLock(this.swNightMode.isChecked());
        barrelSettings.setSemiAutoMode(this.swSemiAuto.isChecked());

        // An index outside 0 to 3 leaves the stored auto-lock time unchanged.
        if(AutoLockTimeVal == 0)
        {
            barrelSettings.setAutolockTime(DeviceSettings.AutoLockTime.SEC15);
        }
        else if(AutoLockTimeVal == 1)
        {
            barrelSettings.setAutolockTime(DeviceSettings.AutoLockTime.SEC30);
        }
        else if(AutoLockTimeVal == 2)
        {
            barrelSettings.setAutolockTime(DeviceSettings.AutoLockTime.SEC45);
        }
        else if(AutoLockTimeVal  == 3)
        {
            barrelSettings.setAutolockTime(DeviceSettings.AutoLockTime.SEC60);
        }

        // Any state other than "once" checked is stored as FULL.
        if(rbOnce.isChecked())
        {
            barrelSettings.setAutolockType(DeviceSettings.AutoLockType.SINGLE);
        }
        else
        {
            barrelSettings.setAutolockType(DeviceSettings.AutoLockType.FULL);
        }

        db.setBarrelSettings(UtopicDevice.SelectedUtopicDevice.getMacId(), barrelSettings);
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onDataReceived(byte [] Data) {

        // The bytes are decoded with the platform default charset.
        String DataStr = new String(Data);
        System.out.println("Daa: "+ DataStr);
        // "ADM" is checked first and anywhere in the reply. A reply containing it is treated only
        // as an admin notice, even if it starts with "L".
        if(DataStr.contains("ADM"))
        {
            UtopicDevice.SelectedUtopicDevice.setAdminity(true);
        }
        else if(DataStr.startsWith("L"))
        {
            // An "L" reply carries the day times after its first character. For example,
            // "L00000000" stores "00000000" and shows the disabled text.
            DayTimes =  DataStr.substring(1,DataStr.length());

            if(DayTimes.contains("00000000"))
            {  // daymode disabled
                txtDayModeStatus.setText(TranslationManager.getInstance().getWord("actDisabled"));
            }
            else
            {
                // enabled
                txtDayModeStatus.setText(TranslationManager.getInstance().getWord("actEnabled"));

            }
        }

    }
}
