/*
 * Takes a 17-character code, typed or offered from the clipboard, and sends it over Bluetooth to
 * each device address handed in by the launching intent, one device at a time, until one accepts
 * it. The start button calls startToProcess, which runs CommandSendingTask on a Timer once per
 * second. Each tick advances OtpStep by one step: connect, send a WAIT operation and then the code
 * in angle brackets, and poll IncomingData, which onDataReceived fills while the activity observes
 * CommunicationManager. The task records the outcome in resultType, isDenied and isNoId. finished
 * then shows a dialog chosen from them on the UI thread and drops the timer so a later run can
 * start.
 */
package com.mireria.utopicstandart.UserInterface.OtpUser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Communication.ICommunicationObserver;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.Scan.ScanActivity;
import com.mireria.utopicstandart.Utility.DebugUtility;
import com.mireria.utopicstandart.Utility.ProgressDialogHelper;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UIUtility;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OtpUserActivity extends AppCompatActivity implements ICommunicationObserver {

    //#region Things
    ImageButton             btnNavBack,btnStartOtp;
    TextView                txtInfoHeader;
    EditText                edtOtpCode;
    /**
     * Device addresses to try in order, replaced in onCreate by the intent's "mBleOtpFoundDevices"
     * list; LastConnectedId indexes into it.
     */
    private List<String>    mBleOtpFoundDevices = new ArrayList<>();
    /**
     * The 17-character code taken from edtOtpCode when the start button is pressed, sent as "<" +
     * RawData + ">".
     */
    private String          RawData = "";
    public  eOtpStep        OtpStep;
    private Timer           CommandSendingTimer;
    /**
     * Counts one-second ticks spent in WAIT_FOR_CONNECT or WAIT_FOR_RESPONSE. It is reset to 0 on
     * entry and the state gives up once it exceeds 5, so a device gets about seven ticks.
     */
    private int             TimeoutCounter;
    private int             LastConnectedId;
    /**
     * Written by onDataReceived and read by the Timer thread in WAIT_FOR_RESPONSE; volatile so
     * each new string assigned here is visible to the other thread.
     */
    private volatile String IncomingData;
    /**
     * Steps of CommandSendingTask, one step per timer tick: CONNECT, WAIT_FOR_CONNECT, WRITE,
     * WAIT_FOR_RESPONSE, then either DONE on success or DISCONECT, WAIT_FOR_DISCONNECT and CONNECT
     * for the next device.
     */
    enum eOtpStep{
        CONNECT,
        WAIT_FOR_CONNECT,
        WRITE,
        WAIT_FOR_RESPONSE,
        DISCONECT,
        WAIT_FOR_DISCONNECT,
        DONE
    }
    /**
     * 0 means no device accepted the code and 1 means success; finished picks its dialog from this
     * value.
     */
    private int resultType = 0;
    /**
     * Failure details gathered across all devices tried; finished checks isDenied before isNoId.
     */
    private boolean         isDenied = false;
    private boolean         isNoId   = false;
    //#endregion Things

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_user);
        mBleOtpFoundDevices = getIntent().getStringArrayListExtra("mBleOtpFoundDevices");
        Layout();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops data callbacks while paused; the CONNECT step registers the observer again for
        // each device.
        CommunicationManager.getInstance().removeObserver(this);
    }

    /**
     * Makes the clipboard offer run only once per activity instance. It runs on the first focus
     * change rather than in onCreate, since newer Android versions let only the focused app read
     * the clipboard.
     */
    private boolean isClipboardChecked = false;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(isClipboardChecked == false)
        {
            isClipboardChecked = true;
            try {
                ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                // An empty clipboard gives a null clip or null text, and the resulting exception
                // is caught below, so nothing is offered.
                ClipData clip = clipboard.getPrimaryClip();
                ClipData.Item item = clip.getItemAt(0);
                final String raw = item.getText().toString();
                // Clipboard text of exactly 17 characters is offered whole, without the hex check
                // used in the search below.
                if(raw.length() == 17) {
                    UIUtility.ShowYesNoDialog(this, TranslationManager.getInstance().getWord("actWarning"), TranslationManager.getInstance().getWord("actAskUseCopyboard"), new UIUtility.ResultHandler() {
                        @Override
                        public void onYes() {
                            edtOtpCode.setText(raw);
                        }

                        @Override
                        public void onNo() {

                        }
                    });
                }
                else{
                    // Look for a 17 character hex code following ": " anywhere in the clipboard text
                    for(int i = 1;i<raw.length();i++){
                        String previousChar = raw.substring(i-1,i);
                        String currentChar = raw.substring(i,i+1);
                        if(previousChar.equals(":") && currentChar.equals(" ")){
                            DebugUtility.log("RAWFOUND");
                            // Takes the 17 characters after ": ". For example, "Code:
                            // 0123456789ABCDEF0" matches at the space, index 5, giving
                            // substring(6, 23). If fewer than 17 characters follow, substring
                            // throws, and the catch ends the whole scan.
                            final String code = raw.substring(i+1,i+1+17);
                            DebugUtility.log("CODE:" + code);
                            boolean isHexTest = true;
                            for(int j = 0;j < code.length();j++){
                                // Checks one character at a time, so lowercase hex letters fail
                                // the test.
                                if(isHex(code.substring(j,j+1)) == false)
                                {
                                    isHexTest = false;
                                    break;
                                }
                            }
                            // Each ": " followed by valid hex opens its own dialog, so text with
                            // several matches offers several codes.
                            if(isHexTest)
                            {
                                UIUtility.ShowYesNoDialog(this, TranslationManager.getInstance().getWord("actWarning"), TranslationManager.getInstance().getWord("actAskUseCopyboard"), new UIUtility.ResultHandler() {
                                    @Override
                                    public void onYes() {
                                        edtOtpCode.setText(code);
                                    }

                                    @Override
                                    public void onNo() {

                                    }
                                });
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                DebugUtility.log("[OtpUserActivity][onResume] " + ex.toString());
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    Boolean isHex(final String hex) {
        // Called with single characters only; it returns true just for the digits and the
        // uppercase letters A to F.
        return "0123456789ABCDEF".contains(hex);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Restores the automatic reconnection that startToProcess turned off, and cancels the
        // timer so no more ticks run while the activity is stopped.
        CommunicationManager.getInstance().setReconnectOnUnintentionalDisconnection(true);
        if (CommandSendingTimer != null) {
            CommandSendingTimer.cancel();
            CommandSendingTimer = null;
        }
    }

    void Layout()
    {
        //#region Base Layout Definition
        btnNavBack       = findViewById(R.id.btnNavBack);
        btnStartOtp      = findViewById(R.id.btnStartOtp);
        txtInfoHeader    = findViewById(R.id.txtInfoHeader);
        txtInfoHeader.setText(TranslationManager.getInstance().getWord("actPasteOtpCode"));
        edtOtpCode       = findViewById(R.id.edtOtpCode);
        btnNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the disconnecting dialog, then waits one second before disconnecting and
                // returning to the scan screen.
                ProgressDialogHelper.showDisconnectingDialog(OtpUserActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CommunicationManager.getInstance().disconnect();
                        startScanActivity();
                    }
                }, 1000);
            }
        });
        btnStartOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String txt = edtOtpCode.getText().toString().trim();
                // Input that is not 17 characters after trimming is ignored without any message.
                if(txt.length() == 17)
                {
                    RawData = txt;
                    startToProcess();
                }
            }
        });
    }

    public void startToProcess(){
        if (mBleOtpFoundDevices.size()>0)
        {
            // A non-null timer means a run is in progress, so repeated presses are ignored until
            // finished clears it; all counters and flags are reset for a new run starting at the
            // first device.
            if (CommandSendingTimer == null)
            {
                LastConnectedId = 0;
                resultType = 0;
                isDenied = false;
                isNoId   = false;
                OtpStep = eOtpStep.CONNECT;
                // Turned off so that the deliberate disconnects between devices are not undone by
                // an automatic reconnect.
                CommunicationManager.getInstance().setReconnectOnUnintentionalDisconnection(false);
                CommandSendingTimer = new Timer();
                // First tick after 50 ms, then one every 1000 ms; the timeouts in
                // CommandSendingTask count these ticks.
                CommandSendingTimer.scheduleAtFixedRate(new CommandSendingTask(), 50, 1000);
                ProgressDialogHelper.finishAlertView();
                ProgressDialogHelper.showSendingDialogWithoutTimeout(OtpUserActivity.this);
            }
        }
        else
        {
            UIUtility.ShowYesDialog(OtpUserActivity.this, TranslationManager.getInstance().getWord("actFailed") ,TranslationManager.getInstance().getWord("actNotFound"), new UIUtility.ResultHandlerOnlyYes() {
                @Override
                public void onYes() {
                    startScanActivity();
                }
            });

        }
    }

    private class CommandSendingTask extends TimerTask
    {
        @Override
        public void run()
        {
            try
            {
                // Exactly one branch runs per tick, so every state change takes effect on the next
                // tick.
                if (OtpStep == eOtpStep.CONNECT)
                {
                    DebugUtility.log("---------- CONNECT : " + mBleOtpFoundDevices.get(LastConnectedId));
                    // Registered at each connect because onPause may have removed the observer.
                    addObserver();
                    CommunicationManager.getInstance().connect(getApplicationContext(), mBleOtpFoundDevices.get(LastConnectedId));
                    OtpStep = eOtpStep.WAIT_FOR_CONNECT;
                    TimeoutCounter = 0;
                }
                else if (OtpStep == eOtpStep.WAIT_FOR_CONNECT)
                {
                    DebugUtility.log("---------- WAIT_FOR_CONNECT");
                    // Polled once per tick. With the counter starting at 0 and rising to 6 before
                    // the check "> 5" passes, a device that never connects is dropped on the
                    // seventh tick.
                    if (CommunicationManager.getInstance().isConnected())
                    {
                        OtpStep = eOtpStep.WRITE;
                    }
                    else if (TimeoutCounter > 5)
                    {
                        // A device that does not connect in time is given up like one that gave no
                        // answer, so the next device is tried or the result is shown.
                        OtpStep = eOtpStep.DISCONECT;
                    }
                    else
                    {
                        TimeoutCounter++;
                    }
                }
                else if (OtpStep == eOtpStep.WRITE)
                {
                    DebugUtility.log("---------- WRITE");
                    // Cleared before sending so that replies left from an earlier device are not
                    // read as this device's answer.
                    IncomingData = "";
                    TimeoutCounter = 0;
                    // The WAIT operation goes out first; the code follows on the main looper after
                    // 10 ms and again after 500 ms. The response wait begins on the next tick,
                    // roughly a second later.
                    CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.WAIT));
                    final String data = "<" + RawData + ">";
                    DebugUtility.log("Data:" + data);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommunicationManager.getInstance().sendData(data);
                        }
                    }, 10);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommunicationManager.getInstance().sendData(data);
                        }
                    }, 500);
                    OtpStep = eOtpStep.WAIT_FOR_RESPONSE;
                }
                else if (OtpStep == eOtpStep.WAIT_FOR_RESPONSE)
                {
                    DebugUtility.log("---------- WAIT_FOR_RESPONSE");
                    // Success is checked before the timeout, so a reply that arrives on the last
                    // tick still counts.
                    if (IncomingData.contains("OPB") || IncomingData.contains("OPR"))
                    {
                        resultType = 1;
                        CommunicationManager.getInstance().disconnect();
                        OtpStep = eOtpStep.DONE;
                    }
                    else if (TimeoutCounter > 5)
                    {
                        OtpStep = eOtpStep.DISCONECT;
                    }
                    else if (IncomingData.contains("NOID"))
                    {
                        isNoId = true;
                        OtpStep = eOtpStep.DISCONECT;
                    }
                    else if (IncomingData.contains("DND"))
                    {
                        isDenied = true;
                        OtpStep = eOtpStep.DISCONECT;
                    }
                    TimeoutCounter++;
                }
                else if (OtpStep == eOtpStep.DISCONECT)
                {
                    DebugUtility.log("---------- DISCONECT");
                    CommunicationManager.getInstance().disconnect();
                    OtpStep = eOtpStep.WAIT_FOR_DISCONNECT;
                }
                else if (OtpStep == eOtpStep.WAIT_FOR_DISCONNECT)
                {
                    DebugUtility.log("---------- WAIT_FOR_DISCONNECT");
                    if (!CommunicationManager.getInstance().isConnected())
                    {
                        // Moves to the next address, or ends with failure after the last one. With
                        // three devices the index goes 0, 1, 2, and at 2, which equals size - 1,
                        // the run goes to DONE. The state stays here until isConnected reports
                        // false.
                        if (LastConnectedId < mBleOtpFoundDevices.size()-1)
                        {
                            LastConnectedId++;
                            OtpStep = eOtpStep.CONNECT;
                        }
                        else
                        {
                            resultType = 0;
                            CommunicationManager.getInstance().disconnect();
                            OtpStep = eOtpStep.DONE;
                        }
                    }
                }
                else if (OtpStep == eOtpStep.DONE)
                {
                    DebugUtility.log("---------- DONE");
                    // Closes the sending dialog and calls finished. That cancels the timer from
                    // inside this tick, so no further ticks run.
                    CommunicationManager.getInstance().disconnect();
                    ProgressDialogHelper.finishAlertView();
                    finished();
                }
            }
            catch (Throwable e)
            {
                DebugUtility.log("[OtpUserActivity][CommandSendingTask] " + e.getMessage().toString());
            }
        }
    }

    void finished(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Failure dialogs: denied wins over an invalid code, and with neither flag set the
                // user can retry or cancel.
                if (resultType == 0)
                {
                    if (isDenied){
                        UIUtility.ShowYesDialog(OtpUserActivity.this, TranslationManager.getInstance().getWord("actFailed") ,TranslationManager.getInstance().getWord("actOtpDenied"), new UIUtility.ResultHandlerOnlyYes() {
                            @Override
                            public void onYes() {
                                startScanActivity();
                            }
                        });
                    }
                    else if (isNoId){
                        UIUtility.ShowYesDialog(OtpUserActivity.this, TranslationManager.getInstance().getWord("actFailed") ,TranslationManager.getInstance().getWord("actInvalidCode"), new UIUtility.ResultHandlerOnlyYes() {
                            @Override
                            public void onYes() {
                                startScanActivity();
                            }
                        });
                    }
                    else{
                        UIUtility.ShowDoubleDialog(OtpUserActivity.this, TranslationManager.getInstance().getWord("actFailed") ,TranslationManager.getInstance().getWord("actNotFound"),TranslationManager.getInstance().getWord("actCancel"),TranslationManager.getInstance().getWord("actTryAgain"), new UIUtility.ResultHandler() {
                            @Override
                            public void onYes() {
                                // Retry works because finished has already nulled the timer, so
                                // startToProcess begins again from the first device with cleared
                                // flags.
                                startToProcess();
                            }

                            @Override
                            public void onNo() {
                                startScanActivity();
                            }
                        });
                    }
                }
                else if (resultType == 1)
                {
                    UIUtility.ShowYesDialog(OtpUserActivity.this, TranslationManager.getInstance().getWord("actSuccesfull") ,TranslationManager.getInstance().getWord("actOtpSuccess"), new UIUtility.ResultHandlerOnlyYes() {
                        @Override
                        public void onYes() {
                            startScanActivity();
                        }
                    });
                }
            }
        });
        // Called on the Timer thread; cancel lets the current run finish, and nulling the field
        // lets startToProcess start a fresh timer.
        CommandSendingTimer.cancel();
        CommandSendingTimer.purge();
        CommandSendingTimer = null;
    }

    //#region ICommunicationObserver Members
    private void addObserver()
    {
        CommunicationManager.getInstance().addObserver(this);
    }

    // Start scan activity
    private void startScanActivity(){
        startActivity(new Intent(this, ScanActivity.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onConnected()
    {
    }

    @Override
    public void onDisconnected()
    {
    }

    @Override
    public void onDataReceived(byte[] data)
    {
        // Chunks are decoded with the platform default charset and appended, so a reply split
        // across several callbacks is still matched by the contains checks.
        String chunk  = new String(data);
        IncomingData = IncomingData + chunk;
        DebugUtility.log("onDataReceived: " + chunk);
    }
    //#endregion ICommunicationObserver Members

}
