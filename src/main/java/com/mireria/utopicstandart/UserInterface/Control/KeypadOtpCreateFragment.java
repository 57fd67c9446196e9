/*
 * Lets a user generate a keypad access code for the selected device from one of the keypad user
 * templates, store it locally and share it. layout wires the views, shows the guest check-in and
 * check-out hours saved for the device, and asks the device for its current hours. A reply whose
 * first character is Z arrives in onDataReceived, which refreshes the hours text and saves it
 * again. The date span dialogs keep the From and To texts consistent. The create button turns
 * those texts, the usage radio buttons and the hours text into a code through
 * UtopicApiMessageAdapter, inserts it into Database and shows it in a dialog with a share action.
 * SelectedKeypadUser and UtopicDevice.SelectedUtopicDevice are read as soon as layout runs, and
 * SelectedUser when a code is created or back is pressed, so the caller sets them right after
 * newInstance.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.ShareCompat;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Communication.ICommunicationObserver;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.DebugUtility;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class KeypadOtpCreateFragment extends BaseFragment implements ICommunicationObserver {

    //--------------------------------------------------------------------------------------------------------------------
    // Object
    //--------------------------------------------------------------------------------------------------------------------
    public KeypadOtpUser SelectedKeypadUser;
    /**
     * Its key is passed to the code generator, and it is handed back to the select screen on back;
     * nothing in this class assigns it.
     */
    public User SelectedUser;

    //--------------------------------------------------------------------------------------------------------------------
    // Private var
    //--------------------------------------------------------------------------------------------------------------------
    Date creationDate;
    /**
     * Reset to empty at the start of each create click and then filled with the span as
     * dd.MM.yyyy; they are stored as the code's validity dates.
     */
    String strDateStart = "", strDateEnd = "";
    /**
     * Creation time of the most recent code, formatted as dd.MM.yyyy HH:mm:ss and stored with it.
     */
    String creDate;

    //--------------------------------------------------------------------------------------------------------------------
    // UI
    //--------------------------------------------------------------------------------------------------------------------
    TextView txtCheckInOut;

    /**
     * Header labels that get their text only from applyTranslations.
     */
    TextView txtHdDeviceName, txtHdType, txtHdStart, txtHdEnd;
    /**
     * Hold either a dd.MM.yyyy date or the translated unlimited word. The create button and the
     * code dialog read these texts back, so their exact format is part of how a code is built.
     */
    TextView txtTimeSpanStart, txtTimeSpanEnd;
    TextView txtInfoDeviceName;

    /**
     * The multi button's state becomes the isMulti flag of the code, and a single-use code adds a
     * one-time note to the shared text.
     */
    RadioButton rbUsageTypeSingle;
    RadioButton rbUsageTypeMulti;

    Button btnCreate;

    /**
     * Row showing the guest hours; it is hidden for every template except Id 0.
     */
    LinearLayout lytCheckInOut;
    TextView txtHdCheckInOut;

    //--------------------------------------------------------------------------------------------------------------------
    // Factory method
    //--------------------------------------------------------------------------------------------------------------------
    public static KeypadOtpCreateFragment newInstance() {
        return new KeypadOtpCreateFragment();
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Mehods from Android
    //--------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_keypad_otp_create, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The observer is registered here and in onResume and removed in onPause, so device
        // replies reach this screen only while it is in front.
        isAlive = true;
        CommunicationManager.getInstance().addObserver(this);

        // layout must run first, because applyTranslations sets text on views that only layout
        // looks up; in the reverse order those fields would still be null.
        layout();
        applyTranslations();
    }

    @Override
    public void onResume() {
        super.onResume();
        CommunicationManager.getInstance().addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        CommunicationManager.getInstance().removeObserver(this);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the select screen, carrying SelectedUser over so that screen keeps working
        // with the same user.
        KeypadOtpSelectFragment otpFrag = KeypadOtpSelectFragment.newInstance();
        otpFrag.SelectedUser = SelectedUser;
        SettingsNavigationActivity.instance.showFragment(otpFrag, true);
    }

    //--------------------------------------------------------------------------------------------------------------------
    // Layout
    //--------------------------------------------------------------------------------------------------------------------
    void layout() {
        // Views are looked up through the activity rather than the fragment's own view, which
        // works here because the inflated layout is attached by the time onActivityCreated runs.
        txtCheckInOut = getActivity().findViewById(R.id.txtCheckInOut);


        // The saved value has the shape Z plus a two-digit check-in hour plus a two-digit
        // check-out hour, as written by the create button and onDataReceived.
        String raw = Database.getInstance().getCheckTimes(UtopicDevice.SelectedUtopicDevice.getMacId());
        lytCheckInOut = getActivity().findViewById(R.id.lytCheckInOut);
        txtHdCheckInOut = getActivity().findViewById(R.id.txtHdCheckInOut);
        txtHdDeviceName = getActivity().findViewById(R.id.txtHdDeviceName);
        txtHdType = getActivity().findViewById(R.id.txtHdType);
        txtHdStart = getActivity().findViewById(R.id.txtHdStart);
        txtHdEnd = getActivity().findViewById(R.id.txtHdEnd);


        // Only that five-character shape is shown. Anything else leaves the default 14:00 - 10:00
        // until the device answers.
        if(raw.length() == 5){
            applyRawToUI(raw);
        }
        else{
            txtCheckInOut.setText("14:00 - 10:00");
        }
        // Requests the device's current hours on every layout. The answer comes back through
        // onDataReceived and replaces both the text and the saved value.
        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_CHECK_IN_OUT_TIMES));

        lytCheckInOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current text is passed in so the dialog can preset its hour pickers from it.
                showOtpGuestTimeDialog(txtCheckInOut.getText().toString().trim());
            }
        });

        txtInfoDeviceName = getActivity().findViewById(R.id.txtInfoDeviceName);

        txtTimeSpanStart = getActivity().findViewById(R.id.txtTimeSpanStart);
        txtTimeSpanStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // true opens the dialog in start mode, which offers the unlimited button; the end
                // text view is passed as well so the dialog can adjust it.
                showTimeSpanDialog(getActivity(), txtTimeSpanStart, txtTimeSpanEnd, true);
            }
        });
        txtTimeSpanEnd = getActivity().findViewById(R.id.txtTimeSpanEnd);
        txtTimeSpanEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showTimeSpanDialog(getActivity(), txtTimeSpanStart, txtTimeSpanEnd, false);
            }
        });

        rbUsageTypeSingle = getActivity().findViewById(R.id.rbUsageTypeSingle);
        rbUsageTypeMulti = getActivity().findViewById(R.id.rbUsageTypeMulti);

        // Only the guest template, Id 0, uses check-in and check-out hours, so the row is hidden
        // for the others. For the guest it can be tapped only while connected, matching the create
        // button, which sends the hours only when connected.
        if(SelectedKeypadUser.Id != 0) {
            lytCheckInOut.setVisibility(View.GONE);
        }
        else{
            lytCheckInOut.setEnabled(CommunicationManager.getInstance().isConnected());
        }

        if (SelectedKeypadUser.isMulti) {
            rbUsageTypeMulti.setChecked(true);
        } else {
            rbUsageTypeSingle.setChecked(true);
        }


        txtInfoDeviceName.setText(SelectedKeypadUser.Label);
        txtInfoDeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rename dialog for the template label; its hint and button text come from
                // TranslationManager.
                Dialog mDialog = new Dialog(KeypadOtpCreateFragment.this.getActivity());
                mDialog.setContentView(R.layout.otp_template_update_dialog);

                Button btnOk = mDialog.findViewById(R.id.btnOk);
                final EditText edtTagChange = mDialog.findViewById(R.id.edtTagChange);
                edtTagChange.setHint(TranslationManager.getInstance().getWord("actEnterName"));
                btnOk.setText(TranslationManager.getInstance().getWord("actOk"));
                mDialog.show();
                mDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                btnOk.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Each Id from 0 to 4 passes its template key, the new name and the
                        // device's MAC id to updateOtpTemplates, then copies the name into
                        // SelectedKeypadUser and onto the screen. Any other Id only closes the
                        // dialog. An empty entry is saved as it is.
                        if(SelectedKeypadUser.Id == 0) {
                            Database.getInstance().updateOtpTemplates("actGuest", edtTagChange.getText().toString(), UtopicDevice.SelectedUtopicDevice.getMacId());
                            SelectedKeypadUser.Label = edtTagChange.getText().toString();
                            txtInfoDeviceName.setText(SelectedKeypadUser.Label);
                        }else if(SelectedKeypadUser.Id == 1){
                            Database.getInstance().updateOtpTemplates("actAdministrator", edtTagChange.getText().toString(), UtopicDevice.SelectedUtopicDevice.getMacId());
                            SelectedKeypadUser.Label = edtTagChange.getText().toString();
                            txtInfoDeviceName.setText(SelectedKeypadUser.Label);
                        }else if(SelectedKeypadUser.Id == 2){
                            Database.getInstance().updateOtpTemplates("actRoomService", edtTagChange.getText().toString(), UtopicDevice.SelectedUtopicDevice.getMacId());
                            SelectedKeypadUser.Label = edtTagChange.getText().toString();
                            txtInfoDeviceName.setText(SelectedKeypadUser.Label);
                        }else if(SelectedKeypadUser.Id == 3){
                            Database.getInstance().updateOtpTemplates("actMaintenance", edtTagChange.getText().toString(), UtopicDevice.SelectedUtopicDevice.getMacId());
                            SelectedKeypadUser.Label = edtTagChange.getText().toString();
                            txtInfoDeviceName.setText(SelectedKeypadUser.Label);
                        }else if(SelectedKeypadUser.Id == 4){
                            Database.getInstance().updateOtpTemplates("actRunner", edtTagChange.getText().toString(), UtopicDevice.SelectedUtopicDevice.getMacId());
                            SelectedKeypadUser.Label = edtTagChange.getText().toString();
                            txtInfoDeviceName.setText(SelectedKeypadUser.Label);
                        }
                        mDialog.dismiss();
                    }
                });
            }
        });

        // The template's StartDate is shown as the initial From value.
        txtTimeSpanStart.setText(SelectedKeypadUser.StartDate);


        // A dated start preselects an end one day later, so a start on the 9th shows the 10th,
        // rolling into the next month at a month's end. An unlimited start makes the end unlimited
        // too. If the start text does not parse, the end text keeps whatever the layout gave it.
        if(!SelectedKeypadUser.StartDate.equals(TranslationManager.getInstance().getWord("actSetUnlimited"))){
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                Date startDate = dateFormat.parse(SelectedKeypadUser.StartDate);
                Calendar c = Calendar.getInstance();
                c.setTime(startDate);
                c.add(Calendar.DATE, 1);
                txtTimeSpanEnd.setText(dateFormat.format(c.getTime()));
            }catch (ParseException e) {
                e.printStackTrace();
            }
        }else{
            txtTimeSpanEnd.setText(SelectedKeypadUser.StartDate);
        }



        btnCreate = getActivity().findViewById(R.id.btnCreate);
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The defaults describe an open code starting today: today's day, the 1-based
                // month and the year minus 2000, with count 0.
                boolean isMulti = rbUsageTypeMulti.isChecked();
                int day, month, year, count;


                Calendar calendar = Calendar.getInstance();
                year = calendar.get(Calendar.YEAR) - 2000;
                month = calendar.get(Calendar.MONTH) + 1;
                day = calendar.get(Calendar.DAY_OF_MONTH);
                count = 0;
                strDateStart = "";
                strDateEnd = "";

                // The dated path is taken whenever the From text is anything other than the
                // unlimited word.
                if(!txtTimeSpanStart.getText().toString().equals(TranslationManager.getInstance().getWord("actSetUnlimited"))) {
                    DebugUtility.log("FROM A DATE");

                    try {
                         // If either text fails to parse, nothing after it in this block runs, so
                         // the code falls back to today with count 0 and empty stored dates.
                         Date startDate = (new SimpleDateFormat("dd.MM.yyyy")).parse(txtTimeSpanStart.getText().toString());
                         Date endDate = (new SimpleDateFormat("dd.MM.yyyy")).parse(txtTimeSpanEnd.getText().toString());
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

                        strDateStart = dateFormat.format(startDate);
                        strDateEnd = dateFormat.format(endDate);

                        calendar.setTime(startDate);

                        year = calendar.get(Calendar.YEAR) - 2000;
                        month = calendar.get(Calendar.MONTH) + 1;
                        day = calendar.get(Calendar.DAY_OF_MONTH);
                        // Whole days between the two dates, using 86400000 ms per day rounded to
                        // the nearest day, so a daylight-saving hour more or less still gives whole
                        // days. For example, the 1st to the 4th of a month gives 3.
                        count = (int) Math.round((endDate.getTime() - startDate.getTime()) / 86400000.0);

                        // A span that starts and ends on the same day still counts as one day.
                        if(count == 0){
                            count = 1;
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }else{
                    DebugUtility.log("FROM TODAY");
                }
                // The code is built from the user's key, the template Id, the usage flag, the day
                // count and the start day, month and year computed above.
                String code = UtopicApiMessageAdapter.createKeypadTemproraryAccessCode(SelectedUser.getKey() , SelectedKeypadUser.Id,isMulti, count, year, month, day);


                String checkIn ="";
                String checkOut ="";

                // For a connected guest code, the hours are taken from the fixed HH:MM - HH:MM
                // text at characters 0-1 and 8-9. For example, 14:00 - 10:00 gives 14 and 10,
                // which are sent to the device and saved as Z1410, the same shape that layout and
                // applyRawToUI read. In the other cases with any text present, the hours are only
                // parsed for the stored record.
                if(CommunicationManager.getInstance().isConnected() && SelectedKeypadUser.Id == 0 && txtCheckInOut.getText().toString().length() > 8){
                    checkIn = txtCheckInOut.getText().toString().substring(0, 2);
                    checkOut = txtCheckInOut.getText().toString().substring(8, 10);

                    CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.SET_KEYPAD_CHECK_IN_OUT_TIME, new Object[]{checkIn, checkOut}));

                    Database.getInstance().setCheckTimes(UtopicDevice.SelectedUtopicDevice.getMacId(), "Z"+checkIn+checkOut);
                }else if(txtCheckInOut.length() > 0){
                    checkIn = txtCheckInOut.getText().toString().substring(0, 2);
                    checkOut = txtCheckInOut.getText().toString().substring(8, 10);
                }


                // The creation timestamp is taken at click time, separately from the span dates.
                SimpleDateFormat creationDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                creationDate = Calendar.getInstance().getTime();
                creDate = creationDateFormat.format(creationDate);

                String username = "";

                // The first row of the device's templates maps each template key to its current
                // label, and that label becomes the stored username.
                ArrayList<HashMap<String, String>> templates = Database.getInstance().getOtpTemplates(UtopicDevice.SelectedUtopicDevice.getMacId());

                if(SelectedKeypadUser.Id == 0) {
                    username = templates.get(0).get("actGuest");
                    // The guest record appends the check hours to each date, giving the start text
                    // followed by " 14:00" for a check-in of 14. With an unlimited span the dates
                    // are empty and only the hours remain.
                    Database.getInstance().insertOtp(username, code, strDateStart + " " + checkIn + ":00", strDateEnd + " " + checkOut + ":00", "" + creDate, "" + UtopicDevice.SelectedUtopicDevice.getMacId());
                }else{

                    if(SelectedKeypadUser.Id == 1) {
                        username = templates.get(0).get("actAdministrator");
                    }else if(SelectedKeypadUser.Id == 2){
                        username = templates.get(0).get("actRoomService");
                    }else if(SelectedKeypadUser.Id == 3){
                        username = templates.get(0).get("actMaintenance");
                    }else if(SelectedKeypadUser.Id == 4){
                        username = templates.get(0).get("actRunner");
                    }

                    // strDateStart and strDateEnd stay empty unless the dated path above set them.
                    Database.getInstance().insertOtp(username, code, "" + strDateStart, "" + strDateEnd, "" + creDate, "" + UtopicDevice.SelectedUtopicDevice.getMacId());

                }
                // The dialog reads the span texts and hours text again, so they must not change
                // between insertion and display.
                showOtpCodeDialog(code);
            }
        });



    }

    /**
     * Every view used here must already have been found by layout.
     */
    void applyTranslations(){
        txtHdCheckInOut.setText(TranslationManager.getInstance().getWord("actCheckInOutHeader"));
        txtHdDeviceName.setText(TranslationManager.getInstance().getWord("actUserTag"));
        txtHdType.setText(TranslationManager.getInstance().getWord("actUsage"));
        txtHdStart.setText(TranslationManager.getInstance().getWord("actFrom"));
        txtHdEnd.setText(TranslationManager.getInstance().getWord("actTo"));
        rbUsageTypeSingle.setText(TranslationManager.getInstance().getWord("actSingle"));
        rbUsageTypeMulti.setText(TranslationManager.getInstance().getWord("actMulti"));
        btnCreate.setText(TranslationManager.getInstance().getWord("actGenerateOtpCode"));
    }
    //--------------------------------------------------------------------------------------------------------------------
    // Other
    //--------------------------------------------------------------------------------------------------------------------
    public void showOtpGuestTimeDialog(String raw) {
        // Shows two 24-hour pickers for check-in and check-out. Apply writes HH:MM - HH:MM back
        // into txtCheckInOut, which the create button and the code dialog later slice by character
        // position.
        Context mContext = getActivity();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.lyt_otp_guest_time, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();

        final TimePicker tpCheckInTime = dialogView.findViewById(R.id.tpCheckInTime);
        tpCheckInTime.setIs24HourView(true);
        // Restricting the minute spinner keeps the selected times to whole hours.
        setMinutePickerInterval(tpCheckInTime);

        final TimePicker tpCheckOutTime = dialogView.findViewById(R.id.tpCheckOutTime);
        tpCheckOutTime.setIs24HourView(true);
        setMinutePickerInterval(tpCheckOutTime);

        setMinutePickerInterval(tpCheckInTime);
        setMinutePickerInterval(tpCheckOutTime);

        // Only a text longer than ten characters, such as the default 14:00 - 10:00, presets the
        // hours from characters 0-1 and 8-9. Otherwise the pickers keep their own starting values.
        if(raw.length() > 10) {
            String checkInStr = raw.substring(0, 2);
            String checkOutStr = raw.substring(8, 10);

            int checkInInt = Integer.parseInt(checkInStr);
            int checkOutInt = Integer.parseInt(checkOutStr);

            tpCheckInTime.setCurrentHour(checkInInt);
            tpCheckOutTime.setCurrentHour(checkOutInt);
        }


        TextView txtCheckIn = dialogView.findViewById(R.id.txtCheckIn);
        txtCheckIn.setText(TranslationManager.getInstance().getWord("actCheckIn"));

        TextView txtCheckOut = dialogView.findViewById(R.id.txtCheckOut);
        txtCheckOut.setText(TranslationManager.getInstance().getWord("actCheckOut"));

        Button btnApply = dialogView.findViewById(R.id.btnApply);
        btnApply.setText(TranslationManager.getInstance().getWord("actApply"));
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String checkInString;

                // On API 23 and later the picker is read through getHour and getMinute, on older
                // versions through getCurrentHour and getCurrentMinute; both branches format the
                // same way. A minute of 0 gives HH:00, so hour 9 becomes 09:00. Any other minute
                // value is multiplied by 30.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (tpCheckInTime.getMinute() == 0)
                        checkInString = String.format("%02d", tpCheckInTime.getHour()) + ":" + String.format("%02d", tpCheckInTime.getMinute());
                    else
                        checkInString = String.format("%02d", tpCheckInTime.getHour()) + ":" + String.format("%02d", (tpCheckInTime.getMinute() * 30));
                } else {
                    if (tpCheckInTime.getCurrentMinute() == 0)
                        checkInString = String.format("%02d", tpCheckInTime.getCurrentHour()) + ":" + String.format("%02d", tpCheckInTime.getCurrentMinute());
                    else
                        checkInString = String.format("%02d", tpCheckInTime.getCurrentHour()) + ":" + String.format("%02d", (tpCheckInTime.getCurrentMinute() * 30));
                }

                String checkOutString;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (tpCheckOutTime.getMinute() == 0)
                        checkOutString = String.format("%02d", tpCheckOutTime.getHour()) + ":" + String.format("%02d", tpCheckOutTime.getMinute());
                    else
                        checkOutString = String.format("%02d", tpCheckOutTime.getHour()) + ":" + String.format("%02d", (tpCheckOutTime.getMinute() * 30));
                } else {
                    if (tpCheckOutTime.getCurrentMinute() == 0)
                        checkOutString = String.format("%02d", tpCheckOutTime.getCurrentHour()) + ":" + String.format("%02d", tpCheckOutTime.getCurrentMinute());
                    else
                        checkOutString = String.format("%02d", tpCheckOutTime.getCurrentHour()) + ":" + String.format("%02d", (tpCheckOutTime.getCurrentMinute() * 30));
                }

                // The " - " separator puts the check-out hour at characters 8-9, which is what the
                // slicing elsewhere relies on.
                txtCheckInOut.setText(checkInString + " - " + checkOutString);
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }
    /**
     * Narrows the picker's minute spinner to the single index 0, displayed as 00 (0 * 60 formatted
     * with two digits). This makes every picked time fall on the hour.
     */
    public void setMinutePickerInterval(TimePicker timePicker) {
        int NUM_MINUTE_PICKER_VALUES = 1;
        String[] displayedValues = new String[NUM_MINUTE_PICKER_VALUES];
        DecimalFormat df = new DecimalFormat("00");
        for (int i = 0; i < NUM_MINUTE_PICKER_VALUES; i++) {
            displayedValues[i] = df.format(i * 60);
        }
        // The minute spinner is found through the platform's internal "minute" id. If that id is
        // not found or the view is not a NumberPicker, the picker is left unchanged.
        View minutePickerView = timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        if (minutePickerView != null && minutePickerView instanceof NumberPicker) {
            android.widget.NumberPicker minutePicker = (android.widget.NumberPicker) minutePickerView;
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(NUM_MINUTE_PICKER_VALUES - 1);
            minutePicker.setDisplayedValues(displayedValues);

        }
    }
    /**
     * Shows the generated code together with its validity text, built from the current span texts
     * and, for the guest template, the check hours. The share button turns that text into a
     * message.
     */
    public void showOtpCodeDialog(String code) {
        Context mContext = getActivity();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.lyt_otp_generated_new, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();

        TextView txtHeader = dialogView.findViewById(R.id.txtHeader);
        txtHeader.setText(TranslationManager.getInstance().getWord("actGeneratedPasswordForGuest"));
        final TextView txtCode = dialogView.findViewById(R.id.txtCode);
        txtCode.setText(code);



        final TextView txtInfo = dialogView.findViewById(R.id.txtInfo);
        String infoText = "";

        // The lines are joined with \r\n and read back verbatim by the share action.
        infoText += TranslationManager.getInstance().getWord("actPasswordIsValid") + "\r\n";
        infoText += TranslationManager.getInstance().getWord("actFrom") +" "+  txtTimeSpanStart.getText().toString() + "\r\n";
        infoText += TranslationManager.getInstance().getWord("actTo") +" "+  txtTimeSpanEnd.getText().toString();


        // Only the guest template appends check hours, taken from characters 0-1 and 8-9 of the
        // hours text and shown as HH:00.
        if(SelectedKeypadUser.Id == 0){
            if(txtCheckInOut.length() > 0){
                String checkIn = txtCheckInOut.getText().toString().substring(0, 2);
                String checkOut = txtCheckInOut.getText().toString().substring(8, 10);

                infoText += "\r\n\r\n" + TranslationManager.getInstance().getWord("actCheckIn") + " " + checkIn + ":00\r\n" + TranslationManager.getInstance().getWord("actCheckOut") + " " + checkOut+":00";
            }
        }

        txtInfo.setText(infoText);

        Button btnClose = dialogView.findViewById(R.id.btnClose);
        btnClose.setText(TranslationManager.getInstance().getWord("actCancel"));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        Button btnShare = dialogView.findViewById(R.id.btnShare);
        btnShare.setText(TranslationManager.getInstance().getWord("actShare"));
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sharingText = "";


                // The message greets the template's label, then adds the code and the whole info
                // text shown in the dialog.
                sharingText += TranslationManager.getInstance().getWord("actDear") + " " + SelectedKeypadUser.Label+ ", " + TranslationManager.getInstance().getWord("actYouCanUseFollowing") + ": ";
                sharingText += txtCode.getText().toString();
                sharingText += "\r\n\r\n" + txtInfo.getText().toString();

                // Codes created as single use get the one-time note. The radio button is read
                // again here rather than taken from the stored code.
                if(!rbUsageTypeMulti.isChecked()) {
                    sharingText += "\r\n\r\n" + TranslationManager.getInstance().getWord("actYouCanOnlyUseOneTime");
                }

                sharingText += "\r\n\r\n" + TranslationManager.getInstance().getWord("actAfterEightDigit") + "";

                share(sharingText);


                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }
    /**
     * Hands the text to the system share chooser as plain text.
     */
    public void share(String sharingText) {

        ShareCompat.IntentBuilder.from(getActivity())
                .setText(sharingText)
                .setType("text/plain")
                .setChooserTitle("TITLE")
                .startChooser();
    }
    /**
     * Date picker dialog for one end of the span; deviceStart selects which text view Apply
     * writes. After writing, Apply adjusts the other text so that the pair stays consistent.
     */
    public void showTimeSpanDialog(Context mContext, final TextView txtDeviceStartTime, final TextView txtDeviceEndTime, final Boolean deviceStart) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.lyt_time_span_start, null);

        Button btnTimeIndefinite = dialogView.findViewById(R.id.time_indefinite);
        btnTimeIndefinite.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));

        Button btnApply = dialogView.findViewById(R.id.btnApply);
        btnApply.setText(TranslationManager.getInstance().getWord("actApply"));

        final DatePicker datePicker = dialogView.findViewById(R.id.date_picker);

        // Only the start dialog can make the span unlimited; the end dialog always sets a date.
        if(!deviceStart){
            btnTimeIndefinite.setVisibility(View.GONE);
        }

        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();

        alertDialog.show();

        btnTimeIndefinite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlimited always applies to both ends, so the create button's dated path can
                // never see just one end unlimited.
                txtDeviceStartTime.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                txtDeviceEndTime.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));

                alertDialog.dismiss();
            }
        });


        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(deviceStart) {
                    // DatePicker months are 0-based, hence the + 1. Day 5 of month index 2 is
                    // written as 05.03 followed by the four-digit year.
                    txtDeviceStartTime.setText("" + String.format("%02d", datePicker.getDayOfMonth()) + "." + String.format("%02d", (datePicker.getMonth() + 1)) + "." + String.format("%02d", datePicker.getYear()));
                }else{
                    txtDeviceEndTime.setText("" + String.format("%02d", datePicker.getDayOfMonth()) + "." + String.format("%02d", (datePicker.getMonth() + 1)) + "." + String.format("%02d", datePicker.getYear()));
                }

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

                // After a new start, an unlimited end becomes start plus one day. When both are
                // dated, the range rule below applies. When the start is still unlimited and the
                // end dated, the start copies the end.
                if(deviceStart && txtDeviceEndTime.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited"))){
                    try {
                        Date startDate = (new SimpleDateFormat("dd.MM.yyyy")).parse(txtDeviceStartTime.getText().toString());
                        Calendar c = Calendar.getInstance();
                        c.setTime(startDate);
                        c.add(Calendar.DATE, 1);
                        txtDeviceEndTime.setText(dateFormat.format(c.getTime()));
                    }catch (ParseException e){
                        e.printStackTrace();
                    }
                }else if(!txtDeviceStartTime.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited")) && !txtDeviceEndTime.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited"))) {
                    try {
                        Date startDate = (new SimpleDateFormat("dd.MM.yyyy")).parse(txtDeviceStartTime.getText().toString());
                        Date endDate = (new SimpleDateFormat("dd.MM.yyyy")).parse(txtDeviceEndTime.getText().toString());

                        // The end is reset to the start plus one day if it falls before the start
                        // or more than 30 days after it, in days of 86400000 ms rounded so that a
                        // daylight-saving hour does not count.
                        if (   (startDate.getTime() - endDate.getTime()) > 0
                                ||
                                Math.round((endDate.getTime() - startDate.getTime()) / 86400000.0) > 30//one month is handled as 30 day
                            ) {
                            // For example, a start on the 1st and an end on the 6th of the next
                            // month is more than 30 days apart, so the end becomes the 2nd.
                            try {
                                Calendar c1 = Calendar.getInstance();
                                c1.setTime(startDate);
                                c1.add(Calendar.DATE, 1);

                                txtDeviceEndTime.setText(dateFormat.format(c1.getTime()));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }else if(txtDeviceStartTime.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited")) && !txtDeviceEndTime.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited"))) {
                    // Copying the end makes a one-day span, which the create button counts as 1.
                    txtDeviceStartTime.setText(txtDeviceEndTime.getText().toString());
                }
                alertDialog.dismiss();
            }
        });
    }


    /**
     * Expects Z plus two two-digit hours; any other length leaves the text untouched. For example,
     * Z1410 becomes 14:00 - 10:00.
     */
    void applyRawToUI(String raw){

        if(raw.length() == 5){
            String startString = raw.substring(1, 3);
            String endString = raw.substring(3, 5);

            txtCheckInOut.setText("" + startString + ":00 - " + endString + ":00");
        }
    }

    //--------------------------------------------------------------------------------------------------------------------
    // ICommunication Observer methods
    //--------------------------------------------------------------------------------------------------------------------
    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onDataReceived(byte[] data) {
        // The bytes are decoded with the platform default charset, and the first character is used
        // as the message tag.
        String message = new String(data);
        String tag = message.substring(0, 1);

        if(tag.equals("Z")){
            applyRawToUI(message);
            // The message is saved whatever its length, while applyRawToUI above shows only a
            // five-character one.
            Database.getInstance().setCheckTimes(UtopicDevice.SelectedUtopicDevice.getMacId(), message);
        }
    }
}
