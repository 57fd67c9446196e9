/*
 * Runs the screen that sends unlock, one-round lock and full lock commands to the selected device
 * and shows its state, battery and name. The CommunicationManager callbacks onConnected,
 * onDisconnected and onDataReceived drive almost all of the work. A device with a stored record
 * gets delayed information polling and a time set after it connects. An unknown device goes
 * through the recognition states S1 to S3, which its replies DEV_KEY and "*" move forward. The
 * static fields and Globals.ACTIVITY_STARTED are shared with the delayed runnables: onPause clears
 * the flag and onStop reads it to decide whether to drop the link.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Communication.ICommunicationObserver;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.Database.SecurityModule;
import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.Scan.ScanActivity;
import com.mireria.utopicstandart.Utility.AnimationUtility;
import com.mireria.utopicstandart.Utility.DebugUtility;
import com.mireria.utopicstandart.Utility.Globals;
import com.mireria.utopicstandart.Utility.ProgressDialogHelper;
import com.mireria.utopicstandart.Utility.RotateLoading;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UIUtility;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;
import com.mireria.utopicstandart.UtopicApi.DeviceManager;

import java.util.Timer;

/**
 * Control screen for UtopicDevice.SelectedUtopicDevice. It observes CommunicationManager from
 * onCreate and onResume until onPause, turns device replies into the state, battery and info
 * fields, and runs the learning sequence for devices that have no stored record yet.
 */
public class ControlNavigationActivity extends AppCompatActivity implements ICommunicationObserver {
    /**
     * Static, so it lives on across instances of this screen. The info polls read it and stop once
     * a battery reply sets it to true.
     */
    private static boolean batteryKnown = false;
    private static int BatteryLevel = 0;
    /**
     * Last state code that applyState was given. It is static, so onCreate can show it again when
     * the link is still up and the battery is cached.
     */
    private static String State = "";
    private String SelectedTag; /*Might be null*/
    /**
     * Step of the learning sequence. startAutoRecognationTask sets S1, a DEV_KEY reply moves it to
     * S2, and a "*" reply while in S2 moves it to S3.
     */
    private eRecognitionState RecognitionState = eRecognitionState.S0_OFF;
    /**
     * Counts NOID replies for this instance. The unknown-device dialog appears only when the count
     * is exactly 2.
     */
    private int NoIdCount = 0;
    private Timer tmrDelay;
    ImageButton btnLockOnce, btnLockFull, btnOpen, btnDeviceSettings, btnNavBack;
    TextView txtFullyLock, txtLockOnce, txtUnlock, alertHeader;
    Dialog dialog;
    /**
     * Number of reposts the recognition runnable has made. When it reaches 8, the runnable gives
     * up the connection.
     */
    private int AutoRecognitionTaskTimeoutCounter;
    private boolean isWaitingReturnToScan = false;
    TextView txtState, txtDeviceName, txtBattery;
    ImageView imgBattery;
    Handler autoTimeSender, autoRecognationHandler, connectionTimeout, disconnectionHandler, autoGetInfoHandler;
    Runnable connectionTimeoutRunnable;
    RotateLoading alertLoading;
    /**
     * Set by onResume and cleared by onPause. The recognition and info runnables check it, so they
     * do no work while the screen is hidden.
     */
    public static boolean isVisible;

    public enum eRecognitionState {
        S0_OFF,
        S1_GETTING_KEY,
        S2_SENDING_OPEN,
        S3_END
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);
        // Set again here and in onRestart so that a pending onStop disconnect from an earlier stop
        // finds it true and keeps the link.
        Globals.ACTIVITY_STARTED = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorGray2));
        }

        // Seeds OTP templates for this MAC only when none are stored, so reopening the screen
        // leaves existing templates alone.
        if (Database.getInstance().getOtpTemplates(UtopicDevice.SelectedUtopicDevice.getMacId()).size() == 0)
            Database.getInstance().setOtpTemplates(UtopicDevice.SelectedUtopicDevice.getMacId());

        isWaitingReturnToScan = false;
        layout();
        applyTranslations();
        CommunicationManager.getInstance().addObserver(this);
        // When there is no link yet, the command buttons and labels are dimmed to 0.2 alpha.
        // onConnected later calls appearAnimation on each of them.
        if (!CommunicationManager.getInstance().isConnected()) {

            btnOpen.setAlpha(0.2f);
            btnLockFull.setAlpha(0.2f);
            btnLockOnce.setAlpha(0.2f);
            txtUnlock.setAlpha(0.2f);
            txtLockOnce.setAlpha(0.2f);
            txtFullyLock.setAlpha(0.2f);

            // For a known device the stored tag is shown and batteryKnown is reset, so the info
            // polls started in onConnected ask for the battery again.
            if (Database.getInstance().isBarrelIDRecorded(UtopicDevice.SelectedUtopicDevice.getMacId())) {
                txtDeviceName.setText(Database.getInstance().getBarrelTagByID(UtopicDevice.SelectedUtopicDevice.getMacId()));
                batteryKnown = false;
            } else {
                // An unknown device has no stored tag, so the name comes from the SELECTED_TAG
                // extra. It is kept because addNewBarrel stores it once the key arrives.
                try {
                    SelectedTag = getIntent().getStringExtra("SELECTED_TAG");
                } catch (Exception ex) {
                }
                // These handlers must exist before onConnected starts the recognition runnable,
                // because that runnable reposts itself through autoRecognationHandler.
                autoRecognationHandler = new Handler();
                autoTimeSender = new Handler();

                txtDeviceName.setText(SelectedTag);
                ProgressDialogHelper.showLearningDialog(ControlNavigationActivity.this);
            }
            // addObserver above runs before connect, so this screen receives the onConnected
            // callback.
            CommunicationManager.getInstance().connect(getApplicationContext(), UtopicDevice.SelectedUtopicDevice.getMacId());
        } else {
            // Already connected: only a known device is set up here. For an unknown one nothing is
            // sent until a new onConnected arrives.
            if (Database.getInstance().isBarrelIDRecorded(UtopicDevice.SelectedUtopicDevice.getMacId())) {
                txtDeviceName.setText(Database.getInstance().getBarrelTagByID(UtopicDevice.SelectedUtopicDevice.getMacId()));
                // An empty cached battery string means no "%" reply has come yet, so
                // GET_INFORMATION is requested. Otherwise the cached value and the static State
                // are shown at once.
                if (UtopicDevice.SelectedUtopicDevice.getBattery().isEmpty()) {
                    batteryKnown = false;
                    CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));
                } else {
                    batteryKnown = true;
                    applyBattery(Integer.parseInt(UtopicDevice.SelectedUtopicDevice.getBattery()));
                    applyState(State);
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Globals.ACTIVITY_STARTED = true;
        // Coming back to this screen without a live link sends the user to the scan screen.
        if (!CommunicationManager.getInstance().isConnected())
            startScanActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        // Registers again because onPause removed this observer.
        CommunicationManager.getInstance().addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
        // Closes any sending or learning dialog before the screen is hidden, then stops the timers
        // and detaches from CommunicationManager.
        ProgressDialogHelper.finishAlertView();
        clearAllRunnables();
        CommunicationManager.getInstance().removeObserver(this);
        // Cleared last. If no screen sets it back to true within the 5 s wait posted in onStop,
        // the link is closed.
        Globals.ACTIVITY_STARTED = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnect if no activity of the app has been started again within the delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Globals.ACTIVITY_STARTED) {
                    // With a 1000 ms run and a 100 ms interval, onTick fires about ten times, so
                    // DISCONNECT is sent repeatedly before onFinish closes the link.
                    new CountDownTimer(1000, 100) {
                        @Override
                        public void onTick(long l) {
                            CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.DISCONNECT));
                        }

                        @Override
                        public void onFinish() {
                            CommunicationManager.getInstance().disconnect();
                        }
                    }.start();
                }
            }
        }, 5000);
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the back button so that it gets the same delayed disconnect and
        // the return to the scan screen.
        btnNavBack.performClick();
    }

    void layout() {
        btnNavBack = findViewById(R.id.btnNavBack);
        btnDeviceSettings = findViewById(R.id.btnSettings);
        btnOpen = findViewById(R.id.btnOpen);
        btnLockOnce = findViewById(R.id.btnLockOnce);
        btnLockFull = findViewById(R.id.btnLockFull);
        txtState = findViewById(R.id.txtState);
        txtDeviceName = findViewById(R.id.txtDeviceName);
        imgBattery = findViewById(R.id.imgBattery);
        txtFullyLock = findViewById(R.id.txtFullyLock);
        txtLockOnce = findViewById(R.id.txtLockOnce);
        txtUnlock = findViewById(R.id.txtUnlock);
        txtBattery = findViewById(R.id.txtBattery);
        // The "disconnecting" dialog is built once here and cannot be cancelled, so the user waits
        // out the back sequence.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_dialog);
        alertHeader = dialog.findViewById(R.id.txtHeader);
        alertHeader.setText(TranslationManager.getInstance().getWord("actDisconnecting"));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        alertLoading = dialog.findViewById(R.id.rotateloading);
        alertLoading.setLoadingColor(Color.argb(255, 125, 125, 125));
        alertLoading.start();


        btnNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back sequence takes about 7 s in all. It waits 6 s, sends DISCONNECT about
                // every 100 ms for 1 s, then disconnects, opens the scan screen and dismisses the
                // dialog.
                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        new CountDownTimer(1000, 100) {
                            @Override
                            public void onTick(long l) {
                                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.DISCONNECT));
                            }

                            @Override
                            public void onFinish() {

                                CommunicationManager.getInstance().disconnect();
                                startScanActivity();
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        }.start();
                    }
                }, 6000);
            }
        });

        btnDeviceSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDeviceSettingsActivity();
            }
        });

        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommandTwice(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
            }
        });

        btnLockOnce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommandTwice(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.LOCK_ONE));
            }
        });

        btnLockFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommandTwice(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.LOCK_FULL));
            }
        });
    }

    /**
     * Sets the header text that layout already set, plus the three button labels, from
     * TranslationManager keys.
     */
    void applyTranslations() {
        alertHeader.setText(TranslationManager.getInstance().getWord("actDisconnecting"));
        txtFullyLock.setText(TranslationManager.getInstance().getWord("actFullRoundLock"));
        txtLockOnce.setText(TranslationManager.getInstance().getWord("actOneRoundLock"));
        txtUnlock.setText(TranslationManager.getInstance().getWord("actUnlock"));
    }

    /**
     * Sends the command at once and again 750 ms later. A fresh autoTimeSender replaces the field
     * each time. When there is no link, nothing is sent and no dialog appears.
     */
    void sendCommandTwice(final byte[] data) {
        if (CommunicationManager.getInstance().isConnected()) {
            CommunicationManager.getInstance().sendData(data);
            autoTimeSender = new Handler();
            autoTimeSender.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommunicationManager.getInstance().sendData(data);
                }
            }, 750);
        } else
            return;

        // The sending dialog is shown only when the device is marked responsive and the app is on
        // top. Otherwise the command still goes out, with no dialog.
        if (!UtopicDevice.SelectedUtopicDevice.isResponsive() || !isForeground(getApplicationContext()))
            return;

        ProgressDialogHelper.showSendingDialog(this);
    }

    /**
     * When the app is in the background, the scan screen is not started and isWaitingReturnToScan
     * is set to true instead.
     */
    void startScanActivity() {
        if (isForeground(getApplicationContext())) {
            Intent scanIntent = new Intent(this, ScanActivity.class);
            startActivity(scanIntent);
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        } else
            isWaitingReturnToScan = true;
    }

    /**
     * Returns true when the top activity of the most recent task belongs to this app's package.
     * Any of the app's screens counts, not only this one.
     */
    public boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = (am.getRunningTasks(1).get(0)).topActivity;
        String currentPackageName = cn.getPackageName();

        if (currentPackageName.equals(context.getPackageName()))
            return true;

        return false;
    }

    private void startDeviceSettingsActivity() {
        Intent settingsIntent = new Intent(this, SettingsNavigationActivity.class);
        startActivity(settingsIntent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * Resets the retry count and starts in S1. It runs the runnable at once, so the first GET_KEY
     * goes out with no delay.
     */
    void startAutoRecognationTask() {
        AutoRecognitionTaskTimeoutCounter = 0;
        RecognitionState = eRecognitionState.S1_GETTING_KEY;
        autoRecognationRunnable.run();
    }

    /**
     * Each run sends the request for the current step: GET_KEY in S1 or UNLOCK in S2. It then
     * reposts itself every 2 s. In S3 it closes the learning dialog and stops reposting. When the
     * screen is hidden, it does nothing.
     */
    Runnable autoRecognationRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (isVisible) {
                    boolean breakFlag = false;
                    if (RecognitionState == eRecognitionState.S1_GETTING_KEY) {
                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_KEY));
                        DebugUtility.log("SendMeYourkey");
                    } else if (RecognitionState == eRecognitionState.S2_SENDING_OPEN) {
                        DebugUtility.log("Recog Open Before");
                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                        DebugUtility.log("Recog Open");
                    } else if (RecognitionState == eRecognitionState.S3_END) {
                        breakFlag = true;
                        ProgressDialogHelper.finishAlertView();
                        DebugUtility.log("Recog finished");
                    }
                    if (!breakFlag) {
                        // Trace: runs with the counter at 0 to 7 each send and then repost, and
                        // the run at 8 sends and then disconnects. That makes nine sends over
                        // about 16 s before the scan screen opens.
                        if (AutoRecognitionTaskTimeoutCounter == 8) {
                            CommunicationManager.getInstance().disconnect();
                            startScanActivity();
                        } else {
                            AutoRecognitionTaskTimeoutCounter++;
                            autoRecognationHandler.postDelayed(autoRecognationRunnable, 2000);
                        }
                    }
                } else
                    autoRecognationHandler.removeCallbacks(null);
            } catch (Exception e) {
                DebugUtility.log("[ControlNavigationActivity] [autoRecognationRunnable] " + e.getMessage());
            }
        }
    };

    /**
     * Drops the timer, the handler fields and the recognition runnable so that later code builds
     * new ones. onConnected and onDataReceived create new handlers when they need them.
     */
    private void clearAllRunnables() {
        if (tmrDelay != null) {
            tmrDelay.cancel();
            tmrDelay.purge();
            tmrDelay = null;
        }
        if (autoTimeSender != null) {
            autoTimeSender.removeCallbacks(null);
            autoTimeSender = null;
        }
        if (autoRecognationRunnable != null) {
            if (autoRecognationHandler != null) {
                autoRecognationHandler.removeCallbacks(null);
                autoRecognationRunnable = null;
            }
        }
        if (autoGetInfoHandler != null) {
            autoGetInfoHandler.removeCallbacks(null);
            autoGetInfoHandler = null;
        }
        if (connectionTimeout != null) {
            connectionTimeout.removeCallbacks(connectionTimeoutRunnable);
            connectionTimeout = null;
        }
        if (disconnectionHandler != null) {
            disconnectionHandler.removeCallbacks(null);
            disconnectionHandler = null;
        }
    }

    /**
     * Maps a state code to a translated label and color. Codes ending in R show the finished state
     * and codes ending in B show the state in progress. OPR/OPB use the open color; CLR/CLB and
     * C1R/C1B use the close color.
     */
    private void applyState(String state) {
        int openColor = Color.parseColor("#96ae21");
        int closeColor = Color.parseColor("#ae2220");

        // A null code returns before State is stored. An unknown code leaves the label unchanged
        // but is still stored as State.
        if (state == null)
            return;

        if (state.equals("OPR")) {
            txtState.setText(TranslationManager.getInstance().getWord("actUnlocked"));
            txtState.setTextColor(openColor);
        } else if (state.equals("OPB")) {
            txtState.setText(TranslationManager.getInstance().getWord("actUnlocking"));
            txtState.setTextColor(openColor);
        } else if (state.equals("CLR")) {
            txtState.setText(TranslationManager.getInstance().getWord("actLocked"));
            txtState.setTextColor(closeColor);
        } else if (state.equals("CLB")) {
            txtState.setText(TranslationManager.getInstance().getWord("actLocking"));
            txtState.setTextColor(closeColor);
        } else if (state.equals("C1R")) {
            txtState.setText(TranslationManager.getInstance().getWord("actLocked"));
            txtState.setTextColor(closeColor);
        } else if (state.equals("C1B")) {
            txtState.setText(TranslationManager.getInstance().getWord("actLocking"));
            txtState.setTextColor(closeColor);
        }
        State = state;
    }

    /**
     * Shows the battery only once per screen instance. After the first call the text holds "%", so
     * later replies are ignored.
     */
    private void applyBattery(int battery) {
        if (txtBattery.getText().toString().contains("%"))
            return;

        final Dialog mDialog;
        final Button Ok;
        final TextView header, message;
        // The text takes the form "%" followed by the number. For example, 60 becomes "%60", and
        // because 60 is above 50 it picks battery_3.
        txtBattery.setText("%" + String.valueOf(battery));

        if (battery > 75) {
            imgBattery.setImageResource(R.drawable.battery_4);
        } else if (battery > 50) {
            imgBattery.setImageResource(R.drawable.battery_3);
        } else if (battery > 25) {
            imgBattery.setImageResource(R.drawable.battery_2);
        } else if (battery > 10) {
            // From 11 to 25, for example 20, the critical battery dialog opens with the battery_1
            // icon. From 1 to 10 the same dialog opens with battery_0. At 0 or below, only the
            // text changes.
            mDialog = new Dialog(this);
            mDialog.setContentView(R.layout.battery_dialog);
            Ok = mDialog.findViewById(R.id.btnOk);
            header = mDialog.findViewById(R.id.txtBatteryMessageHeader);
            message = mDialog.findViewById(R.id.txtBatteryMessage);

            header.setText(TranslationManager.getInstance().getWord("actCriticalBatteryWarning"));
            message.setText(TranslationManager.getInstance().getWord("actCriticalBatteryMessage"));
            Ok.setText(TranslationManager.getInstance().getWord("actOk"));
            mDialog.show();
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
            imgBattery.setImageResource(R.drawable.battery_1);
        } else if (battery > 0) {
            mDialog = new Dialog(this);
            mDialog.setContentView(R.layout.battery_dialog);
            Ok = mDialog.findViewById(R.id.btnOk);
            header = mDialog.findViewById(R.id.txtBatteryMessageHeader);
            message = mDialog.findViewById(R.id.txtBatteryMessage);

            header.setText(TranslationManager.getInstance().getWord("actCriticalBatteryWarning"));
            message.setText(TranslationManager.getInstance().getWord("actCriticalBatteryMessage"));
            Ok.setText(TranslationManager.getInstance().getWord("actOk"));
            mDialog.show();
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
            imgBattery.setImageResource(R.drawable.battery_0);
        }
        BatteryLevel = battery;
    }

    /**
     * Offered after repeated NOID replies. Both buttons end the connection, and the positive one
     * also deletes this MAC's stored record.
     */
    public void noIdWarning() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(TranslationManager.getInstance().getWord("actUnknownDeviceTitle"));
        alertDialogBuilder.setMessage(TranslationManager.getInstance().getWord("actUnknownDeviceBody"));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(TranslationManager.getInstance().getWord("actDeleteDevice"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Database.getInstance().deleteDevice(UtopicDevice.SelectedUtopicDevice.getMacId());
                UIUtility.ShowToastMessage(ControlNavigationActivity.this, TranslationManager.getInstance().getWord("actDeviceDeleted"));
                CommunicationManager.getInstance().disconnect();
            }
        });
        alertDialogBuilder.setNegativeButton(TranslationManager.getInstance().getWord("actCancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommunicationManager.getInstance().disconnect();
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Shown when the device replies DND. The OK button only closes the dialog.
     */
    public void noAccessWarning() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(TranslationManager.getInstance().getWord("actWarning"));
        alertDialogBuilder.setMessage(TranslationManager.getInstance().getWord("actAccessDenied"));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(TranslationManager.getInstance().getWord("actOk"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.create().show();
    }

    @Override
    public void onConnected() {
        // Stops a pending connection timeout, if one was set up, and then brings the command
        // controls back from the 0.2 alpha set in onCreate.
        if (connectionTimeout != null)
            connectionTimeout.removeCallbacks(null);
        AnimationUtility.getInstance().appearAnimation(btnOpen);
        AnimationUtility.getInstance().appearAnimation(btnLockFull);
        AnimationUtility.getInstance().appearAnimation(btnLockOnce);
        AnimationUtility.getInstance().appearAnimation(txtUnlock);
        AnimationUtility.getInstance().appearAnimation(txtLockOnce);
        AnimationUtility.getInstance().appearAnimation(txtFullyLock);

        // Nothing is started unless the link is up and the chip type is known, because the
        // branches below depend on that type.
        if (!CommunicationManager.getInstance().isConnected() || CommunicationManager.getInstance().getBleType() == null)
            return;

        // For a known device, LAST_CONNECTED_DEVICE is stored and the learning dialog closes at
        // once. After 1.5 s, polling and the time set are scheduled according to the chip type.
        if (Database.getInstance().isBarrelIDRecorded(UtopicDevice.SelectedUtopicDevice.getMacId())) {
            SharedPreferencesControl.setDefaults("LAST_CONNECTED_DEVICE", UtopicDevice.SelectedUtopicDevice.getMacId(), this.getBaseContext());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DeviceManager.BluetoothChipType BlType = CommunicationManager.getInstance().getBleType();
                    if (BlType == DeviceManager.BluetoothChipType.MICROCHIP_RN420) {
                        // RN420 timing: the first info poll runs 2 s after the 1.5 s wait and
                        // SET_TIME runs at 2.75 s. The Nordic branch below starts its poll at 1 s
                        // instead.
                        autoGetInfoHandler = new Handler();
                        autoGetInfoHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (isVisible && !batteryKnown) {
                                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));
                                        // The flag is cleared before GET_USERS is sent, so the
                                        // user list is requested only once even though this
                                        // runnable keeps repeating.
                                        if (Database.getInstance().getUserGetOnConnection(UtopicDevice.SelectedUtopicDevice.getMacId())) {
                                            Database.getInstance().setUserGetOnConnection(UtopicDevice.SelectedUtopicDevice.getMacId(), false);
                                            CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_USERS));
                                        }
                                        // Polls every 3 s until a battery reply sets batteryKnown or the
                                        // screen is hidden.
                                        autoGetInfoHandler.postDelayed(this, 3000);
                                    }
                                } catch (Exception e) {
                                    DebugUtility.log("[ControlNavigationActivity][autoGetInfoHandler.run] " + e.getMessage());
                                }
                            }
                        }, 2000);
                        autoTimeSender = new Handler();
                        autoTimeSender.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.SET_TIME));
                            }
                        }, 2750);
                        CommunicationManager.getInstance().startWaitRoutine();
                    } else if (BlType == DeviceManager.BluetoothChipType.NORDIC_53382) {
                        autoTimeSender = new Handler();
                        autoTimeSender.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.SET_TIME));
                            }
                        }, 2750);
                        autoGetInfoHandler = new Handler();
                        autoGetInfoHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (isVisible && !batteryKnown) {
                                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));
                                        if (Database.getInstance().getUserGetOnConnection(UtopicDevice.SelectedUtopicDevice.getMacId())) {
                                            Database.getInstance().setUserGetOnConnection(UtopicDevice.SelectedUtopicDevice.getMacId(), false);
                                            CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_USERS));
                                        }
                                        autoGetInfoHandler.postDelayed(this, 3000);
                                    }
                                } catch (Exception e) {
                                    DebugUtility.log("[ControlNavigationActivity][autoGetInfoHandler.run] " + e.getMessage());
                                }
                            }
                        }, 1000);
                        CommunicationManager.getInstance().startWaitRoutine();
                    }
                }
            }, 1500);
            ProgressDialogHelper.finishAlertView();
        } else {
            // For an unrecorded device, both known chip types start recognition. Any other chip
            // type starts nothing.
            DeviceManager.BluetoothChipType BlType = CommunicationManager.getInstance().getBleType();
            if (BlType == DeviceManager.BluetoothChipType.MICROCHIP_RN420)
                startAutoRecognationTask();
            else if (BlType == DeviceManager.BluetoothChipType.NORDIC_53382)
                startAutoRecognationTask();
        }
    }

    @Override
    public void onDisconnected() {
        startScanActivity();
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Reply checks run in a fixed order: DEV_KEY, ADM, "%", then the codes that are not
        // states, and finally the six exact state codes. A message that matches an earlier check
        // never reaches the later ones.
        String message = new String(data);
        // The device key must not end up in the logs
        String loggedMessage = message.contains("DEV_KEY:") ? "DEV_KEY:***" : message;
        System.out.println("GELEN DATA: " + loggedMessage);
        DebugUtility.log("onDataReceived: " + loggedMessage);
        if (message.contains("DEV_KEY:")) {
            // Everything after the 8-character "DEV_KEY:" prefix is stored for this MAC. The
            // device is then recorded with its name and SelectedTag, and the next recognition run
            // sends UNLOCK.
            SecurityModule.storedata(message.substring(8, message.length()), UtopicDevice.SelectedUtopicDevice.getMacId());
            Database.getInstance().addNewBarrel(UtopicDevice.SelectedUtopicDevice.getMacId(), UtopicDevice.SelectedUtopicDevice.getName(), SelectedTag);
            RecognitionState = eRecognitionState.S2_SENDING_OPEN;
        } else if (message.contains("ADM")) {
            btnDeviceSettings.setAlpha(1f);
            UtopicDevice.SelectedUtopicDevice.setAdminity(true);
        } else if (message.charAt(0) == '%') {
            String battery = message.substring(1, message.length());
            UtopicDevice.SelectedUtopicDevice.setBattery(battery);
            applyBattery(Integer.parseInt(UtopicDevice.SelectedUtopicDevice.getBattery()));
            batteryKnown = true;
        } else if (!message.equals("OPR") && !message.equals("OPB") && !message.equals("CLR") && !message.equals("CLB") && !message.equals("C1R") && !message.equals("C1B")) {
            if (message.equals("NOID")) {
                NoIdCount++;
                // The unknown-device dialog needs the battery text to still be empty. It appears
                // on the second NOID only, not on later ones.
                if (txtBattery.getText().equals("") && NoIdCount == 2)
                    noIdWarning();
            } else if (message.equals("DND"))
                noAccessWarning();
            else if (message.contains("H:"))
                UtopicDevice.SelectedUtopicDevice.setHvalue(message.substring(2));
            else if (message.equals("*") && RecognitionState == eRecognitionState.S2_SENDING_OPEN) {
                // The "*" reply ends recognition. LAST_CONNECTED_DEVICE is saved, a single
                // GET_INFORMATION is sent after 2 s, and batteryKnown is reset.
                RecognitionState = eRecognitionState.S3_END;
                autoRecognationHandler.removeCallbacks(null);
                SharedPreferencesControl.setDefaults("LAST_CONNECTED_DEVICE", UtopicDevice.SelectedUtopicDevice.getMacId(), this.getBaseContext());
                autoGetInfoHandler = new Handler();
                autoGetInfoHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));
                    }
                }, 2000);
                batteryKnown = false;
            } else if (message.contains("V:") && message.contains(",")) {
                // A message such as "V:AB,12" is split after its 2-character prefix into type "AB"
                // and version "12".
                String[] split = message.substring(2, message.length()).split(",");
                String type = split[0];
                String version = split[1];
                DebugUtility.log("type: " + type);
                DebugUtility.log("version: " + version);
                UtopicDevice.SelectedUtopicDevice.setType(type, version);
            } else if (message.charAt(0) == 'U' && message.length() == 3) {
                // A 3-character user count is hexadecimal. For example, "U0A" gives 10.
                int count = Integer.valueOf(message.substring(1, message.length()), 16);
                UtopicDevice.SelectedUtopicDevice.setUserCount(count);
            } else if (message.charAt(0) == 'C' && message.length() == 5) {
                // A 5-character operation count is hexadecimal. For example, "C00FF" gives 255.
                int count = Integer.parseInt(message.substring(1, message.length()), 16);
                UtopicDevice.SelectedUtopicDevice.setOperationCount(count);
            }
        } else {
            // Only the six exact state codes reach this point. A state reply closes the sending
            // dialog before the label is updated.
            ProgressDialogHelper.finishAlertView();
            applyState(message);
        }
    }
}
