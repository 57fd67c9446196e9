/*
 * Runs a step-by-step lock installation wizard on a single screen, where each step is a
 * LinearLayout panel and Activate hides all fourteen panels before showing one. Button handlers
 * send operation messages through the CommunicationManager singleton and show a progress dialog.
 * They then use Handler.postDelayed to close the dialog and advance after a fixed wait, not after
 * a device reply. Choosing left or right stores the motor direction in the Database barrel
 * settings for the selected device and swaps the step images to the matching side. After the lock
 * check, the selected device's isOnKey flag decides whether the extra key steps run or the wizard
 * goes straight to the result. Each incoming message is logged and notifies an optional callback.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Communication.ICommunicationObserver;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.Utility.DebugUtility;
import com.mireria.utopicstandart.Utility.Globals;
import com.mireria.utopicstandart.Utility.ProgressDialogHelper;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;
import com.mireria.utopicstandart.UtopicApi.DeviceSettings;

import java.nio.charset.StandardCharsets;
import java.util.TimerTask;

public class QuickSetupActivity extends AppCompatActivity implements ICommunicationObserver {
    /**
     * Decides the branch taken when the user confirms the lock check: true leads into the key
     * steps starting at lytKeyIn, false goes straight to lytResult. It stays false unless a
     * selected device reports otherwise, and it is read again from the device at confirmation
     * time.
     */
    public boolean isOnKey = false;

    ImageButton btnNavBack;
    /**
     * Static, so other code can read it without an instance. It is set true in onResume and false
     * in onPause, so it reflects the most recent lifecycle change of any QuickSetupActivity
     * instance.
     */
    public static boolean isVisible;

    /**
     * The fourteen wizard step panels. Activate leaves exactly one of them VISIBLE, and the back
     * button works out the current step by testing which panel is VISIBLE.
     */
    public LinearLayout lytMontage, lytSetLockingDirection, lytOpenDoor, lytAdjustingNumberOfRotation,
    lytTestLockStart, lytTestLockCheck, lytResult, lytTestResultError;
    public LinearLayout lytKeyIn, lytKeyOutAndRotate, lytKeyOpenCloseTest, lytKeyAskForLocked, lytKeyReInRotate, lytKeyReOut;

    /**
     * Step illustrations. Only the left or right direction buttons assign their drawables, so
     * until a side is chosen they show whatever the layout file defines.
     */
    public ImageView imgOpenDoor, imgAdjustingNumberOfRotation,
    imgTestLockStart, imgTestLockCheck, imgResult, imgTestResultError,
    imgKeyOpenCloseTest, imgKeyAskForLocked;

    /**
     * Labels whose text comes from TranslationManager in applyTranslations, not from the layout.
     * Each one must be bound in layout() first.
     */
    public TextView txtMontageOk, txtMontageCancel, txtMontageInfo, txtSetLockingDirection,
            txtSetLockingDirectionLeft, txtSetLockingDirectionRight, txtOpenDoor, txtOpenDoorContunie,
            txtAdjustingNumberOfRotation, txtTestLockStart, txtTestLock, txtTestLockCheck, txtResult,
            txtTestResultError, txtTestLockCheckWrong, txtTestLockCheckOk, txtTestResultErrorDone,
            txtTestResultErrorRestart;

    public TextView txtKeyIn, txtKeyInOk, txtKeyOutAndRotate, txtKeyOutAndRotateOk, txtKeyOpenCloseTest,
    txtKeyAskForLocked, txtKeyAskForLockedOk, txtKeyAskForLockedWrong, txtKeyReInRotate,
    txtKeyReInRotateOk, txtKeyReInRotateNot, txtKeyReOut, txtKeyReOutOk;

    /**
     * Buttons bound in layout(), each with one click listener that drives a single step
     * transition.
     */
    public ImageButton btnMontageOk, btnMontageCancel, btnSetLockingDirectionLeft, btnSetLockingDirectionRight,
    btnOpenDoor, btnTestLockStart, btnResult, btnRestartTest,
            btnTestLockCheckOk, btnTestLockCheckWrong, btnTestResultError;

    public ImageButton btnKeyIn, btnKeyOutAndRotateOk, btnKeyReOutOk, btnKeyAskForLockedWrong,
            btnKeyAskForLockedOk, btnKeyReInRotateNot, btnKeyReInRotateOk;

    /**
     * Null until setCallBack is called; onDataReceived checks for null before notifying it.
     */
    Callback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_setup);
        Globals.ACTIVITY_STARTED = true;

        // With no selected device, isOnKey keeps its default of false, so a later lock
        // confirmation falls back to the non-key path unless a device is selected by then.
        if(UtopicDevice.SelectedUtopicDevice!=null) {
            isOnKey = UtopicDevice.SelectedUtopicDevice.isOnKey();
        }
        // Starts receiving device data here. The observer is removed in onPause and added back in
        // onResume.
        CommunicationManager.getInstance().addObserver(this);

        layout();
        applyTranslations();
    }


    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        CommunicationManager.getInstance().addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CommunicationManager.getInstance().removeObserver(this);
        isVisible = false;
    }

    /**
     * Connection changes are ignored. The visible step stays as it is, and any runnables already
     * posted by button handlers still fire on schedule.
     */
    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnected() { }

    private class SetLockingTask extends TimerTask {
        @Override
        public void run() {

        }
    }

    /**
     * Binds every view, shows the first step and installs all click listeners. Most listeners post
     * a Runnable on a new Handler() created on the main thread, so the delayed Activate calls run
     * on the UI thread. Posted runnables are never removed. A scheduled step change therefore
     * still happens if the user has pressed back or restarted in the meantime.
     */
    void layout(){
        lytMontage = findViewById(R.id.lytMontage);
        lytSetLockingDirection = findViewById(R.id.lytSetLockingDirection);
        lytOpenDoor = findViewById(R.id.lytOpenDoor);
        lytAdjustingNumberOfRotation = findViewById(R.id.lytAdjustingNumberOfRotation);
        lytTestLockStart = findViewById(R.id.lytTestLockStart);
        lytTestLockCheck = findViewById(R.id.lytTestLockCheck);
        lytResult = findViewById(R.id.lytResult);
        lytTestResultError = findViewById(R.id.lytTestResultError);

        lytKeyIn = findViewById(R.id.lytKeyIn);
        lytKeyOutAndRotate = findViewById(R.id.lytKeyOutAndRotate);
        lytKeyOpenCloseTest = findViewById(R.id.lytKeyOpenCloseTest);
        lytKeyAskForLocked = findViewById(R.id.lytKeyAskForLocked);
        lytKeyReInRotate = findViewById(R.id.lytKeyReInRotate);
        lytKeyReOut = findViewById(R.id.lytKeyReOut);

        imgOpenDoor = findViewById(R.id.imgOpenDoor);
        imgAdjustingNumberOfRotation = findViewById(R.id.imgAdjustingNumberOfRotation);
        imgTestLockStart = findViewById(R.id.imgTestLockStart);
        imgTestLockCheck = findViewById(R.id.imgTestLockCheck);
        imgResult = findViewById(R.id.imgResult);
        imgTestResultError = findViewById(R.id.imgTestResultError);

        imgKeyOpenCloseTest = findViewById(R.id.imgKeyOpenCloseTest);
        imgKeyAskForLocked = findViewById(R.id.imgKeyAskForLocked);

        txtMontageOk = findViewById(R.id.txtMontageOk);
        txtMontageCancel = findViewById(R.id.txtMontageCancel);
        txtMontageInfo = findViewById(R.id.txtMontageInfo);
        txtSetLockingDirection = findViewById(R.id.txtSetLockingDirection);
        txtSetLockingDirectionLeft = findViewById(R.id.txtSetLockingDirectionLeft);
        txtSetLockingDirectionRight = findViewById(R.id.txtSetLockingDirectionRight);
        txtOpenDoor = findViewById(R.id.txtOpenDoor);
        txtOpenDoorContunie = findViewById(R.id.txtOpenDoorContunie);
        txtAdjustingNumberOfRotation = findViewById(R.id.txtAdjustingNumberOfRotation);
        txtTestLockStart = findViewById(R.id.txtTestLockStart);
        txtTestLock = findViewById(R.id.txtTestLock);
        txtTestLockCheck = findViewById(R.id.txtTestLockCheck);
        txtResult = findViewById(R.id.txtResult);
        txtTestResultError = findViewById(R.id.txtTestResultError);
        txtTestLockCheckWrong = findViewById(R.id.txtTestLockCheckWrong);
        txtTestLockCheckOk = findViewById(R.id.txtTestLockCheckOk);
        txtTestResultErrorDone = findViewById(R.id.txtTestResultErrorDone);
        txtTestResultErrorRestart = findViewById(R.id.txtTestResultErrorRestart);

        txtKeyIn = findViewById(R.id.txtKeyIn);
        txtKeyInOk = findViewById(R.id.txtKeyInOk);
        txtKeyOutAndRotate = findViewById(R.id.txtKeyOutAndRotate);
        txtKeyOutAndRotateOk = findViewById(R.id.txtKeyOutAndRotateOk);
        txtKeyOpenCloseTest = findViewById(R.id.txtKeyOpenCloseTest);
        txtKeyAskForLocked = findViewById(R.id.txtKeyAskForLocked);
        txtKeyAskForLockedWrong = findViewById(R.id.txtKeyAskForLockedWrong);
        txtKeyAskForLockedOk = findViewById(R.id.txtKeyAskForLockedOk);
        txtKeyReInRotate = findViewById(R.id.txtKeyReInRotate);
        txtKeyReInRotateOk = findViewById(R.id.txtKeyReInRotateOk);
        txtKeyReInRotateNot = findViewById(R.id.txtKeyReInRotateNot);
        txtKeyReOut = findViewById(R.id.txtKeyReOut);
        txtKeyReOutOk = findViewById(R.id.txtKeyReOutOk);

        // The wizard opens at the mounting step. This call must follow the binding of all fourteen
        // panels, because Activate touches each of them.
        Activate(lytMontage);

        btnNavBack = findViewById(R.id.btnNavBack);
        // Tests the panels in this order and acts on the first VISIBLE one. From mounting, result
        // or error it leaves for the settings screen. From a later key step it returns to
        // lytKeyIn, and from lytKeyIn it returns to lytTestLockCheck. lytAdjustingNumberOfRotation
        // and lytKeyOpenCloseTest have no branch, so back does nothing while they show.
        btnNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lytMontage.getVisibility() == LinearLayout.VISIBLE){
                    launchSettingsActivity();
                }else if(lytSetLockingDirection.getVisibility() == LinearLayout.VISIBLE){
                    Activate(lytMontage);
                }else if(lytOpenDoor.getVisibility() == LinearLayout.VISIBLE){
                    Activate(lytSetLockingDirection);
                }else if(lytTestLockStart.getVisibility() == LinearLayout.VISIBLE){
                    Activate(lytOpenDoor);
                }else if(lytTestLockCheck.getVisibility() == LinearLayout.VISIBLE){
                    Activate(lytTestLockStart);
                }else if(lytResult.getVisibility() == LinearLayout.VISIBLE){
                    launchSettingsActivity();
                }else if(lytTestResultError.getVisibility() == LinearLayout.VISIBLE){
                    launchSettingsActivity();
                }else if(lytKeyIn.getVisibility() == LinearLayout.VISIBLE){    //isOnKey
                    Activate(lytTestLockCheck);
                }else if(lytKeyOutAndRotate.getVisibility() == LinearLayout.VISIBLE){
                    Activate(lytKeyIn);
                }else if(lytKeyAskForLocked.getVisibility() == LinearLayout.VISIBLE){
                    Activate(lytKeyIn);
                }else if(lytKeyReInRotate.getVisibility() == LinearLayout.VISIBLE){
                    Activate(lytKeyIn);
                }else if(lytKeyReOut.getVisibility() == LinearLayout.VISIBLE){
                    Activate(lytKeyIn);
                }
            }
        });

        btnMontageOk = findViewById(R.id.btnMontageOk);
        // Sends nothing to the device. It shows an empty progress dialog, and after 1000 ms it
        // closes the dialog and moves to the locking-direction step.
        btnMontageOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytSetLockingDirection);
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        });

        btnMontageCancel = findViewById(R.id.btnMontageCancel);
        btnMontageCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSettingsActivity();
            }
        });

        // Left maps to MotorDirection.CW and right to CCW. The barrel settings are read and
        // written back under the selected device's MAC id, so UtopicDevice.SelectedUtopicDevice
        // must be set before this button is pressed. GET_INFORMATION is then sent twice, back to
        // back.
        btnSetLockingDirectionLeft = findViewById(R.id.btnSetLockingDirectionLeft);
        btnSetLockingDirectionLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceSettings settings = Database.getInstance().getBarrelSettings(UtopicDevice.SelectedUtopicDevice.getMacId());
                settings.setMotorDirection(DeviceSettings.MotorDirection.CW);
                Database.getInstance().setBarrelSettings(UtopicDevice.SelectedUtopicDevice.getMacId(), settings);
                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));
                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));

                // Switches all eight step images to the left-hand set so the later steps show the
                // chosen door side. Both key-step images reuse the plain lock picture.
                imgOpenDoor.setImageResource(R.drawable.qs_left_open);
                imgAdjustingNumberOfRotation.setImageResource(R.drawable.qs_left_lock_unlock);
                imgTestLockStart.setImageResource(R.drawable.qs_left_lock);
                imgTestLockCheck.setImageResource(R.drawable.qs_left_is_locked);
                imgResult.setImageResource(R.drawable.qs_left_lock_success);
                imgTestResultError.setImageResource(R.drawable.qs_left_lock_fail);

                imgKeyOpenCloseTest.setImageResource(R.drawable.qs_left_lock);
                imgKeyAskForLocked.setImageResource(R.drawable.qs_left_lock);

                // This dialog variant has no timeout of its own. The finishAlertView call in the
                // runnable posted 1000 ms later is what closes it before the door-opening step
                // appears.
                ProgressDialogHelper.showSendingDialogNoTimeout(QuickSetupActivity.this);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytOpenDoor);
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        });

        // Mirror of the left handler, with CCW and the right-hand drawables. The messages, dialog
        // and 1000 ms delay are identical, so a change to one handler normally needs the same
        // change in the other.
        btnSetLockingDirectionRight = findViewById(R.id.btnSetLockingDirectionRight);
        btnSetLockingDirectionRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceSettings settings = Database.getInstance().getBarrelSettings(UtopicDevice.SelectedUtopicDevice.getMacId());
                settings.setMotorDirection(DeviceSettings.MotorDirection.CCW);
                Database.getInstance().setBarrelSettings(UtopicDevice.SelectedUtopicDevice.getMacId(), settings);
                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));
                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));

                imgOpenDoor.setImageResource(R.drawable.qs_right_open);
                imgAdjustingNumberOfRotation.setImageResource(R.drawable.qs_right_lock_unlock);
                imgTestLockStart.setImageResource(R.drawable.qs_right_lock);
                imgTestLockCheck.setImageResource(R.drawable.qs_right_is_locked);
                imgResult.setImageResource(R.drawable.qs_right_lock_success);
                imgTestResultError.setImageResource(R.drawable.qs_right_lock_fail);

                imgKeyOpenCloseTest.setImageResource(R.drawable.qs_right_lock);
                imgKeyAskForLocked.setImageResource(R.drawable.qs_right_lock);

                ProgressDialogHelper.showSendingDialogNoTimeout(QuickSetupActivity.this);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytOpenDoor);
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        });

        btnOpenDoor = findViewById(R.id.btnOpenDoor);
        // Sends ADJUST_NUMBER_OF_ROTATION three times in immediate succession and shows the
        // adjusting panel without a dialog. After a fixed 17500 ms (17.5 s) it moves on to the
        // lock test start. Nothing received from the device shortens or extends this wait, and
        // during it the back button has no branch for the visible panel.
        btnOpenDoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < 3; i++) {      //repeat command 3 times
                    CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.ADJUST_NUMBER_OF_ROTATION));
                }
                Activate(lytAdjustingNumberOfRotation);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Activate(lytTestLockStart);
                    }
                };
                handler.postDelayed(runnable, 17500);
            }
        });

        btnTestLockStart = findViewById(R.id.btnTestLockStart);
        // Sends LOCK_FULL twice, then shows a dialog with no timeout for 5000 ms. After that the
        // lock-check panel appears, where the user reports whether the lock actually closed.
        btnTestLockStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < 2; i++) {   //repeat command 2 times
                    CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.LOCK_FULL));
                }
                ProgressDialogHelper.showSendingDialogNoTimeout(QuickSetupActivity.this);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytTestLockCheck);
                    }
                };
                handler.postDelayed(runnable, 5000);
            }
        });

        btnTestLockCheckOk = findViewById(R.id.btnTestLockCheckOk);
        // The user confirmed the lock closed. isOnKey is refreshed from the device just before
        // branching, so a value that changed since onCreate is used. Both branches send UNLOCK
        // three times and show an empty dialog for 2000 ms. Only the destination differs: lytKeyIn
        // when isOnKey is true, lytResult when it is false.
        btnTestLockCheckOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UtopicDevice.SelectedUtopicDevice!=null) {
                    isOnKey = UtopicDevice.SelectedUtopicDevice.isOnKey();
                }
                if (isOnKey) {
                    for (int i = 0; i < 3; i++) {   //repeat command 3 times
                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                    }

                    ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogHelper.finishAlertView();
                            Activate(lytKeyIn);
                        }
                    };
                    handler.postDelayed(runnable, 2000);
                } else {
                    for (int i = 0; i < 3; i++) {   //repeat command 3 times
                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                    }

                    ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogHelper.finishAlertView();
                            Activate(lytResult);
                        }
                    };
                    handler.postDelayed(runnable, 2000);
                }
            }
        });

        btnTestLockCheckWrong = findViewById(R.id.btnTestLockCheckWrong);
        // The user reports the lock did not close. UNLOCK is still sent three times, then after a
        // shorter 1000 ms dialog the error panel is shown, which offers to stop or restart.
        btnTestLockCheckWrong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < 3; i++) {   //repeat command 3 times
                    CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                }

                ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytTestResultError);
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        });

        btnResult = findViewById(R.id.btnResult);
        // The only exit to ControlNavigationActivity. Every other exit from this screen goes to
        // the settings screen.
        btnResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchControlActivity();
            }
        });

        // Stops the wizard from the error panel and goes to the settings screen without sending
        // anything to the device.
        btnTestResultError = findViewById(R.id.btnTestResultError);
        btnTestResultError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSettingsActivity();

            }
        });

        // Restarts at the mounting step after a 1000 ms dialog, without sending any command. The
        // stored motor direction and the side-specific images stay as they were until a direction
        // button is pressed again.
        btnRestartTest = findViewById(R.id.btnRestartTest);
        btnRestartTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialogHelper.showSendingDialogNoTimeout(QuickSetupActivity.this);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytMontage);
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        });

        btnKeyIn = findViewById(R.id.btnKeyIn);
        // The dialog is shown before sending, then SET_KEY_OUT_ROTATION goes out three times.
        // After 3000 ms the dialog closes and the key-out-and-rotate panel appears.
        btnKeyIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialogHelper.showSendingDialogNoTimeout(QuickSetupActivity.this);
                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.SET_KEY_OUT_ROTATION));
                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.SET_KEY_OUT_ROTATION));
                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.SET_KEY_OUT_ROTATION));

                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytKeyOutAndRotate);
                    }
                };
                handler.postDelayed(runnable, 3000);
            }
        });

        btnKeyOutAndRotateOk = findViewById(R.id.btnKeyOutAndRotateOk);
        // Schedules four independent runnables, all timed from this click. At 1000 ms the dialog
        // closes and the open/close test panel shows. At 2000 ms UNLOCK is sent three times, and
        // at 6000 ms LOCK_FULL is sent three times. At 12000 ms the user is asked whether the door
        // locked. This leaves 4 s between unlock and lock and 6 s between lock and the question.
        btnKeyOutAndRotateOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytKeyOpenCloseTest);
                    }
                };
                handler.postDelayed(runnable, 1000);

                // Reassigning handler and runnable does not cancel the earlier post, because each
                // postDelayed keeps its own Runnable. Because every delay counts from the click,
                // changing one delay moves only that event.
                handler = new Handler();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                    }
                };
                handler.postDelayed(runnable, 2000);

                handler = new Handler();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.LOCK_FULL));
                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.LOCK_FULL));
                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.LOCK_FULL));
                    }
                };
                handler.postDelayed(runnable, 6000);

                handler = new Handler();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Activate(lytKeyAskForLocked);
                    }
                };
                handler.postDelayed(runnable, 12000);
            }
        });

        btnKeyAskForLockedWrong = findViewById(R.id.btnKeyAskForLockedWrong);
        // The user reports the key test left the door unlocked. Unlike btnTestLockCheckWrong, no
        // UNLOCK is sent; after a 1000 ms dialog the error panel is shown.
        btnKeyAskForLockedWrong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytTestResultError);
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        });

        btnKeyAskForLockedOk = findViewById(R.id.btnKeyAskForLockedOk);
        // Locking was confirmed, so the flow continues to the step that asks the user to reinsert
        // and rotate the key, after a 1000 ms dialog and with no command sent.
        btnKeyAskForLockedOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytKeyReInRotate);
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        });

        btnKeyReInRotateNot = findViewById(R.id.btnKeyReInRotateNot);
        // Reaching the error panel from here sends no command; only the 1000 ms dialog precedes
        // it.
        btnKeyReInRotateNot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytTestResultError);
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        });

        btnKeyReInRotateOk = findViewById(R.id.btnKeyReInRotateOk);
        // Advances to the final key-removal step after a 1000 ms dialog; nothing is sent to the
        // device.
        btnKeyReInRotateOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytKeyReOut);
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        });

        btnKeyReOutOk = findViewById(R.id.btnKeyReOutOk);
        // Ends the key path. UNLOCK is sent three times, and after 1000 ms the result panel is
        // shown, the same panel the non-key path reaches.
        btnKeyReOutOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDialogHelper.showEmptyDialog(QuickSetupActivity.this);
                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));
                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK));

                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.finishAlertView();
                        Activate(lytResult);
                    }
                };
                handler.postDelayed(runnable, 1000);
            }
        });
    }

    /**
     * Runs once from onCreate, so the labels keep the language active at creation. The keys
     * actContinue, actQSLocked and actQSNotLocked are shared by several labels, so editing one of
     * those translations changes every step that uses it.
     */
    void applyTranslations() {
        txtMontageOk.setText(TranslationManager.getInstance().getWord("actContinue"));
        txtMontageCancel.setText(TranslationManager.getInstance().getWord("actCancel"));
        txtMontageInfo.setText(TranslationManager.getInstance().getWord("actMontageInfo"));
        txtSetLockingDirectionLeft.setText(TranslationManager.getInstance().getWord("actLeft"));
        txtSetLockingDirectionRight.setText(TranslationManager.getInstance().getWord("actRight"));
        txtSetLockingDirection.setText(TranslationManager.getInstance().getWord("actSetLockingDirection"));
        txtOpenDoor.setText(TranslationManager.getInstance().getWord("actOpenDoor"));
        txtOpenDoorContunie.setText(TranslationManager.getInstance().getWord("actContinue"));
        txtAdjustingNumberOfRotation.setText(TranslationManager.getInstance().getWord("actAdjustingNumberOfRotation"));
        txtTestLockStart.setText(TranslationManager.getInstance().getWord("actTestLockStart"));
        txtTestLock.setText(TranslationManager.getInstance().getWord("actLock"));
        txtTestLockCheck.setText(TranslationManager.getInstance().getWord("actTestLockCheck"));
        txtTestLockCheckWrong.setText(TranslationManager.getInstance().getWord("actQSNotLocked"));
        txtTestLockCheckOk.setText(TranslationManager.getInstance().getWord("actQSLocked"));
        txtResult.setText(TranslationManager.getInstance().getWord("actResult"));
        txtTestResultError.setText(TranslationManager.getInstance().getWord("actTestResultError"));
        txtTestResultErrorDone.setText(TranslationManager.getInstance().getWord("actStopQs"));
        txtTestResultErrorRestart.setText(TranslationManager.getInstance().getWord("actRestartQs"));

        txtKeyIn.setText(TranslationManager.getInstance().getWord("actKeyIn"));
        txtKeyInOk.setText(TranslationManager.getInstance().getWord("actContinue"));
        txtKeyOutAndRotate.setText(TranslationManager.getInstance().getWord("actKeyOutAndRotate"));
        txtKeyOutAndRotateOk.setText(TranslationManager.getInstance().getWord("actContinue"));
        txtKeyOpenCloseTest.setText(TranslationManager.getInstance().getWord("actKeyOpenCloseTest"));
        txtKeyAskForLocked.setText(TranslationManager.getInstance().getWord("actKeyAskForLocked"));
        txtKeyAskForLockedWrong.setText(TranslationManager.getInstance().getWord("actQSNotLocked"));
        txtKeyAskForLockedOk.setText(TranslationManager.getInstance().getWord("actQSLocked"));
        txtKeyReInRotate.setText(TranslationManager.getInstance().getWord("actKeyReInRotate"));
        txtKeyReInRotateOk.setText(TranslationManager.getInstance().getWord("actQSLocked"));
        txtKeyReInRotateNot.setText(TranslationManager.getInstance().getWord("actQSNotLocked"));
        txtKeyReOut.setText(TranslationManager.getInstance().getWord("actKeyReOut"));
        txtKeyReOutOk.setText(TranslationManager.getInstance().getWord("actContinue"));
    }

    /**
     * Hides every panel before showing the requested one. Showing first would hide the target
     * again, since it is one of the fourteen. For example, Activate(lytOpenDoor) leaves
     * lytOpenDoor VISIBLE and the other thirteen GONE. A new step panel must be added both here
     * and to the back-button chain, or it can stay visible alongside others.
     */
    void Activate(LinearLayout lytActive){
        lytMontage.setVisibility(LinearLayout.GONE);
        lytSetLockingDirection.setVisibility(LinearLayout.GONE);
        lytOpenDoor.setVisibility(LinearLayout.GONE);
        lytAdjustingNumberOfRotation.setVisibility(LinearLayout.GONE);
        lytTestLockStart.setVisibility(LinearLayout.GONE);
        lytTestLockCheck.setVisibility(LinearLayout.GONE);
        lytResult.setVisibility(LinearLayout.GONE);
        lytTestResultError.setVisibility(LinearLayout.GONE);
        lytKeyIn.setVisibility(LinearLayout.GONE);
        lytKeyOutAndRotate.setVisibility(LinearLayout.GONE);
        lytKeyOpenCloseTest.setVisibility(LinearLayout.GONE);
        lytKeyAskForLocked.setVisibility(LinearLayout.GONE);
        lytKeyReInRotate.setVisibility(LinearLayout.GONE);
        lytKeyReOut.setVisibility(LinearLayout.GONE);

        lytActive.setVisibility(LinearLayout.VISIBLE);
    }


    /**
     * overridePendingTransition is called right after startActivity so the slide animation applies
     * to this transition. This activity is not finished here.
     */
    public void launchSettingsActivity()
    {
        Intent intent = new Intent(this, SettingsNavigationActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Same launch pattern and animation as launchSettingsActivity, but it targets the control
     * navigation screen. It is reached only from the success result panel.
     */
    public void launchControlActivity()
    {
        Intent intent = new Intent(this, ControlNavigationActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }


    @Override
    public void onDataReceived(byte[] data) {
        if (callback != null) {
            callback.onResponseReceived();
        }
        DebugUtility.log("SETUP: " + new String(data, StandardCharsets.US_ASCII));
    }


    /**
     * Single-listener hook told that the device answered, without the message content.
     */
    interface Callback {
        void onResponseReceived();
    }

    /**
     * Replaces any earlier callback. Passing null stops the notifications from onDataReceived.
     */
    void setCallBack(Callback callback) {
        this.callback = callback;
    }

}
