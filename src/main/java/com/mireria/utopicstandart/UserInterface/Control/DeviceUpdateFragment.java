/*
 * Shows the selected device's firmware version beside a newer firmware bundled in the app's assets
 * for its barrel type, and flashes that firmware over the shared CommunicationManager link when
 * the user confirms. readFromfile parses the asset JSON through onProgramDownloaded, which shows
 * the start button only when the bundled hex version is higher. Confirming sends
 * START_UPDATE_MODE; a reply containing "UPLD" leads to onDeviceUpdateModeStarted, which builds an
 * UpdateDataManager and starts a Timer that runs CommandSendingTask every 500 ms. onDataReceived
 * copies recognised device replies into DataBytes, and the task polls that field to erase, then
 * write and verify each block in turn. The static isUpdateStarted flag and the CommandSendingTimer
 * field together decide whether a new update can start.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Communication.ICommunicationObserver;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.DebugUtility;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UIUtility;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;
import com.mireria.utopicstandart.UtopicApi.DeviceManager;
import com.mireria.utopicstandart.UtopicApi.DeviceUpdater;
import com.mireria.utopicstandart.UtopicApi.UpdateDataManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceUpdateFragment extends BaseFragment implements ICommunicationObserver {

    /**
     * States of CommandSendingTask. Each sending state moves to its waiting state on the next
     * tick, and a waiting state falls back to its sending state after ResponseTimeout ticks
     * without a matching reply.
     */
    enum eUpdateStep {
        ERASE_1, WAIT_ERASE_RESPONSE_1, ERASE_2, WAIT_ERASE_RESPONSE_2, WRITE_64, WAIT_WRITE_RESPONSE, READ_64, WAIT_READ_RESPONSE, DONE
    }

    /**
     * Built anew for each update from the downloaded data with spaces removed. It supplies the
     * block count, each block's start address and bytes, and the CRC compared after each verify.
     */
    UpdateDataManager updatDataManager;

    TextView txtDeviceVersion, txtNewVersion, txtInfoStatus;
    ProgressBar pbStatus;
    Button btnStartUpdate;
    /**
     * Set to ERASE_1 by startUpdate, then changed only inside CommandSendingTask on the timer
     * thread.
     */
    eUpdateStep UpdateStep;

    /**
     * Latest recognised device reply, written by onDataReceived and read by the timer task. Each
     * waiting step expects a reply shape that differs from the reply accepted just before it, so a
     * reply left over from the previous step does not satisfy it.
     */
    byte[] DataBytes;
    /**
     * Null until the asset file parses. The new-version row only opens the info screen once it is
     * set, and onDeviceUpdateModeStarted reads its Data.
     */
    UtopicRaw DownloadedCode;

    /**
     * ActiveBlockNo is the index of the block being written or verified, running from 0 up to the
     * block count, where the task switches to DONE.
     */
    int ActiveBlockNo = 0, totalBlockCount;

    /**
     * Non-null while an update is running. startUpdate does nothing while it is set, and
     * clearCommandSendRunnable sets it back to null.
     */
    Timer CommandSendingTimer;
    /**
     * Static, so every instance shares it. It becomes true on the first UPLD and is reset in
     * onActivityCreated, in onPause and after a failed verify. The 5 s check after the start
     * dialog reads it.
     */
    public static boolean isUpdateStarted;
    /**
     * TimerCounter counts 500 ms ticks spent in a waiting step. With ResponseTimeout at 12, a step
     * is sent again after about 12 × 500 ms = 6 s without a matching reply.
     */
    int TimerCounter = 0, ResponseTimeout = 12;
    LinearLayout lytNewVersion;
    TextView txtHdDeviceVersion, txtHdNewVersion;

    public static DeviceUpdateFragment newInstance() {
        return new DeviceUpdateFragment();
    }

    public DeviceUpdateFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_update, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isAlive = true;
        // The flag is static, so a value left by an earlier instance is cleared before this screen
        // starts.
        isUpdateStarted = false;
        // This observer is removed in onPause and added again in onResume.
        CommunicationManager.getInstance().addObserver(this);

        layout();

        applyTranslations();

        // Runs last because it writes into txtNewVersion and txtInfoStatus, which layout looks up.
        readFromfile();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends any running update: the link goes back to NORMAL mode, replies
        // stop reaching DataBytes, and the timer is cancelled. onResume only adds the observer
        // again and does not resume the update.
        isUpdateStarted = false;
        CommunicationManager.getInstance().setCommunicationMode(CommunicationManager.eComMode.NORMAL);
        CommunicationManager.getInstance().removeObserver(this);
        clearCommandSendRunnable();
    }

    @Override
    public void onResume() {
        super.onResume();
        CommunicationManager.getInstance().addObserver(this);
    }

    @Override
    public void onBackPressed() {
        // Back navigation returns to the knob info screen of the hosting activity.
        SettingsNavigationActivity.instance.showKnobInfo();
    }

    void layout() {

        txtHdDeviceVersion = getActivity().findViewById(R.id.txtHdDeviceVersion);
        txtHdNewVersion = getActivity().findViewById(R.id.txtHdNewVersion);
        lytNewVersion = getActivity().findViewById(R.id.lytNewVersion);

        txtDeviceVersion = getActivity().findViewById(R.id.txtDeviceVersion);
        // The stored value is comma separated. readFromfile and onProgramDownloaded use part 0 as
        // the barrel type and part 1 as a hex version.
        txtDeviceVersion.setText(Database.getInstance().getBarrelTypeVersion(UtopicDevice.SelectedUtopicDevice.getMacId()));
        txtNewVersion = getActivity().findViewById(R.id.txtNewVersion);
        txtInfoStatus = getActivity().findViewById(R.id.txtInfoStatus);
        pbStatus = getActivity().findViewById(R.id.pbStatus);

        lytNewVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the release notes only after the firmware file has parsed.
                if (DownloadedCode != null) {
                    startDeviceUpdateInfosFragment();
                }
            }
        });

        btnStartUpdate = getActivity().findViewById(R.id.btnStartUpdate);
        btnStartUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtility.ShowYesNoDialog(getContext(), TranslationManager.getInstance().getWord("actWarning"),
                        TranslationManager.getInstance().getWord("actUpdateInfoAlert"),
                        new UIUtility.ResultHandler() {
                            @Override
                            public void onYes() {
                                // Stops the info row from replacing this screen while the update
                                // starts.
                                lytNewVersion.setClickable(false);
                                // The device is expected to answer with a message containing
                                // "UPLD", which onDataReceived passes to
                                // onDeviceUpdateModeStarted.
                                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.START_UPDATE_MODE));
                                txtInfoStatus.setText(TranslationManager.getInstance().getWord("actUpdateStarting"));
                                btnStartUpdate.setVisibility(View.INVISIBLE);
                                // Start watchdog. The Handler is created on the UI thread, so the
                                // check runs there. If no UPLD has set isUpdateStarted within 5000
                                // ms, the failure dialog appears and the start button is shown
                                // again.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isUpdateStarted) {
                                            showUpdateFailed();
                                        }
                                    }
                                }, 5000);


                            }

                            @Override
                            public void onNo() {

                            }
                        });

            }
        });

    }

    void applyTranslations() {
        txtHdDeviceVersion.setText(TranslationManager.getInstance().getWord("actUtopicFirmwareVersion"));
        txtHdNewVersion.setText(TranslationManager.getInstance().getWord("actServerFirmwareVersion"));
        btnStartUpdate.setText(TranslationManager.getInstance().getWord("actStart"));
    }

    /**
     * Opens "<barrelType>.txt" from the assets, where the barrel type is part 0 of the stored
     * value. For a stored "AB,10" it opens "AB.txt". The lines are joined and passed to
     * onProgramDownloaded.
     */
    public void readFromfile() {
        InputStream ims = null;
        InputStreamReader irs = null;
        BufferedReader br = null;
        String line = "Empty";
        StringBuilder str = new StringBuilder();
        String barrelType = Database.getInstance().getBarrelTypeVersion(UtopicDevice.SelectedUtopicDevice.getMacId()).split(",")[0];
        String fileName = barrelType + ".txt";
        try {
            AssetManager mngr = getActivity().getApplicationContext().getResources().getAssets();
            ims = mngr.open(fileName, AssetManager.ACCESS_RANDOM);
            irs = new InputStreamReader(ims);
            br = new BufferedReader(irs);
            // readLine strips line terminators, so the lines are joined with no separator. JSON
            // that spans several lines still parses.
            while ((line = br.readLine()) != null) {
                str.append(line);
            }
            //Code Arrived!
            onProgramDownloaded(str.toString());

        } catch (Exception e) {
            // No firmware file for this barrel type: show the current version as up to date
            String barrelVersion = Database.getInstance().getBarrelTypeVersion(UtopicDevice.SelectedUtopicDevice.getMacId()).split(",")[1];
            // onProgramDownloaded catches its own parse errors, so this block is reached when the
            // asset cannot be opened or read, for example when no file exists for this type.
            txtNewVersion.setText(barrelType + "," + barrelVersion);
            txtInfoStatus.setText(TranslationManager.getInstance().getWord("actAlreadyUpdated"));
            e.getMessage();
            DebugUtility.log(e.getMessage().toString());
        } finally {
            // Closes the readers and the stream whether or not reading succeeded.
            try {
                if (irs != null) {
                    irs.close();
                }
                if (ims != null) {
                    ims.close();
                }
                if (br != null) {
                    br.close();
                }


            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    /**
     * Starts flashing at most once per UPLD sequence. It switches the link to FIRMWARE_UPDATE
     * mode, then waits 2000 ms before preparing the blocks and starting the timer.
     */
    void onDeviceUpdateModeStarted() {
        // A repeated UPLD while an update runs is ignored, so the running update is not restarted.
        if (isUpdateStarted) {
            return;
        }
        isUpdateStarted = true;
        CommunicationManager.getInstance().setCommunicationMode(CommunicationManager.eComMode.FIRMWARE_UPDATE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                DeviceManager mng = new DeviceManager();

                // DownloadedCode is set here in normal use, because the start button only becomes
                // visible after it was assigned in onProgramDownloaded.
                String data = DownloadedCode.Data;
                data = data.replace(" ", "");
                DebugUtility.log(data);

                updatDataManager = new UpdateDataManager(data);

                ActiveBlockNo = 0;
                txtInfoStatus.setText(TranslationManager.getInstance().getWord("actUpdating"));
                pbStatus.setVisibility(View.VISIBLE);
                // The maximum equals the block count, so the progress value is the number of
                // blocks verified so far.
                pbStatus.setMax(updatDataManager.getBlockSize());
                pbStatus.setProgress(0);
                startUpdate();
            }
        }, 2000);

    }

    /**
     * Creates the command timer only when none exists, so a second call during an update does
     * nothing. The first tick runs after 50 ms, then one every 500 ms.
     */
    public void startUpdate() {
        DebugUtility.log("START UPDATE");
        if (CommandSendingTimer == null) {
            totalBlockCount = updatDataManager.getBlockSize();
            UpdateStep = eUpdateStep.ERASE_1;
            CommandSendingTimer = new Timer();
            // Fixed-rate scheduling runs late ticks back to back to keep the average rate, so a
            // stalled thread can produce several quick steps.
            CommandSendingTimer.scheduleAtFixedRate(new CommandSendingTask(), 50, 500);
        }
    }

    // Steps through erase, write and verify of the firmware blocks, retrying a step on response timeout
    private class CommandSendingTask extends TimerTask {
        /**
         * Makes one state transition per tick. Any Throwable is caught and logged, because an
         * exception escaping a TimerTask would end the Timer's thread and stop the update
         * silently.
         */
        @Override
        public void run() {
            try {
                if (UpdateStep == eUpdateStep.ERASE_1) {
                    DebugUtility.log("ERASE_1");
                    // The address and length arguments are passed to DeviceUpdater as they stand.
                    CommunicationManager.getInstance().sendData(DeviceUpdater.eraseFlashMemory(0x7FC0, 0xF0));
                    TimerCounter = 0;
                    UpdateStep = eUpdateStep.WAIT_ERASE_RESPONSE_1;
                } else if (UpdateStep == eUpdateStep.WAIT_ERASE_RESPONSE_1) {
                    // Accepts a 5-byte reply with 0x0F first, 0x03 second and 0x04 last. Bytes 2
                    // and 3 are not checked.
                    if (DataBytes != null && DataBytes.length == 5 && DataBytes[0] == 0x0F && DataBytes[1] == 0x03 && DataBytes[4] == 0x04) {
                        TimerCounter = 0;
                        UpdateStep = eUpdateStep.ERASE_2;
                        DebugUtility.log("ERASE_1 RESPONSED");
                    } else {
                        DebugUtility.log("WAIT ERASE_1");
                        TimerCounter++;
                        if (TimerCounter == ResponseTimeout) {
                            UpdateStep = eUpdateStep.ERASE_1;
                            TimerCounter = 0;
                        }
                    }
                } else if (UpdateStep == eUpdateStep.ERASE_2) {
                    DebugUtility.log("ERASE_2");
                    // The first erase's acknowledgement is dropped, so only a reply to this erase
                    // lets writing start.
                    DataBytes = null;
                    CommunicationManager.getInstance().sendData(DeviceUpdater.eraseFlashMemory(0x43C0, 0xF0));
                    // ActiveBlockNo is still 0 here, so the bar shows no progress yet.
                    pbStatus.setProgress(ActiveBlockNo);
                    TimerCounter = 0;
                    UpdateStep = eUpdateStep.WAIT_ERASE_RESPONSE_2;
                } else if (UpdateStep == eUpdateStep.WAIT_ERASE_RESPONSE_2) {
                    if (DataBytes != null && DataBytes.length == 5 && DataBytes[0] == 0x0F && DataBytes[1] == 0x03 && DataBytes[4] == 0x04) {
                        TimerCounter = 0;
                        UpdateStep = eUpdateStep.WRITE_64;
                        DebugUtility.log("ERASE_2 RESPONSED");
                    } else {
                        DebugUtility.log("WAIT ERASE_2");
                        TimerCounter++;
                        if (TimerCounter == ResponseTimeout) {
                            UpdateStep = eUpdateStep.ERASE_2;
                            TimerCounter = 0;
                        }
                    }
                } else if (UpdateStep == eUpdateStep.WRITE_64) {
                    // Reached with TimerCounter already at 0, because every transition into
                    // WRITE_64 resets it.
                    int blockStartAdress = updatDataManager.getBlockStartAdress(ActiveBlockNo);
                    byte[] blockData = updatDataManager.getBlockData(ActiveBlockNo);
                    DebugUtility.log("----------------- NEW BLOCK -----------------");
                    DebugUtility.log("BLOCK NO : " + ActiveBlockNo);
                    DebugUtility.log("BLOCK ADRESS :" + String.format("%x", blockStartAdress));
                    DebugUtility.log("WRITE");

                    // Views may only be touched on the UI thread, and this task runs on the Timer
                    // thread. For example, at block 25 of 100 the percentage is 0.25 and the text
                    // reads "<word> %25".
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pbStatus.setProgress(ActiveBlockNo);
                            float percentage = (float)ActiveBlockNo/(float)updatDataManager.getBlockSize();
                            txtInfoStatus.setText(String.valueOf(TranslationManager.getInstance().getWord("actUpdating") + " %" + String.valueOf((int) (percentage * 100))));
                        }
                    });

                    // Sends one block to its start address, then waits for the write
                    // acknowledgement.
                    CommunicationManager.getInstance().sendData(DeviceUpdater.writeFlashMemory(blockStartAdress, 1, blockData));
                    String str = "";
                    for (int i = 0; i < blockData.length; i++) {
                        str += String.format("%x", blockData[i]) + ",";
                    }
                    DebugUtility.log(str);
                    UpdateStep = eUpdateStep.WAIT_WRITE_RESPONSE;
                } else if (UpdateStep == eUpdateStep.WAIT_WRITE_RESPONSE) {
                    // The write acknowledgement has the same shape as the erase reply, but with
                    // 0x02 as its second byte.
                    if (DataBytes != null && DataBytes.length == 5 && DataBytes[0] == 0x0F && DataBytes[1] == 0x02 && DataBytes[4] == 0x04) {
                        TimerCounter = 0;
                        UpdateStep = eUpdateStep.READ_64;
                        DebugUtility.log("WRITE RESPONSED");
                    } else {
                        DebugUtility.log("WAIT WRITE");
                        TimerCounter++;
                        if (TimerCounter == ResponseTimeout) {
                            UpdateStep = eUpdateStep.WRITE_64;
                            TimerCounter = 0;
                        }
                    }
                } else if (UpdateStep == eUpdateStep.READ_64) {
                    int blockStartAdress = updatDataManager.getBlockStartAdress(ActiveBlockNo);

                    DebugUtility.log("READ");
                    // Asks the device to verify the block just written. The checksum it returns is
                    // compared in WAIT_READ_RESPONSE.
                    CommunicationManager.getInstance().sendData(DeviceUpdater.verifyFlashMemory(blockStartAdress, 1));
                    UpdateStep = eUpdateStep.WAIT_READ_RESPONSE;
                    TimerCounter = 0;
                } else if (UpdateStep == eUpdateStep.WAIT_READ_RESPONSE) {
                    // Accepts a 4-byte reply with 0x0F first and 0x04 last. Bytes 1 and 2 hold the
                    // checksum.
                    if (DataBytes != null && DataBytes.length == 4 && DataBytes[0] == 0x0F && DataBytes[3] == 0x04) {
                        int crc = updatDataManager.getCrcOfBlock(ActiveBlockNo);
                        TimerCounter = 0;
                        DebugUtility.log("READ RESPONSED");
                        // The checksum arrives low byte first. A CRC of 0x1A2B must arrive as 0x2B
                        // then 0x1A. Casting each half to byte lets values above 0x7F compare
                        // equal to the signed received bytes.
                        if ((byte) (crc & 0xFF) == DataBytes[1] && (byte) ((crc >> 8) & 0xFF) == DataBytes[2]) {
                            ActiveBlockNo++;
                            // With 100 blocks, verifying index 99 raises the index to 100, which
                            // equals the block count, so the next tick finishes the update.
                            if (ActiveBlockNo == updatDataManager.getBlockSize()) {
                                UpdateStep = eUpdateStep.DONE;
                            } else {
                                UpdateStep = eUpdateStep.WRITE_64;
                            }
                        } else {
                            DebugUtility.log("READ NOT MATCHED!");
                            // On a mismatch the update stops and fails as when no UPLD arrives:
                            // the timer is cleared, so the start button shown again can start a
                            // new update.
                            cancel();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isUpdateStarted = false;
                                    CommunicationManager.getInstance().setCommunicationMode(CommunicationManager.eComMode.NORMAL);
                                    clearCommandSendRunnable();
                                    showUpdateFailed();
                                }
                            });
                        }
                    } else {
                        DebugUtility.log("WAIT READ");
                        TimerCounter++;
                        // On a timeout only the verify request is sent again, not the block data.
                        if (TimerCounter == ResponseTimeout) {
                            UpdateStep = eUpdateStep.READ_64;
                            TimerCounter = 0;
                        }
                    }
                } else if (UpdateStep == eUpdateStep.DONE) {
                    // Sets a per-device flag in the Database, keyed by the selected device's MAC,
                    // before the success UI appears.
                    Database.getInstance().setUserGetOnConnection(UtopicDevice.SelectedUtopicDevice.getMacId(), true);


                    DebugUtility.log("DONE");
                    UpdateFinished();
                    // Cancelling this task means DONE is handled once.
                    cancel();
                }
            } catch (Throwable e) {
                DebugUtility.log("[DeviceUpdateFragment] [CommandSendingTask] " + e.getMessage());
            }
        }
    }

    /** Shows the start button again and tells the user that the update failed. */
    private void showUpdateFailed() {
        // Hides the progress bar and shows the start button again so the user can retry.
        pbStatus.setVisibility(View.INVISIBLE);
        btnStartUpdate.setVisibility(View.VISIBLE);
        UIUtility.ShowYesDialog(getContext(), TranslationManager.getInstance().getWord("actFailed")
                , TranslationManager.getInstance().getWord("actUpdateFailedDef")
                , new UIUtility.ResultHandlerOnlyYes() {
                    @Override
                    public void onYes() {

                    }
                });
    }

    /**
     * Cancels and purges the Timer, then clears the field so a later startUpdate can create a new
     * one. It is called from onPause and after a verify mismatch.
     */
    private void clearCommandSendRunnable() {
        if (CommandSendingTimer != null) {
            CommandSendingTimer.cancel();
            CommandSendingTimer.purge();
            CommandSendingTimer = null;
        }
    }

    /**
     * On the UI thread, shows success, sends the command that stops update mode, and offers a
     * dialog. Confirming it disconnects, and when the manager reports the disconnect,
     * onDisconnected opens the scan activity.
     */
    void UpdateFinished() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtInfoStatus.setText(TranslationManager.getInstance().getWord("actSuccesfull"));
                pbStatus.setVisibility(View.INVISIBLE);

                CommunicationManager.getInstance().sendData(DeviceUpdater.stopUpdateMode());

                UIUtility.ShowYesDialog(getContext(),
                        TranslationManager.getInstance().getWord("actSuccesfull"),
                        TranslationManager.getInstance().getWord("actUpdateDoneDef"),
                        new UIUtility.ResultHandlerOnlyYes() {
                            @Override
                            public void onYes() {
                                CommunicationManager.getInstance().disconnect();
                            }
                        }
                );
            }
        });
    }

    /**
     * Parses JSON with "type", "version", "info" and "data" keys. "info" maps language keys to
     * arrays of text lines. Any exception leaves the screen as it was.
     */
    void onProgramDownloaded(final String response) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(response);
                    System.out.println("obj = " + obj);
                    String type = obj.getString("type");
                    String version = obj.getString("version");
                    JSONObject infos = obj.getJSONObject("info");

                    List<InfoTranslation> translations = new ArrayList<InfoTranslation>();

                    // Translations are stored in this order, and this order matches the
                    // LANGUAGE_ID mapping in startDeviceUpdateInfosFragment. Only keys present in
                    // "info" are kept.
                    String TRANS_KEYS[] = {"tur", "eng", "ned", "rus", "ibra", "ita", "ger", "fra", "por", "esp"};

                    for (int i = 0; i < TRANS_KEYS.length; i++) {
                        if (infos.has(TRANS_KEYS[i])) {

                            JSONArray jsonArray = infos.getJSONArray(TRANS_KEYS[i]);
                            List<String> data = new ArrayList<String>();
                            for (int ii = 0; ii < jsonArray.length(); ii++) {
                                data.add(jsonArray.getString(ii));
                            }
                            translations.add(new InfoTranslation(TRANS_KEYS[i], data.toArray(new String[0])));
                        }
                    }

                    String data = obj.getString("data");

                    // Assigned before the version check, so the info row works even if parsing a
                    // version fails below.
                    DownloadedCode = new UtopicRaw(type, version, data, translations);


                    //Version Check
                    String oldVersion = Database.getInstance().getBarrelTypeVersion(UtopicDevice.SelectedUtopicDevice.getMacId()).split(",")[1];
                    // Both versions are read as hex. For example, "0F" is 15 and "10" is 16, so 15
                    // < 16 offers the update. A version that is not hex throws and ends up in the
                    // catch below.
                    int newVersionInt = Integer.parseInt(version, 16);

                    int oldVersionInt = Integer.parseInt(oldVersion, 16);

                    if (oldVersionInt < newVersionInt) {
                        txtNewVersion.setText(type + "," + version);
                        btnStartUpdate.setVisibility(View.VISIBLE);
                        txtInfoStatus.setText(TranslationManager.getInstance().getWord("actUpdateInfoAlert"));
                    } else {
                        // An equal or older bundled version is treated as already up to date, and
                        // the device's own version is shown.
                        txtNewVersion.setText(type + "," + oldVersion);
                        txtInfoStatus.setText(TranslationManager.getInstance().getWord("actAlreadyUpdated"));
                    }

                } catch (Exception ex) {
                    DebugUtility.log("[DeviceUpdateFragment] : " + ex.getMessage().toString());
                }
            }
        });

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {
        // Losing the link on this screen returns to the scan activity.
        SettingsNavigationActivity.instance.startScanActivity();
    }

    /**
     * Classifies each incoming message by its length and by its first and last bytes, and keeps a
     * copy of any recognised reply for the timer task. Only a message matching none of these
     * shapes is decoded as text and checked for "UPLD".
     */
    @Override
    public void onDataReceived(byte[] data) {


        if (data.length == 68 && data[0] == 0x0F && data[67] == 0x04) {
            DataBytes = new byte[data.length];
            // clone gives DataBytes its own copy of the received array.
            DataBytes = data.clone();
        } else if (data.length == 5 && data[0] == 0x0F && data[1] == 0x03 && data[4] == 0x04) {
            DataBytes = new byte[data.length];
            DataBytes = data.clone();
        } else if (data.length == 5 && data[0] == 0x0F && data[1] == 0x02 && data[4] == 0x04) {
            DataBytes = new byte[data.length];
            DataBytes = data.clone();
        } else if (data.length == 4 && data[0] == 0x0F && data[3] == 0x04) {
            DataBytes = new byte[data.length];
            DataBytes = data.clone();
        } else if (new String(data).contains("UPLD")) {
            onDeviceUpdateModeStarted();
        }


    }

    /**
     * Shows DeviceUpdateInfo with the info lines for the user's language, passed as the "Infos"
     * string array argument. It expects DownloadedCode to hold at least one translation.
     */
    void startDeviceUpdateInfosFragment() {
        getFragmentManager().beginTransaction();
        DeviceUpdateInfo di = DeviceUpdateInfo.newInstance();

        //SELECT TRANSLATION
        String selectedKey = "eng";

        // LANGUAGE_ID values 0 to 9 map to the keys in the same order as TRANS_KEYS. Any other
        // value keeps "eng".
        switch (SharedPreferencesControl.getDefaultsI("LANGUAGE_ID", DeviceUpdateFragment.this.getActivity().getBaseContext())) {
            case 0:
                selectedKey = "tur";
                break;
            case 1:
                selectedKey = "eng";
                break;
            case 2:
                selectedKey = "ned";
                break;
            case 3:
                selectedKey = "rus";
                break;
            case 4:
                selectedKey = "ibra";
                break;
            case 5:
                selectedKey = "ita";
                break;
            case 6:
                selectedKey = "ger";
                break;
            case 7:
                selectedKey = "fra";
                break;
            case 8:
                selectedKey = "por";
                break;
            case 9:
                selectedKey = "esp";
                break;
        }
        // finds correct translation if exists
        // The second listed translation, or the only one when the file holds just one.
        int default_idx = Math.min(1, DownloadedCode.Infos.size() - 1);
        int correct_idx = default_idx;

        // Keys come from TRANS_KEYS and are unique, so at most one entry matches.
        for (int i = 0; i < DownloadedCode.Infos.size(); i++) {
            if (DownloadedCode.Infos.get(i).Name.equals(selectedKey)) {
                correct_idx = i;
            }
        }
        // If correct translation doesn't have anything set it again to default
        if (DownloadedCode.Infos.get(correct_idx).Content.length == 0) {
            correct_idx = default_idx;
        }

        Bundle arguments = new Bundle();
        arguments.putStringArray("Infos", DownloadedCode.Infos.get(correct_idx).Content);
        di.setArguments(arguments);

        SettingsNavigationActivity.instance.showFragment(di, false);
    }

}
