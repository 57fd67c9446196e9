/*
 * Shows one lock user's access settings and exchanges them with the device through
 * CommunicationManager. The operator can edit a time-limited schedule, delete the user or generate
 * a one-time code. On start the fragment requests the user's limits; onDataReceived decodes the
 * "S:" reply and ApplyUI writes it into the views and enables Apply. Edits from the date and time
 * dialogs and the day buttons stay in the text views and the Days bitmask until Apply packs them
 * into a set-limit message. Deleting takes three steps: a prepare request, a "DELS" reply that
 * sends the delete command, and a "DOK" reply that removes the user locally and returns to the
 * list.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.core.app.ShareCompat;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Communication.ICommunicationObserver;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.DebugUtility;
import com.mireria.utopicstandart.Utility.MathUtility;
import com.mireria.utopicstandart.Utility.ProgressDialogHelper;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UIUtility;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter.Operation;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static com.mireria.utopicstandart.Utility.MathUtility.checkBit;
import static com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter.createMobileTemproraryAccessCode;
import static com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter.createOperation;

/**
 * Device replies reach onDataReceived only while the fragment is registered as an observer. The
 * view fields are filled by layout() and are null before it runs. SelectedUser must be assigned
 * before the activity is created, because nearly every method reads it.
 */
public class UserFragment extends BaseFragment implements ICommunicationObserver {

    /*
    Monday = 1 << 0, // 0000 0001
    Tuesday = 1 << 1, // 0000 0010
    Wednesday = 1 << 2, // 0000 0100
    Thursday = 1 << 3, // 0000 1000
    Friday = 1 << 4, // 0001 0000
    Saturday = 1 << 5, // 0010 0000
    Sunday = 1 << 6 // 0100 0000
    */

    User SelectedUser;
    TextView txtUserNumb;
    TextView txtUserName;
    TextView txtHdUserNumb;
    TextView txtHdUserName;
    Button btnMonday, btnTuesday, btnWednesday, btnThursday, btnFriday, btnSaturday, btnSunday;
    TextView txtSetTimeSpan;
    TextView txtTimeSpanStart, txtTimeSpanEnd, txtTimeSpanStartHeader, txtTimeSpanEndHeader;
    TextView txtRecurringStart, txtRecurringEnd, txtRecurringStartHeader, txtRecurringEndHeader;
    View vButtonsSeperator_2;
    TextView txtRecurringHeader;
    Button btnApply;
    Button btnDelete;
    TextView txtTimeLimitedAccess;
    TextView txtHdGetAccessCode;
    Switch swTimeLimitedAccess;
    LinearLayout lytTimeLimitedAccess, lytAccessDetails, lytGetAccessCode, lytUserNumb, lytUserName, lytRecurringHeader, lytRecurringDays, lytRecurringStart, lytRecurringEnd;
    ProgressBar pbTimeLimetedAccess;
    /**
     * Becomes true once an "S:" reply has been decoded. Until then Apply stays dimmed while
     * connected, and onBackPressed does not apply automatically.
     */
    boolean dataTaken = false;
    /**
     * Day bitmask using the bit layout listed above. 127 is binary 0111 1111, so all seven days
     * are set, which is the value sent for unrestricted access.
     */
    int Days = 127;

    /**
     * Returns a bare fragment; the caller still has to assign SelectedUser before showing it.
     */
    public static UserFragment newInstance() {
        UserFragment fragment = new UserFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_user, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isAlive=true;
        CommunicationManager.getInstance().addObserver(this);
        // The limits request is sent now and once more after 250 ms. Each reply containing "S:" is
        // decoded in onDataReceived and applied again by ApplyUI.
        CommunicationManager.getInstance().sendData(createOperation(Operation.GET_TIME_LIMIT_FOR_USER, SelectedUser.getNumbAsTwoDigitsAndHex()));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommunicationManager.getInstance().sendData(createOperation(Operation.GET_TIME_LIMIT_FOR_USER, SelectedUser.getNumbAsTwoDigitsAndHex()));

            }
        }, 250);
        // layout() must run before applyTranslations and the dimming below, since both use the
        // view fields it fills.
        layout();
        applyTranslations();
        // While connected and before any limits arrive, Apply is disabled and faded. The "S:"
        // branch of onDataReceived restores it.
        if(!dataTaken && CommunicationManager.getInstance().isConnected())
        {
            btnApply.setClickable(false);
            btnApply.setAlpha(0.2f);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers after a pause. On the first start the observer was also added in
        // onActivityCreated.
        CommunicationManager.getInstance().addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The observer is removed here and added again in onResume, so replies that arrive while
        // paused do not reach this fragment.
        CommunicationManager.getInstance().removeObserver(this);
    }


    @Override
    public void onBackPressed() {
        // With the switch off for a normal user whose limits were loaded, this presses Apply
        // before leaving. If connected, that resets every field to unlimited, sets Days to 127 and
        // sends it, so turning the switch off takes effect without an explicit apply.
        if(!swTimeLimitedAccess.isChecked() && SelectedUser.getType() == User.eOperationalType.NORMAL && dataTaken){
            btnApply.performClick();}
        UsersFragment fragment = UsersFragment.newInstance();
        // The list is told which user type to show, so it returns to the same kind of user this
        // screen was opened from.
        fragment.UserOperationalTypesToShow = SelectedUser.getType();
        SettingsNavigationActivity.instance.showFragment(fragment, true);
    }

    /**
     * Binds every view, writes translated labels, installs all listeners and finally hides rows by
     * user type. It reads SelectedUser throughout.
     */
    void layout() {
        txtUserNumb = getActivity().findViewById(R.id.txtUserNumb);
        txtUserName = getActivity().findViewById(R.id.txtUserName);

        txtHdUserNumb = getActivity().findViewById(R.id.txtHdUserNumb);
        txtHdUserName = getActivity().findViewById(R.id.txtHdUserName);

        txtHdGetAccessCode = getActivity().findViewById(R.id.txtHdGetAccessCode);
        txtHdGetAccessCode.setText(TranslationManager.getInstance().getWord("actGenerateOtpCode"));

        txtTimeLimitedAccess = getActivity().findViewById(R.id.txtTimeLimitedAccess);
        txtTimeLimitedAccess.setText(TranslationManager.getInstance().getWord("actTimeLimitedAccess"));
        txtSetTimeSpan = getActivity().findViewById(R.id.txtSetTimeSpan);
        txtSetTimeSpan.setText(TranslationManager.getInstance().getWord("actTimeSpan"));
        txtTimeSpanStartHeader = getActivity().findViewById(R.id.txtTimeSpanStartHeader);
        txtTimeSpanStartHeader.setText(TranslationManager.getInstance().getWord("actTimeStart"));
        txtTimeSpanEndHeader = getActivity().findViewById(R.id.txtTimeSpanEndHeader);
        txtTimeSpanEndHeader.setText(TranslationManager.getInstance().getWord("actTimeEnd"));
        txtRecurringHeader = getActivity().findViewById(R.id.txtRecurringHeader);
        txtRecurringHeader.setText(TranslationManager.getInstance().getWord("actRecurring"));
        txtRecurringStartHeader = getActivity().findViewById(R.id.txtRecurringStartHeader);
        txtRecurringStartHeader.setText(TranslationManager.getInstance().getWord("actTimeStart"));
        txtRecurringEndHeader = getActivity().findViewById(R.id.txtRecurringEndHeader);
        txtRecurringEndHeader.setText(TranslationManager.getInstance().getWord("actTimeEnd"));
        pbTimeLimetedAccess = getActivity().findViewById(R.id.pbTimeLimetedAccess);

        txtUserName.setText(SelectedUser.getName());
        // Normal users show their number and OTP users a separate OTP number. Any other type
        // leaves the field as inflated.
        if (SelectedUser.getType() == User.eOperationalType.NORMAL)
            txtUserNumb.setText(SelectedUser.getNumb());
        else if (SelectedUser.getType() == User.eOperationalType.OTP)
            txtUserNumb.setText(SelectedUser.getNumbOfOtp());

        btnMonday = getActivity().findViewById(R.id.btnMonday);
        btnMonday.setText(TranslationManager.getInstance().getWord("actSMonday"));
        btnTuesday = getActivity().findViewById(R.id.btnTuesday);
        btnTuesday.setText(TranslationManager.getInstance().getWord("actSTuesday"));
        btnWednesday = getActivity().findViewById(R.id.btnWednesday);
        btnWednesday.setText(TranslationManager.getInstance().getWord("actSWednesday"));
        btnThursday = getActivity().findViewById(R.id.btnThursday);
        btnThursday.setText(TranslationManager.getInstance().getWord("actSThursday"));
        btnFriday = getActivity().findViewById(R.id.btnFriday);
        btnFriday.setText(TranslationManager.getInstance().getWord("actSFriday"));
        btnSaturday = getActivity().findViewById(R.id.btnSaturday);
        btnSaturday.setText(TranslationManager.getInstance().getWord("actSSaturday"));
        btnSunday = getActivity().findViewById(R.id.btnSunday);
        btnSunday.setText(TranslationManager.getInstance().getWord("actSSunday"));

        // Each day button toggles its own selection and the matching bit in Days. Indices 0 to 6
        // run Monday to Sunday, matching the layout at the top of the class.
        btnMonday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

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
                setDayButton(view , 2 , !view.isSelected());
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

        btnApply = getActivity().findViewById(R.id.btnApply);
        swTimeLimitedAccess = getActivity().findViewById(R.id.swTimeLimitedAccess);
        lytTimeLimitedAccess = getActivity().findViewById(R.id.lytTimeLimitedAccess);
        lytAccessDetails = getActivity().findViewById(R.id.lytAccessDetails);
        lytGetAccessCode = getActivity().findViewById(R.id.lytGetAccessCode);
        lytUserNumb = getActivity().findViewById(R.id.lytUserNumb);
        lytUserName = getActivity().findViewById(R.id.lytUserName);
        lytRecurringHeader = getActivity().findViewById(R.id.lytRecurringHeader);
        lytRecurringDays = getActivity().findViewById(R.id.lytRecurringDays);
        lytRecurringStart = getActivity().findViewById(R.id.lytRecurringStart);
        lytRecurringEnd = getActivity().findViewById(R.id.lytRecurringEnd);
        vButtonsSeperator_2 = getActivity().findViewById(R.id.vButtonsSeperator_2);

        // The start field opens the date dialog in start mode, where the unlimited button is
        // visible; the end field opens it in end mode.
        txtTimeSpanStart = getActivity().findViewById(R.id.txtTimeSpanStart);
        txtTimeSpanStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimeSpanDialog(getActivity(), txtTimeSpanStart, txtTimeSpanEnd, true);
            }
        });

        txtTimeSpanEnd = getActivity().findViewById(R.id.txtTimeSpanEnd);
        txtTimeSpanEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimeSpanDialog(getActivity(), txtTimeSpanStart, txtTimeSpanEnd, false);
            }
        });

        // Recurring start and end open the half-hour time dialog; only start mode offers the
        // unlimited button.
        txtRecurringStart = getActivity().findViewById(R.id.txtRecurringStart);
        txtRecurringStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRecurringTimeDialog(getActivity(),txtRecurringStart,true);
            }
        });

        txtRecurringEnd = getActivity().findViewById(R.id.txtRecurringEnd);
        txtRecurringEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRecurringTimeDialog(getActivity(),txtRecurringEnd,false);
            }
        });

        // Apply sends only when connected. Offline it does nothing for normal users; for OTP users
        // it goes straight to code generation with the dates already on screen.
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(CommunicationManager.getInstance().isConnected()) {
                    boolean hasTimeSpan = false;

                    // A span counts only if both fields hold a picked date. Dates from
                    // showTimeSpanDialog contain dots, so any text without a dot, such as the
                    // unlimited label, means no span.
                    if (!txtTimeSpanStart.getText().toString().contains(".") || !txtTimeSpanEnd.getText().toString().contains("."))
                        hasTimeSpan = false;
                    else
                        hasTimeSpan = true;

                    // With the switch off, every field is reset to unlimited and Days to all seven
                    // bits. The message then describes unrestricted access regardless of earlier
                    // edits.
                    if (!swTimeLimitedAccess.isChecked()) {
                        txtTimeSpanStart.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                        txtTimeSpanEnd.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                        txtRecurringStart.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                        txtRecurringEnd.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                        Days = 127;
                        hasTimeSpan = false;
                    }

                    System.out.println("XXXXX-----Days: " + Days + "-----XXXXX");
                    // The message carries the field texts as shown: dates as dd.MM.yyyy, recurring
                    // times as HH:mm or the unlimited label. Their encoding is left to
                    // createOperation.
                    byte[] setTimeLimit = createOperation(Operation.SET_TIME_LIMIT_FOR_USER, SelectedUser.getNumbAsTwoDigitsAndHex(), hasTimeSpan, txtTimeSpanStart.getText().toString(), txtTimeSpanEnd.getText().toString(), txtRecurringStart.getText().toString(), txtRecurringEnd.getText().toString(), Days);
                    CommunicationManager.getInstance().sendData(setTimeLimit);
                    // Timers measured from this click: the sending dialog closes at 1000 ms, an
                    // OTP user's code is generated at 1750 ms, and the link is dropped at 3000 ms.
                    ProgressDialogHelper.showSendingDialog(getActivity());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogHelper.finishAlertView();

                        }
                    }, 1000);


                    // performClick runs the code row's listener, so the code is built and shown
                    // even though that row is hidden for OTP users.
                    if (SelectedUser.getType() == User.eOperationalType.OTP) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lytGetAccessCode.performClick();
                            }
                        }, 1750);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommunicationManager.getInstance().disconnect();
                        }
                    },3000);
                }

                else {if (SelectedUser.getType() == User.eOperationalType.OTP) {
                    lytGetAccessCode.performClick();
                }
                }
            }
        });

        // Deletion starts only after the yes/no confirmation. The rest of the exchange runs in
        // onDataReceived on the "DELS" and "DOK" replies, and the sending dialog stays up until
        // "DOK" closes it.
        btnDelete = getActivity().findViewById(R.id.btnDeleteUser);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                UIUtility.ShowYesNoDialog(getActivity(),
                        TranslationManager.getInstance().getWord("actWarning"),
                        TranslationManager.getInstance().getWord("actDeleteUser"),
                        new UIUtility.ResultHandler() {
                            @Override
                            public void onYes() {
                                CommunicationManager.getInstance().sendData(createOperation(Operation.GET_READY_FOR_DELETE_USER));
                                ProgressDialogHelper.showSendingDialog(getActivity());
                            }

                            @Override
                            public void onNo() {

                            }
                        });


            }
        });

        // This local variable shadows the field of the same name; both refer to the view with id
        // lytUserName. Tapping the name row opens the rename screen.
        LinearLayout lytUserName = getActivity().findViewById(R.id.lytUserName);
        lytUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startUserNameChangeFragment();
            }
        });

        // The switch only shows or hides the details panel; nothing is sent until Apply.
        swTimeLimitedAccess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    lytAccessDetails.setVisibility(View.VISIBLE);
                else
                    lytAccessDetails.setVisibility(View.GONE);
            }
        });

        lytGetAccessCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each code is built from the user's key and current counter, and the stored
                // counter is raised by one right away, so the next tap uses a new counter. For
                // example, counter 4 builds the code from 4 and stores "5".
                String userKey = SelectedUser.getKey();
                final int userCount = SelectedUser.getCounter();
                DebugUtility.log("counter:" + String.valueOf(userCount));
                byte[] mobileAccessCode = createMobileTemproraryAccessCode(userKey, userCount);
                // Overwrites byte 17 of the built message before it is turned into text.
                mobileAccessCode[17] = (byte) 50;
                Database.getInstance().updateDeviceUserCounter(UtopicDevice.SelectedUtopicDevice.getMacId(), SelectedUser.getId(),SelectedUser.getNumb(),String.valueOf(userCount + 1));

                String mobileAccessCodeString = new String(mobileAccessCode);

                // The message is read as text, and the code is the part between the first "<" and
                // the first ">". Both characters must be present in that order.
                String otpCode = mobileAccessCodeString.substring(mobileAccessCodeString.indexOf("<") + 1 , mobileAccessCodeString.indexOf(">"));
                DebugUtility.log("Generated Message : " + otpCode);
                showOtpCodeDialog(otpCode);
            }
        });

        // Normal users never see the code row. When offline, or for an admin user, the limit
        // controls, Apply and delete are hidden as well, leaving a view-only screen.
        if (SelectedUser.getType() == User.eOperationalType.NORMAL) {

            lytGetAccessCode.setVisibility(View.GONE);
            if (!CommunicationManager.getInstance().isConnected() || SelectedUser.getAdminity()) {
                lytTimeLimitedAccess.setVisibility(View.GONE);
                btnApply.setVisibility(View.GONE);
                vButtonsSeperator_2.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);
            }
        } else if (SelectedUser.getType() == User.eOperationalType.OTP) {
            // OTP users get only the date span and Apply; name, number, code row, delete and all
            // recurring rows are hidden. Apply therefore sends whatever Days and recurring texts
            // ApplyUI last set.
            lytUserName.setVisibility(View.GONE);
            lytGetAccessCode.setVisibility(View.GONE);
            lytUserNumb.setVisibility(View.GONE);
            lytTimeLimitedAccess.setVisibility(View.VISIBLE);
            btnApply.setVisibility(View.VISIBLE);
            vButtonsSeperator_2.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
            lytRecurringHeader.setVisibility(View.GONE);
            lytRecurringDays.setVisibility(View.GONE);
            lytRecurringStart.setVisibility(View.GONE);
            lytRecurringEnd.setVisibility(View.GONE);
        }

    }

    /**
     * Apply is labelled as code generation for every type other than normal, since for OTP users
     * it also triggers the code dialog.
     */
    void applyTranslations() {
        txtHdUserNumb.setText(TranslationManager.getInstance().getWord("actUserNumb"));
        txtHdUserName.setText(TranslationManager.getInstance().getWord("actUserTag"));
        btnDelete.setText(TranslationManager.getInstance().getWord("actDeleteUserButton"));

        if (SelectedUser.getType() == User.eOperationalType.NORMAL)
            btnApply.setText(TranslationManager.getInstance().getWord("actApply"));
        else btnApply.setText(TranslationManager.getInstance().getWord("actGenerateOtpCode"));

    }

    /**
     * Shows the code with its validity taken from the current start and end fields. Share builds a
     * guest message from the same texts, hands it to share() and closes the dialog.
     */
    public void showOtpCodeDialog(String code) {
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.lyt_otp_generated_new, null);
        builder.setView(view);

        final AlertDialog dialog = builder.create();


        TextView txtHeader = view.findViewById(R.id.txtHeader);
        txtHeader.setText(TranslationManager.getInstance().getWord("actOtpGeneratedCode"));

        final TextView txtCode = view.findViewById(R.id.txtCode);
        txtCode.setText(code);

        final TextView txtInfo = view.findViewById(R.id.txtInfo);
        // The validity lines are read from the span fields when the dialog opens, so they show the
        // unlimited label when no dates are set.
        String info = TranslationManager.getInstance().getWord("actOtpCodeValid")+"\r\n"+ TranslationManager.getInstance().getWord("actFrom")+ " " + txtTimeSpanStart.getText().toString();
        txtInfo.setText(info + "\r\n" +TranslationManager.getInstance().getWord("actTo") +" " + txtTimeSpanEnd.getText().toString());

        Button btnClose = view.findViewById(R.id.btnClose);
        btnClose.setText(TranslationManager.getInstance().getWord("actCancel"));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnShare = view.findViewById(R.id.btnShare);
        btnShare.setText(TranslationManager.getInstance().getWord("actShare"));
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shareText = "";
                shareText = TranslationManager.getInstance().getWord("actOtpDearGuest") +" , "+ TranslationManager.getInstance().getWord("actOtpYouCanUseFollowing")+": ";
                shareText += txtCode.getText().toString();
                shareText += "\r\n" + "\r\n" + txtInfo.getText().toString();
                shareText += "\r\n" + "\r\n" + TranslationManager.getInstance().getWord("actYouCanOnlyUseOneTime");
                shareText += "\r\n" + "\r\n" + TranslationManager.getInstance().getWord("actYouCanCopyAllText");

                share(shareText);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sets one day button's selection and border, and writes value into bit dayIndex of Days via
     * MathUtility.setBit. ApplyUI calls this for all seven buttons, so loading limits also
     * rebuilds Days from the device's mask.
     */
    void setDayButton(View view, int dayIndex, boolean value)
    {
        view.setSelected(value);
        if (view.isSelected()) {
            view.setBackgroundResource(R.drawable.button_border_selected);
        } else {
            view.setBackgroundResource(R.drawable.button_border_unselected);
        }

        Days = MathUtility.setBit(Days, dayIndex, value);
    }

    /**
     * Opens the system chooser with the text sent as plain text.
     */
    public void share(String text)
    {
        ShareCompat.IntentBuilder
                .from(getActivity())
                .setText(text)
                .setType("text/plain")
                .setChooserTitle("TITLE")
                .startChooser();
    }

    /**
     * The flag selects the mode: true edits the start with the unlimited button shown, false edits
     * the end with it hidden. Apply writes the picked date as dd.MM.yyyy. DatePicker months are
     * zero-based, hence the +1: day 5 of month index 2 gives "05" and "03".
     */
    public void showTimeSpanDialog(Context context, final TextView txtStart, final TextView txtEnd, final Boolean isIndefiniteShown)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.lyt_time_span_start, null);

        Button btnIndefinite = view.findViewById(R.id.time_indefinite);
        btnIndefinite.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
        Button btnApply = view.findViewById(R.id.btnApply);
        btnApply.setText(TranslationManager.getInstance().getWord("actApply"));
        final DatePicker datePicker = view.findViewById(R.id.date_picker);

        if(!isIndefiniteShown){
            btnIndefinite.setVisibility(View.GONE);
        }

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Unlimited clears both span fields together, so a start date never stays paired with an
        // unlimited end.
        btnIndefinite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtStart.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                txtEnd.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));

                dialog.dismiss();
            }
        });

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView txt = txtEnd;

                if(isIndefiniteShown)
                    txt = txtStart;

                String date = String.format("%02d", datePicker.getDayOfMonth()) + "." +
                        String.format("%02d", datePicker.getMonth() + 1) + "." +
                        String.format("%02d", datePicker.getYear());

                txt.setText(date);

                // Picking a start while the end is still unlimited copies the start into the end,
                // so the span starts and ends on the same date.
                if(isIndefiniteShown) {
                    if (txtEnd.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited")))
                        txtEnd.setText(date);
                }

                dialog.dismiss();

            }
        });
    }

    /**
     * Edits one recurring field through a 24-hour TimePicker limited to two minute slots. The
     * unlimited button, shown only for the start field, resets both recurring fields.
     */
    public void showRecurringTimeDialog(Context context, final TextView textView ,final Boolean isIndefiniteShown)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.lyt_recurring_time, null);

        final Button btApply = view.findViewById(R.id.btnApply);
        btApply.setText(TranslationManager.getInstance().getWord("actApply"));
        final Button btnIndefinite = view.findViewById(R.id.btn_indefinite_recurring);
        if(!isIndefiniteShown){
            btnIndefinite.setVisibility(View.GONE);
        }
        btnIndefinite.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
        final TimePicker timePicker = view.findViewById(R.id.tp_Recurring);
        timePicker.setIs24HourView(true);
        setMinutePickerInterval(timePicker);

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();

        btnIndefinite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtRecurringStart.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                txtRecurringEnd.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                dialog.dismiss();
            }
        });

        btApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The minute picker holds an index into 30-minute steps
                Integer newMinute = Integer.valueOf(timePicker.getCurrentMinute().toString());
                // Index 0 prints "00"; index 1 becomes 1 × 30 = 30, so hour 7 with index 1 gives
                // "07:30".
                if(newMinute == 0) {
                    textView.setText(String.format("%02d", timePicker.getCurrentHour()) + ":" + String.format("%02d", timePicker.getCurrentMinute()));
                }
                else {
                    newMinute = newMinute * 30;
                    textView.setText(String.format("%02d", timePicker.getCurrentHour()) + ":" + String.format("%02d", newMinute));
                }

                // This is an identity check on the view. Setting a start while the end is
                // unlimited copies the start into the end.
                if(textView.equals(txtRecurringStart))
                {
                    if(txtRecurringEnd.getText().toString().equals(TranslationManager.getInstance().getWord("actSetUnlimited")))
                        txtRecurringEnd.setText(txtRecurringStart.getText().toString());
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Gives the platform minute spinner two labels, "00" and "30", built below as i × 30. The
     * spinner is found by the system id name "minute"; if it is missing or not a NumberPicker, the
     * picker is left unchanged.
     */
    public void setMinutePickerInterval(TimePicker timePicker) {
        int count = 2;
        int gap = 30;
        final DecimalFormat df = new DecimalFormat("00");
        String display[] = new String[count];
        for (int i = 0; i < display.length; i++) {
            display[i] = df.format(i * gap);
        }


        View minute = timePicker.findViewById(Resources.getSystem().
                getIdentifier("minute", "id", "android"));

        if (minute != null && minute instanceof NumberPicker) {

            NumberPicker minuteSpinner = (NumberPicker) minute;

            // The range 0..1 matches the two labels. The value stays an index, which the apply
            // handler turns into minutes.
            minuteSpinner.setMinValue(0);
            minuteSpinner.setMaxValue(1);
            minuteSpinner.setDisplayedValues(display);

        }

    }

    /**
     * Turns a day count into dd.MM.yyyy by adding n days to a fixed base date. For example, n = 31
     * lands on the first day of the following month, since January has 31 days. If parsing fails,
     * the trace is printed and the days are added to the current date.
     */
    private String addDaysToDate(int n) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(simpleDateFormat.parse("01.01.2000"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar.add(Calendar.DAY_OF_MONTH, n);
        return simpleDateFormat.format(calendar.getTime());
    }

    void startUserNameChangeFragment() {
        UserNameChangeFragment fragment = new UserNameChangeFragment();
        UserNameChangeFragment.SelectedUser = SelectedUser;
        SettingsNavigationActivity.instance.showFragment(fragment, false);

    }

    /**
     * Returns to the list after a delete. The deleted user's limits no longer apply, so the
     * automatic apply in onBackPressed sends nothing for it.
     */
    void startUsersFragment() {
        dataTaken = false;
        onBackPressed();

    }

    /**
     * Writes limits decoded by onDataReceived into the views. allDays is the day mask; startTime
     * and endTime are day counts from addDaysToDate's base, with 0 meaning unlimited; the
     * recurring values are two-character codes. At the end it hides the progress bar, shows the
     * switch and sets the switch from whether everything came back unrestricted.
     */
    void ApplyUI(int allDays, int startTime, int endTime , String recurringStart, String recurringEnd) {
        setDayButton(btnMonday, 0, checkBit(allDays , 0));
        setDayButton(btnTuesday, 1, checkBit(allDays , 1));
        setDayButton(btnWednesday, 2, checkBit(allDays , 2));
        setDayButton(btnThursday, 3, checkBit(allDays , 3));
        setDayButton(btnFriday, 4, checkBit(allDays , 4));
        setDayButton(btnSaturday, 5, checkBit(allDays , 5));
        setDayButton(btnSunday, 6, checkBit(allDays , 6));

        // startTime 300 is shown as the date 300 days after the base; 0 shows the unlimited label.
        if(startTime!= 0)
        { txtTimeSpanStart.setText(addDaysToDate(startTime)); }
        else
        {txtTimeSpanStart.setText(TranslationManager.getInstance().getWord("actSetUnlimited")); }

        if(endTime!= 0)
        { txtTimeSpanEnd.setText(addDaysToDate(endTime)); }
        else
        {txtTimeSpanEnd.setText(TranslationManager.getInstance().getWord("actSetUnlimited")); }

        // Only both codes being "00" means no recurring window. A single "00" next to a set value
        // is shown as "00:00".
        if(recurringStart.equals("00") && recurringEnd.equals("00"))
        {
            txtRecurringStart.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
            txtRecurringEnd.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
        }
        else
        {
            // A leading 8, 9 or A marks a half hour; it maps to the hour's tens digit 0, 1 or 2
            int startHour;
            int endHour;
            String startMinute = "00";
            String endMinute = "00";

            // A leading 8, 9 or A is rewritten before parsing. "85" becomes hour 05 with minute
            // 30, giving "05:30", and "A3" gives "23:30". A code like "13" passes through
            // unchanged as "13:00".
            if(recurringStart.substring(0 , 1).equals("8")) {
                 recurringStart = "0" + recurringStart.substring(1,2);
                 startMinute = "30";
            }
            else if(recurringStart.substring(0 , 1).equals("9")) {
                recurringStart = "1" + recurringStart.substring(1, 2);
                startMinute = "30";
            }
            else if(recurringStart.substring(0 , 1).equals("A")) {
                recurringStart = "2" + recurringStart.substring(1, 2);
                startMinute = "30";
            }

            // After the rewrite both characters must be decimal digits, or parseInt throws
            // NumberFormatException.
            startHour = Integer.parseInt(recurringStart);


            if(recurringEnd.substring(0 , 1).equals("8")) {
                recurringEnd = "0" + recurringEnd.substring(1,2);
                endMinute = "30";
            }
            else if(recurringEnd.substring(0 , 1).equals("9")) {
                recurringEnd = "1" + recurringEnd.substring(1, 2);
                endMinute = "30";
            }
            else if(recurringEnd.substring(0 , 1).equals("A")) {
                recurringEnd = "2" + recurringEnd.substring(1, 2);
                endMinute = "30";
            }

            endHour = Integer.parseInt(recurringEnd);
            txtRecurringStart.setText(String.format("%02d", startHour) + ":" + startMinute);
            txtRecurringEnd.setText(String.format("%02d", endHour) + ":" + endMinute);
        }

        pbTimeLimetedAccess.setVisibility(View.GONE);
        swTimeLimitedAccess.setVisibility(View.VISIBLE);

        // The switch turns off only when every field shows the unlimited label and all seven day
        // bits are set (mask 127). Any single limit turns it on and opens the details panel. The
        // check compares against the same translated word written above.
        if(txtTimeSpanStart.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited")) &&
        txtTimeSpanEnd.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited")) &&
        txtRecurringStart.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited")) &&
        txtRecurringEnd.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited")) &&
        checkBit(allDays , 0) && checkBit(allDays , 1) && checkBit(allDays , 2) && checkBit(allDays , 3) && checkBit(allDays , 4)   && checkBit(allDays , 5)  && checkBit(allDays , 6) )
        {
            swTimeLimitedAccess.setChecked(false);
            lytAccessDetails.setVisibility(View.GONE);

        }
        else {
            swTimeLimitedAccess.setChecked(true);
            lytAccessDetails.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connection events are not handled here. Connection state is read directly from
     * CommunicationManager in layout(), onActivityCreated and Apply.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onDataReceived(byte[] data)
    {
        // Replies are matched on their whole text, except "S:", which may appear anywhere; the
        // decoding below assumes it is at the start.
        String utopicResponse = new String(data);
        System.out.println("User Fragment Data: " + utopicResponse);

        if (utopicResponse.equals("DELS"))
        {
            // The device accepted the prepare request. The delete command is sent now and once
            // more after 250 ms.
            CommunicationManager.getInstance().sendData(createOperation(Operation.DELETE_USER, SelectedUser.getNumbAsTwoDigitsAndHex()));

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommunicationManager.getInstance().sendData(createOperation(Operation.DELETE_USER, SelectedUser.getNumbAsTwoDigitsAndHex()));

                }
            }, 250);

        }
        else if (utopicResponse.equals("DOK"))
        {
            // Delete confirmed: the user is removed from this device's local records and the
            // sending dialog from the confirmation is closed. Then the screen returns to the list.
            Database.getInstance().deleteUser(UtopicDevice.SelectedUtopicDevice.getMacId(), SelectedUser.getId(), SelectedUser.getNumb());
            UIUtility.ShowToastMessage(getActivity(), TranslationManager.getInstance().getWord("actUserDeleted"));
            ProgressDialogHelper.finishAlertView();
            startUsersFragment();
        }
        else if (utopicResponse.contains("S:"))
        {
             // Setting dataTaken re-enables the Apply button that onActivityCreated dimmed.
             dataTaken = true;

            if(dataTaken) {
                btnApply.setClickable(true);
                btnApply.setAlpha(1);
            }

            // Payload: days byte, then start and end day counts as little-endian hex words, then recurring hours
            utopicResponse = utopicResponse.substring(2 , utopicResponse.length());
            System.out.println(utopicResponse);
            // For the payload "7F2C0100000000", days "7F" = 127 and the start bytes "2C","01" swap
            // to "012C" = 300. The end "0000" = 0 and the recurring codes are "00","00", so
            // ApplyUI shows all days, a start 300 days past the base, and unlimited end and
            // recurring. At least 14 characters must follow "S:".
            int daysInt = Integer.parseInt(utopicResponse.substring(0,2) , 16);
            int startInt = Integer.parseInt(utopicResponse.substring(4,6)+utopicResponse.substring(2,4) , 16);
            System.out.println(utopicResponse);
            int finishInt = Integer.parseInt(utopicResponse.substring(8,10)+utopicResponse.substring(6,8) , 16);
            ApplyUI(daysInt,startInt,finishInt,utopicResponse.substring(10,12),utopicResponse.substring(12,14));
        }
    }

    @Override
    public void onDisconnected() {

    }
}
