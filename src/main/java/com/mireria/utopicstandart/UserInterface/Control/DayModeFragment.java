/*
 * Edits an auto-lock schedule made of an on/off switch, up to two daily time intervals in
 * half-hour steps, and a set of weekdays. layout() decodes the DayTimes string into the switch,
 * the four time labels and the day buttons. setDayButton keeps the Days bitmask in step with which
 * buttons are selected. Each time label is edited through a TimePicker dialog whose minute column
 * offers only 00 and 30. Pressing back is the save path: it reads the labels, zeroes any disabled
 * interval, sends SET_AUTOLOCK_DAY_TIMES with the Days mask and then shows the knob settings
 * screen.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.MathUtility;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;

import java.text.DecimalFormat;

public class DayModeFragment extends BaseFragment {

    Button btnMonday, btnTuesday, btnWednesday, btnThursday, btnFriday, btnSaturday, btnSunday;
    /**
     * Weekday bitmask built by setDayButton, with Monday at bit 0 and Sunday at bit 6. For
     * example, selecting Monday and Friday gives binary 10001 = 17.
     */
    private int Days = 0;
    Switch swDayMode;
    TextView txtFirstIntervalHeader, txtFirstIntervalStartHeader, txtFirstIntervalEndHeader,
            txtSecondIntervalHeader, txtSecondIntervalStartHeader, txtSecondIntervalEndHeader;
    TextView txtFirstIntervalStart, txtFirstIntervalEnd, txtSecondIntervalStart, txtSecondIntervalEnd;
    LinearLayout lytFirstIntervalStart, lytFirstIntervalEnd, lytSecondIntervalStart, lytSecondIntervalEnd;
    ImageView imgEnableSecondInterval;
    LinearLayout lytSecondIntervalHeader, lytSecondInterval, lytDayModeDetails;
    /**
     * Whether the second interval is expanded. When it is false, onBackPressed sends 00:00 for
     * both of its ends, even if the labels still show other times.
     */
    private boolean SecondIntervalStatus;
    /**
     * Encoded schedule that layout() reads. Characters 0–7 hold four two-character times: first
     * start, first end, second start, second end. Characters 8–9 hold the weekday mask as two hex
     * digits. It must be assigned before onActivityCreated runs.
     */
    public String DayTimes = "";

    public static DayModeFragment newInstance() {
        return new DayModeFragment();
    }

    public DayModeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_day_mode, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // layout() has to run before applyTranslations(), because the translations write into the
        // view fields that layout() fills.
        super.onActivityCreated(savedInstanceState);
        isAlive = true;
        layout();
        applyTranslations();
    }

    @Override
    public void onBackPressed() {
        // "00:00" is the value sent for any interval that is not in use.
        String FirstIntervalStart = "00:00";
        String FirstIntervalEnd = "00:00";
        String SecondIntervalStart = "00:00";
        String SecondIntervalEnd = "00:00";
        // When the switch is off, all four times go out as 00:00. The Days mask is sent as it
        // stands either way.
        if (swDayMode.isChecked()) {
            FirstIntervalStart = txtFirstIntervalStart.getText().toString();
            FirstIntervalEnd = txtFirstIntervalEnd.getText().toString();

            if (SecondIntervalStatus) {
                SecondIntervalStart = txtSecondIntervalStart.getText().toString();
                SecondIntervalEnd = txtSecondIntervalEnd.getText().toString();
            } else {
                SecondIntervalStart = "00:00";
                SecondIntervalEnd = "00:00";
            }

        } else {
            FirstIntervalStart = "00:00";
            FirstIntervalEnd = "00:00";
            SecondIntervalStart = "00:00";
            SecondIntervalEnd = "00:00";
        }

        // Payload order is first start, first end, second start, second end, then the Days
        // integer. UtopicApiMessageAdapter does the encoding.
        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.
                createOperation(UtopicApiMessageAdapter.Operation.SET_AUTOLOCK_DAY_TIMES,
                        new Object[]{FirstIntervalStart,FirstIntervalEnd,
                                SecondIntervalStart,SecondIntervalEnd,Days}));
        // Moves to the knob settings screen straight after sending, without waiting for the device
        // to reply.
        SettingsNavigationActivity.instance.showKnobSettings();
    }

    private void layout() {
        btnMonday = getActivity().findViewById(R.id.btnMonday);
        btnTuesday = getActivity().findViewById(R.id.btnTuesday);
        btnWednesday = getActivity().findViewById(R.id.btnWednesday);
        btnThursday = getActivity().findViewById(R.id.btnThursday);
        btnFriday = getActivity().findViewById(R.id.btnFriday);
        btnSaturday = getActivity().findViewById(R.id.btnSaturday);
        btnSunday = getActivity().findViewById(R.id.btnSunday);

        btnMonday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button flips its own selection. The index passed here is the bit position
                // it controls in Days, 0 for Monday through 6 for Sunday.
                setDayButton(view, 0, !view.isSelected());
            }
        });

        btnTuesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDayButton(view, 1, !view.isSelected());
            }
        });
        btnWednesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDayButton(view, 2, !view.isSelected());
            }
        });
        btnThursday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDayButton(view, 3, !view.isSelected());
            }
        });
        btnFriday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDayButton(view, 4, !view.isSelected());
            }
        });
        btnSaturday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDayButton(view, 5, !view.isSelected());
            }
        });
        btnSunday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDayButton(view, 6, !view.isSelected());
            }
        });

        swDayMode = getActivity().findViewById(R.id.swDayMode);
        txtFirstIntervalHeader = getActivity().findViewById(R.id.txtFirstIntervalHeader);
        txtFirstIntervalStartHeader = getActivity().findViewById(R.id.txtFirstIntervalStartHeader);
        txtFirstIntervalEndHeader = getActivity().findViewById(R.id.txtFirstIntervalEndHeader);
        txtSecondIntervalHeader = getActivity().findViewById(R.id.txtSecondIntervalHeader);
        txtSecondIntervalStartHeader = getActivity().findViewById(R.id.txtSecondIntervalStartHeader);
        txtSecondIntervalEndHeader = getActivity().findViewById(R.id.txtSecondIntervalEndHeader);

        txtFirstIntervalStart = getActivity().findViewById(R.id.txtFirstIntervalStart);
        txtFirstIntervalEnd = getActivity().findViewById(R.id.txtFirstIntervalEnd);
        txtSecondIntervalStart = getActivity().findViewById(R.id.txtSecondIntervalStart);
        txtSecondIntervalEnd = getActivity().findViewById(R.id.txtSecondIntervalEnd);

        lytFirstIntervalStart = getActivity().findViewById(R.id.lytFirstIntervalStart);
        lytFirstIntervalStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label itself is passed as the target so Apply writes the chosen time
                // straight back into it. Its current text seeds the picker.
                showDayModeTimeSelect(txtFirstIntervalStart, "First Interval Start", txtFirstIntervalStart.getText().toString().trim());
            }
        });

        lytFirstIntervalEnd = getActivity().findViewById(R.id.lytFirstIntervalEnd);
        lytFirstIntervalEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDayModeTimeSelect(txtFirstIntervalEnd, "First Interval End", txtFirstIntervalEnd.getText().toString().trim());
            }
        });

        lytSecondIntervalStart = getActivity().findViewById(R.id.lytSecondIntervalStart);
        lytSecondIntervalStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDayModeTimeSelect(txtSecondIntervalStart, "Second Interval Start", txtSecondIntervalStart.getText().toString().trim());
            }
        });

        lytSecondIntervalEnd = getActivity().findViewById(R.id.lytSecondIntervalEnd);
        lytSecondIntervalEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDayModeTimeSelect(txtSecondIntervalEnd, "Second Interval End", txtSecondIntervalEnd.getText().toString().trim());
            }
        });

        imgEnableSecondInterval = getActivity().findViewById(R.id.imgEnableSecondInterval);
        lytSecondIntervalHeader = getActivity().findViewById(R.id.lytSecondIntervalHeader);
        lytSecondInterval = getActivity().findViewById(R.id.lytSecondInterval);
        lytDayModeDetails = getActivity().findViewById(R.id.lytDayModeDetails);

        lytSecondIntervalHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the section. The arrow is turned to -90° when open and 180° when closed,
                // the same rotations used for the initial state below.
                SecondIntervalStatus = !SecondIntervalStatus;
                if (SecondIntervalStatus) {
                    lytSecondInterval.setVisibility(View.VISIBLE);
                    imgEnableSecondInterval.setRotation(-90.0f);
                } else {
                    lytSecondInterval.setVisibility(View.GONE);
                    imgEnableSecondInterval.setRotation(180.0f);
                }

            }
        });

        // Turning the switch off later uses INVISIBLE, which keeps the details' space in the
        // layout. The initial off state below uses GONE instead.
        swDayMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    lytDayModeDetails.setVisibility(View.VISIBLE);
                } else {
                    lytDayModeDetails.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Any run of eight zeros in DayTimes counts as "schedule off". For example, "0000000000"
        // switches it off. An empty string contains no such run, so it switches it on.
        if (!DayTimes.contains("00000000")) {
            swDayMode.setChecked(true);
            lytDayModeDetails.setVisibility(View.VISIBLE);
        } else {
            swDayMode.setChecked(false);
            lytDayModeDetails.setVisibility(View.GONE);
        }
        // Characters 4–7 are the second interval's start and end. "0000" means no second interval,
        // so the section starts collapsed.
        if (DayTimes.substring(4, 8).equals("0000")) {
            SecondIntervalStatus = false;
            lytSecondInterval.setVisibility(View.GONE);
            imgEnableSecondInterval.setRotation(180.0f);
        } else {
            SecondIntervalStatus = true;
            lytSecondInterval.setVisibility(View.VISIBLE);
            imgEnableSecondInterval.setRotation(-90.0f);
        }
        String firstint = "";
        String secondint = "";
        String firsthour;
        String firstminute;
        String secondhour;
        String secondminute;
        // Each time is two characters; a leading 4, 5 or 6 marks a half hour with hour digit 0, 1 or 2
        if (DayTimes.length() > 0) {
            //Interval Start
            firstint = DayTimes.substring(0, 2);
            // The first digit selects the case. For example, "52" becomes hour "12" with ":30",
            // giving "12:30". "08" matches no case and stays "08:00".
            firsthour = firstint.substring(0, 1);
            firstminute = ":00";
            if (firsthour.equals("4")) {
                firstint = "0" + firstint.substring(1, 2);
                firstminute = ":30";
            } else if (firsthour.equals("5")) {
                firstint = "1" + firstint.substring(1, 2);
                firstminute = ":30";
            } else if (firsthour.equals("6")) {
                firstint = "2" + firstint.substring(1, 2);
                firstminute = ":30";
            }
            txtFirstIntervalStart.setText(firstint + firstminute);
            //Interval End
            firstint = DayTimes.substring(2, 4);
            // Same decoding for the first interval's end, taken from characters 2–3.
            firsthour = firstint.substring(0, 1);
            firstminute = ":00";
            if (firsthour.equals("4")) {
                firstint = "0" + firstint.substring(1, 2);
                firstminute = ":30";
            } else if (firsthour.equals("5")) {
                firstint = "1" + firstint.substring(1, 2);
                firstminute = ":30";
            } else if (firsthour.equals("6")) {
                firstint = "2" + firstint.substring(1, 2);
                firstminute = ":30";
            }
            txtFirstIntervalEnd.setText(firstint + firstminute);
            //Second Interval start
            secondint = DayTimes.substring(4, 6);
            // Same decoding for the second interval's start, taken from characters 4–5.
            secondhour = secondint.substring(0, 1);
            secondminute = ":00";
            if (secondhour.equals("4")) {
                secondint = "0" + secondint.substring(1, 2);
                secondminute = ":30";
            } else if (secondhour.equals("5")) {
                secondint = "1" + secondint.substring(1, 2);
                secondminute = ":30";
            } else if (secondhour.equals("6")) {
                secondint = "2" + secondint.substring(1, 2);
                secondminute = ":30";
            }
            txtSecondIntervalStart.setText(secondint + secondminute);
            //Second Interval End
            secondint = DayTimes.substring(6, 8);
            // Same decoding for the second interval's end, taken from characters 6–7.
            secondhour = secondint.substring(0, 1);
            secondminute = ":00";
            if (secondhour.equals("4")) {
                secondint = "0" + secondint.substring(1, 2);
                secondminute = ":30";
            } else if (secondhour.equals("5")) {
                secondint = "1" + secondint.substring(1, 2);
                secondminute = ":30";
            } else if (secondhour.equals("6")) {
                secondint = "2" + secondint.substring(1, 2);
                secondminute = ":30";
            }
            txtSecondIntervalEnd.setText(secondint + secondminute);

            // The two hex digits are parsed as the day mask. For example, "1F" = 31 has bits 0–4
            // set, selecting Monday to Friday. Each call also goes through setDayButton, so Days
            // is rebuilt from the same seven bits.
            int DayBits = Integer.parseInt(DayTimes.substring(8, 10), 16);
            setDayButton(btnMonday, 0, MathUtility.checkBit(DayBits, 0));
            setDayButton(btnTuesday, 1, MathUtility.checkBit(DayBits, 1));
            setDayButton(btnWednesday, 2, MathUtility.checkBit(DayBits, 2));
            setDayButton(btnThursday, 3, MathUtility.checkBit(DayBits, 3));
            setDayButton(btnFriday, 4, MathUtility.checkBit(DayBits, 4));
            setDayButton(btnSaturday, 5, MathUtility.checkBit(DayBits, 5));
            setDayButton(btnSunday, 6, MathUtility.checkBit(DayBits, 6));
        }
    }

    void applyTranslations() {
        // Every label comes from TranslationManager by key. Any text set in the layout file is
        // replaced here.
        btnMonday.setText(TranslationManager.getInstance().getWord("actSMonday"));
        btnTuesday.setText(TranslationManager.getInstance().getWord("actSTuesday"));
        btnWednesday.setText(TranslationManager.getInstance().getWord("actSWednesday"));
        btnThursday.setText(TranslationManager.getInstance().getWord("actSThursday"));
        btnFriday.setText(TranslationManager.getInstance().getWord("actSFriday"));
        btnSaturday.setText(TranslationManager.getInstance().getWord("actSSaturday"));
        btnSunday.setText(TranslationManager.getInstance().getWord("actSSunday"));
        swDayMode.setText(TranslationManager.getInstance().getWord("actAutolockTiming"));
        txtFirstIntervalHeader.setText(TranslationManager.getInstance().getWord("actFirstInterval"));
        txtFirstIntervalStartHeader.setText(TranslationManager.getInstance().getWord("actTimeStart"));
        txtFirstIntervalEndHeader.setText(TranslationManager.getInstance().getWord("actTimeEnd"));
        txtSecondIntervalHeader.setText(TranslationManager.getInstance().getWord("actSecondInterval"));
        txtSecondIntervalStartHeader.setText(TranslationManager.getInstance().getWord("actTimeStart"));
        txtSecondIntervalEndHeader.setText(TranslationManager.getInstance().getWord("actTimeEnd"));
    }

    void setDayButton(View view, int day, boolean selected) {
        // The selection state decides both the border drawable and the bit written into Days, so
        // the screen and the value that gets sent stay in step.
        view.setSelected(selected);
        if (view.isSelected()) {
            view.setBackgroundResource(R.drawable.button_border_selected);
        } else {
            view.setBackgroundResource(R.drawable.button_border_unselected);
        }

        // The day index is used as the bit position, and the bit is set or cleared to match the
        // selected state.
        Days = MathUtility.setBit(Days, day, selected);
    }

    void showDayModeTimeSelect(TextView target, String title, String timeEntry) {
        Context context = getActivity();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the dialog hosts the view. The dialog is created before
        // the picker is set up, which is fine because the views are configured before show().
        View alertLayout = inflater.inflate(R.layout.lyt_day_mode_time_select, null);
        alertDialog.setView(alertLayout);
        final AlertDialog dialog = alertDialog.create();

        final TimePicker tpDayMode = alertLayout.findViewById(R.id.tpDayMode);
        // A 24-hour view makes the hour value 0–23 match the "HH" text written on Apply.
        tpDayMode.setIs24HourView(true);
        // Has to run before the current minute is set, because afterwards the minute value is an
        // index (0 or 1), not a real minute.
        setMinutePickerInterval(tpDayMode);

        // Only "HH:MM" text seeds the picker; anything else leaves the picker's default. For
        // example, "07:30" gives hour 7 and minute index 30/30 = 1, and "07:45" also gives index 1
        // through integer division.
        if (timeEntry.length() == 5) {
            String hour = timeEntry.substring(0, 2);
            String minute = timeEntry.substring(3, 5);
            int hourNumber;
            int minuteNumber;
            hourNumber = Integer.parseInt(hour);
            minuteNumber = Integer.parseInt(minute);
            tpDayMode.setCurrentHour(hourNumber);
            tpDayMode.setCurrentMinute(minuteNumber / 30);
        }

        TextView txtTimeHeader = alertLayout.findViewById(R.id.txtTimeHeader);
        txtTimeHeader.setText(title);
        Button btnApply = alertLayout.findViewById(R.id.btnApply);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The minute picker holds an index (0 or 1) that stands for 0 or 30 minutes
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // getHour and getMinute exist from API 23. The else branch uses the older
                    // getters. For example, hour 9 with index 1 writes "09:" plus 1×30, giving
                    // "09:30".
                    if (tpDayMode.getMinute() == 0) {
                        target.setText(String.format("%02d",tpDayMode.getHour()) + ":" + String.format("%02d",tpDayMode.getMinute()));
                    }else{
                        target.setText(String.format("%02d",tpDayMode.getHour()) + ":" + String.format("%02d",tpDayMode.getMinute() * 30));
                    }

                } else {
                    if(tpDayMode.getCurrentMinute() == 0){
                        target.setText(String.format("%02d",tpDayMode.getCurrentHour()) + ":" + String.format("%02d",tpDayMode.getCurrentMinute()));
                    }else {
                        target.setText(String.format("%02d",tpDayMode.getCurrentHour()) + ":" + String.format("%02d",tpDayMode.getCurrentMinute() * 30));
                    }

                }
                // The dialog closes on Apply. If it is dismissed any other way, the label keeps
                // its old text.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    void setMinutePickerInterval(TimePicker timePicker) {

        // Builds the displayed minute labels "00" and "30" for indexes 0 and 1.
        DecimalFormat decimalFormat = new DecimalFormat("00");
        String[] minuteArray = new String[2];

        for(int i = 0; i < 2; i++){
            minuteArray[i] = decimalFormat.format(i * 30);
        }

        // Looks up the platform's own minute NumberPicker by its system id "minute". If that view
        // is not found or is not a NumberPicker, the minute column is left unchanged.
        View minutePicker = timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));

        if(minutePicker !=null && minutePicker instanceof NumberPicker) {
            NumberPicker minuteShow = (NumberPicker) minutePicker;
            // A range of 0–1 matches the two displayed labels, so the picker reports an index, and
            // Apply converts it to minutes.
            minuteShow.setMinValue(0);
            minuteShow.setMaxValue(1);
            minuteShow.setDisplayedValues(minuteArray);
        }


    }

}
