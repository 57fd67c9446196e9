/*
 * Shows the details of the currently selected device and keeps them current from the device's
 * replies. On activity creation it registers as a communication observer, sends a GET_INFORMATION
 * request, binds views in layout() and fills them from UtopicDevice.SelectedUtopicDevice. It then
 * sets the translated header texts, which needs layout() to have run first. Replies arrive in
 * onDataReceived, which updates the shared selected device and the matching views, and a single
 * retry after three seconds repeats the request if no battery text is shown yet. Taps open the
 * rename or update screens, delete the stored device, or mark it as the favourite in shared
 * preferences.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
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

public class DeviceInfoFragment extends BaseFragment implements ICommunicationObserver {

    /* Views */
    TextView txtDeviceName;
    TextView txtType;
    TextView txtVersion;
    TextView txtHdType;
    TextView txtHdVersion;
    /**
     * Its text also acts as state: empty means no battery value has been shown yet, which the
     * delayed retry checks, and once it holds "%" applyBattery ignores every later value.
     */
    TextView txtBattery;
    TextView txtHdBattery;
    TextView txtButtonState;
    TextView txtUsers;
    TextView txtHdUsers;
    TextView txtOperations;
    TextView txtHdOperations;
    TextView txtHdDeviceName;
    TextView txtEncoder;

    LinearLayout lytEncoder;

    LinearLayout lytButtonState;

    TextView txtButtonMode;


    public Switch swFavorite;

    Button btnDeleteDevice;

    Button btnEncoderEnable;

    /**
     * Holds only the delayed information retry, and its queue is cleared in onPause.
     */
    Handler autoGetHandler;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment DeviceInfoFragment.
     */
    public static DeviceInfoFragment newInstance() {
        return new DeviceInfoFragment();
    }

    public DeviceInfoFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_device_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        isAlive = true;

        // The observer is registered before GET_INFORMATION is sent, so replies that come back
        // quickly still reach onDataReceived. It is removed in onPause and added again in onResume.
        CommunicationManager.getInstance().addObserver(this);
        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));

        layout();
        applyTranslations();

        // Ask again if no battery info has arrived yet
        autoGetHandler = new Handler();
        // Runs once, 3000 ms later, on the thread that created the handler. If the fragment is
        // paused first, onPause removes it, and onResume does not post it again.
        autoGetHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Non-empty text means a battery value is already shown, either from the
                    // stored device in layout() or from a '%' reply, so no second request is sent.
                    if(txtBattery.getText().toString().isEmpty()) {
                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));
                    }
                } catch (Exception e) {

                    DebugUtility.log("[DeviceInfoFragment] [onActivityCreated] autoGetHandler run");
                }
            }
        },3000);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Null only if the fragment is paused before onActivityCreated has created the handler.
        if (autoGetHandler != null)
            autoGetHandler.removeCallbacksAndMessages(null);

        // Paired with the addObserver in onResume, so replies are not handled while the fragment
        // is paused.
        CommunicationManager.getInstance().removeObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        CommunicationManager.getInstance().addObserver(this);
    }

    /**
     * Looks views up through the activity, so it must run after this fragment's view is attached,
     * which onActivityCreated ensures. It also assigns the header views that applyTranslations
     * uses afterwards, so calling applyTranslations first would reach unassigned fields.
     */
    void layout() {
        swFavorite = getActivity().findViewById(R.id.swFavorite);
        txtDeviceName = getActivity().findViewById(R.id.txtInfoDeviceName);
        txtType = getActivity().findViewById(R.id.txtType);
        txtVersion = getActivity().findViewById(R.id.txtVersion);
        txtBattery = getActivity().findViewById(R.id.txtBattery);
        txtUsers = getActivity().findViewById(R.id.txtUsers);
        txtOperations = getActivity().findViewById(R.id.txtOperations);
        txtButtonState = getActivity().findViewById(R.id.txtButtonState);
        txtEncoder = getActivity().findViewById(R.id.txtEncoder);
        txtButtonMode = getActivity().findViewById(R.id.txtButtonMode);

        lytButtonState = getActivity().findViewById(R.id.lytButtonState);

        lytEncoder = getActivity().findViewById(R.id.lytEncoder);

        btnEncoderEnable = getActivity().findViewById(R.id.btnEncoderEnable);

        // Values stored for the selected device are shown at once, before any reply arrives. Any
        // failure here, such as a battery string that is not a decimal integer, is logged and
        // skips the rest of this block, so those views wait for onDataReceived.
        try {
            // On-key devices get "-O" appended, so type "ND" becomes "ND-O". onDataReceived builds
            // the same text.
            txtType.setText(UtopicDevice.SelectedUtopicDevice.getType() + (UtopicDevice.SelectedUtopicDevice.isOnKey() ? "-O" : ""));
            txtVersion.setText(UtopicDevice.SelectedUtopicDevice.getVersion());
            applyBattery(Integer.parseInt(UtopicDevice.SelectedUtopicDevice.getBattery()));
            txtUsers.setText(String.valueOf(UtopicDevice.SelectedUtopicDevice.getUserCount()));
            txtOperations.setText(String.valueOf(UtopicDevice.SelectedUtopicDevice.getOperationCount()));
        } catch (Exception ex) {
            DebugUtility.log("[DeviceInfoFragment] [Layout] " + ex.getMessage());
        }

        txtHdDeviceName = getActivity().findViewById(R.id.txtHdDeviceName);
        txtHdType = getActivity().findViewById(R.id.txtHdType);
        txtHdVersion = getActivity().findViewById(R.id.txtHdVersion);
        txtHdBattery = getActivity().findViewById(R.id.txtHdBattery);
        txtHdUsers = getActivity().findViewById(R.id.txtHdUsers);
        txtHdOperations = getActivity().findViewById(R.id.txtHdOperations);

        txtDeviceName.setText(UtopicDevice.SelectedUtopicDevice.getName());

        LinearLayout lytInfoUserName = getActivity().findViewById(R.id.lytInfoUserName);
        lytInfoUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDeviceNameChangeFragment();
            }
        });

        LinearLayout lytSoftwareVersion = getActivity().findViewById(R.id.lytSoftwareVersion);
        lytSoftwareVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The stored value is read as "type,version". For example, "UA,74" opens the
                    // update screen because 74 >= 74, while "UD,72" shows the incompatibility
                    // dialog because UD needs more than 72. A null or empty value does nothing,
                    // and a value with no comma or a non-numeric version throws and is only
                    // logged.
                    String barrelTypeVersion = Database.getInstance().getBarrelTypeVersion(UtopicDevice.SelectedUtopicDevice.getMacId());
                    if (barrelTypeVersion != null && !barrelTypeVersion.equals("")) {
                        String barrelTypeVersionFromDB = Database.getInstance().getBarrelTypeVersion(UtopicDevice.SelectedUtopicDevice.getMacId());
                        String barrelType = barrelTypeVersionFromDB.split(",")[0];
                        int barrelVersion = Integer.parseInt(barrelTypeVersionFromDB.split(",")[1]);
                        // Each type has its own minimum: UD above 72, UA from 74, ND and NA from
                        // 84, and N2 from 80. Any other type shows the dialog.
                        if ((barrelType.equals("UD") && barrelVersion > 72
                                || (barrelType.equals("UA") && barrelVersion >= 74
                                || (barrelType.equals("ND") && barrelVersion >= 84)
                                || (barrelType.equals("NA") && barrelVersion >= 84)
                                || (barrelType.equals("N2") && barrelVersion >= 80)))) {
                            startDeviceUpdateFragment();
                        } else {
                            // The dialog's yes handler is empty, so closing it leaves this screen
                            // as it is.
                            UIUtility.ShowYesDialog(getContext(), TranslationManager.getInstance().getWord("actWarning"), TranslationManager.getInstance().getWord("actVersionIsNotCompitible"), new UIUtility.ResultHandlerOnlyYes() {
                                @Override
                                public void onYes() {

                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    DebugUtility.log("[DeviceInfoFragment] [lytSoftwareVersion.onClick] " + e.getMessage());
                }
            }
        });


        btnDeleteDevice = getActivity().findViewById(R.id.btnDeleteDevice);
        btnDeleteDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtility.ShowYesNoDialog(getActivity(), TranslationManager.getInstance().getWord("actWarning"), TranslationManager.getInstance().getWord("actDeleteDeviceAreYouSure"), new UIUtility.ResultHandler() {
                    @Override
                    public void onYes() {
                        // Removes the stored record by MAC id, then disconnects and moves to the
                        // scan screen.
                        Database.getInstance().deleteDevice(UtopicDevice.SelectedUtopicDevice.getMacId());
                        UIUtility.ShowToastMessage(getActivity(), TranslationManager.getInstance().getWord("actDeviceDeleted"));
                        CommunicationManager.getInstance().disconnect();
                        SettingsNavigationActivity.instance.startScanActivity();
                    }

                    @Override
                    public void onNo() {
                    }
                });
            }

        });

        // Only one favourite is kept: checking stores this device's MAC id under
        // FAVORITE_DEVICE_MAC_ID, replacing any other, and unchecking stores an empty string. The
        // listener is attached before the initial setChecked below, so checking the switch for the
        // current favourite writes the same MAC id again.
        swFavorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferencesControl.setDefaults("FAVORITE_DEVICE_MAC_ID", UtopicDevice.SelectedUtopicDevice.getMacId(), getContext());
                } else {
                    SharedPreferencesControl.setDefaults("FAVORITE_DEVICE_MAC_ID", "", getContext());
                }
            }
        });

        // The switch starts checked only when the stored favourite MAC id equals the selected
        // device's MAC id.
        String favoriteDeviceMacId = SharedPreferencesControl.getDefaultS("FAVORITE_DEVICE_MAC_ID", getActivity().getApplicationContext(), "");
        if (favoriteDeviceMacId.equals(UtopicDevice.SelectedUtopicDevice.getMacId())) {
            swFavorite.setChecked(true);
        } else {
            swFavorite.setChecked(false);
        }

        // The hvalue text carries two flags: a first character of 'E' means the encoder is
        // enabled, and the second character is the button mode digit.
        String encoder = "";
        try {
            encoder = String.valueOf(UtopicDevice.SelectedUtopicDevice.getHvalue());
        } catch (Exception ex) {
            Log.e("hvalue", ex.getMessage());

        }
        // The encoder row appears only for on-key or NS devices whose version number is above 87.
        // For example, "E2" shows enabled and hides the enable button, while a disabled encoder
        // offers the button only when the version number is exactly 89.
        if ((UtopicDevice.SelectedUtopicDevice.isOnKey() || UtopicDevice.SelectedUtopicDevice.getType().equals("NS")) && UtopicDevice.SelectedUtopicDevice.getVersionNumber() > 87) {
            boolean isEncoder = String.valueOf(encoder.charAt(0)).equals("E");
            if (isEncoder) {
                txtEncoder.setText(TranslationManager.getInstance().getWord("actEnabled"));
                btnEncoderEnable.setVisibility(View.GONE);
            } else {
                txtEncoder.setText(TranslationManager.getInstance().getWord("actDisabled"));
                if (UtopicDevice.SelectedUtopicDevice.getVersionNumber()==89){
                btnEncoderEnable.setVisibility(View.VISIBLE);}
            }
        } else {
            lytEncoder.setVisibility(View.GONE);
        }

        // The button mode row has a lower threshold than the encoder row, 87 and up, and also
        // covers ND and NA. A second character of '0', '1' or '2' maps to B00, B01 or B02, so "E1"
        // shows "B01", and any other character gives empty text.
        if ((UtopicDevice.SelectedUtopicDevice.isOnKey() || UtopicDevice.SelectedUtopicDevice.getType().equals("ND") || UtopicDevice.SelectedUtopicDevice.getType().equals("NA") || UtopicDevice.SelectedUtopicDevice.getType().equals("NS")) && UtopicDevice.SelectedUtopicDevice.getVersionNumber() >= 87) {
            boolean isMode0 = String.valueOf(encoder.charAt(1)).equals("0");
            boolean isMode1 = String.valueOf(encoder.charAt(1)).equals("1");
            boolean isMode2 = String.valueOf(encoder.charAt(1)).equals("2");
            if (isMode0) {
                txtButtonMode.setText("B00");
            } else if (isMode1) {
                txtButtonMode.setText("B01");

            } else if (isMode2) {
                txtButtonMode.setText("B02");
            } else {
                txtButtonMode.setText("");
            }
        }
        else{
            lytButtonState.setVisibility(View.GONE);
        }
        // Sends the enable command and hides the button at once, without waiting for a reply, and
        // txtEncoder keeps its earlier text.
        btnEncoderEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommunicationManager.getInstance().sendData(DeviceManager.setEncoderEnable());
                btnEncoderEnable.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Needs layout() to have assigned every view used here.
     */
    void applyTranslations() {
        txtHdDeviceName.setText(TranslationManager.getInstance().getWord("actDeviceName"));
        txtHdType.setText(TranslationManager.getInstance().getWord("actDeviceType"));
        txtHdVersion.setText(TranslationManager.getInstance().getWord("actSotwareVersion"));
        txtHdBattery.setText(TranslationManager.getInstance().getWord("actPilYuzdesi"));
        txtHdUsers.setText(TranslationManager.getInstance().getWord("actUsers"));
        txtButtonState.setText(TranslationManager.getInstance().getWord("actButtonMode"));
        txtHdOperations.setText(TranslationManager.getInstance().getWord("actOperasyonSayisi"));
        btnDeleteDevice.setText(TranslationManager.getInstance().getWord("actDeleteDevice"));
        swFavorite.setText(TranslationManager.getInstance().getWord("actFavoriteDevice"));
        btnEncoderEnable.setText(TranslationManager.getInstance().getWord("actEncoderEnable"));
    }

    /**
     * Only a call that finds no "%" in txtBattery changes the view, so later calls, including new
     * '%' replies, leave the text and icon as they are. The icon thresholds are strict: 60 gives
     * battery_3 because it is above 50 but not above 75, and 10 gives battery_0 because it is not
     * above 10.
     */
    private void applyBattery(int percent) {
        ImageView imageView = getActivity().findViewById(R.id.imgBattery);

        if (!txtBattery.getText().toString().contains("%")) {
            // The percent sign goes before the number, so 60 becomes "%60".
            txtBattery.setText("%" + String.valueOf(percent));

            if (percent > 75) {
                imageView.setImageResource(R.drawable.battery_4);
            } else if (percent > 50) {
                imageView.setImageResource(R.drawable.battery_3);
            } else if (percent > 25) {
                imageView.setImageResource(R.drawable.battery_2);
            } else if (percent > 10) {
                imageView.setImageResource(R.drawable.battery_1);
            } else {

                imageView.setImageResource(R.drawable.battery_0);
            }
        }

    }


    /**
     * Both navigation helpers pass a new fragment to SettingsNavigationActivity.instance, with
     * false as the second argument of showFragment.
     */
    void startDeviceNameChangeFragment() {
        DeviceNameChangeFragment fragment = new DeviceNameChangeFragment();
        SettingsNavigationActivity.instance.showFragment(fragment, false);
    }

    void startDeviceUpdateFragment() {
        DeviceUpdateFragment fragment = new DeviceUpdateFragment();
        SettingsNavigationActivity.instance.showFragment(fragment, false);
    }

    @Override
    public void onDataReceived(byte[] data) {

        // Decoded with the platform default charset. The kind of reply is chosen by its first
        // character and, for the counters, by its exact length.
        String message = new String(data);

        DebugUtility.log("INFO onDataReceived: " + message);

        if (message.charAt(0) == '%') { //Pil yuzde
            // Everything after '%' is stored on the shared device and must parse as a decimal
            // integer for applyBattery.
            UtopicDevice.SelectedUtopicDevice.setBattery(message.substring(1, message.length()));
            applyBattery(Integer.parseInt(UtopicDevice.SelectedUtopicDevice.getBattery()));
        } else if (message.charAt(0) == 'U' && message.length() == 3) { //Kullanici Sayisi
            // Two hexadecimal digits, so "U1A" shows 26, and the range is 0 to 255.
            int userNumber = Integer.valueOf(message.substring(1, message.length()), 16);
            txtUsers.setText(String.valueOf(userNumber));
        } else if (message.charAt(0) == 'C' && message.length() == 5) { //Operasyon Sayisi
            // Four hexadecimal digits, so "C00FF" shows 255, and the range is 0 to 65535.
            int operationNumber = Integer.parseInt(message.substring(1, message.length()), 16);
            txtOperations.setText(String.valueOf(operationNumber));
        } else if ((message.contains("V:")) && (message.contains(","))) { //Versiyon Bilgisi
            String typeAndVersion = message.substring(2, message.length());
            String type = typeAndVersion.split(",")[0];
            String version = typeAndVersion.split(",")[1];
            UtopicDevice.SelectedUtopicDevice.setType(type, version);
            txtType.setText(UtopicDevice.SelectedUtopicDevice.getType() + (UtopicDevice.SelectedUtopicDevice.isOnKey() ? "-O" : ""));
            txtVersion.setText(UtopicDevice.SelectedUtopicDevice.getVersion());

        }
    }

    /**
     * This screen takes no action when the connection state changes.
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }
}
