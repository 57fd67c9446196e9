/*
 * Hosts the device settings screens behind a four-tab bottom bar and swaps them into frame_layout.
 * Each tab fragment is created on first use and reused afterwards. ActiveFragment records which
 * screen is shown, so onBackPressed can either leave for the control screen or hand the key to a
 * sub-screen. Tab changes and the back button are blocked while a device update runs, and tabs
 * switch only for admin connections. onPause clears Globals.ACTIVITY_STARTED; five seconds after
 * onStop, the connection is dropped if nothing has set that flag again.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Communication.ICommunicationObserver;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.UserInterface.Scan.ScanActivity;
import com.mireria.utopicstandart.Utility.DebugUtility;
import com.mireria.utopicstandart.Utility.Globals;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UIUtility;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Timer;

public class SettingsNavigationActivity extends AppCompatActivity implements ICommunicationObserver {

    /**
     * These statics are process-wide. instance is set in onCreate, and isVisible is true only
     * between onResume and onPause.
     */
    public static SettingsNavigationActivity instance;
    Handler disconnectionHandler;
    public static boolean isVisible;
    /**
     * Points at the fragment last put into frame_layout; both the tab listener and showFragment
     * update it.
     */
    public static BaseFragment ActiveFragment;
    BottomNavigationView bottomNavigationView;
    TextView txtMenuName;

    DeviceInfoFragment frInfo = null;
    DeviceSettingsFragment frKnobSettings = null;
    UsersMainFragment frUsers = null;
    ReportFragment frReport = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);
        // Marks this screen as started, so the delayed check posted from onStop does not
        // disconnect.
        Globals.ACTIVITY_STARTED = true;
        instance = this;

        CommunicationManager.getInstance().addObserver(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        btnNavBack = findViewById(R.id.btnNavBack);
        buttonNavBackListener();

        txtMenuName=findViewById(R.id.txtMenuName);
        bottomNavigationView = findViewById(R.id.navigation);
        Menu bottomNavigationMenu=bottomNavigationView.getMenu();
        // Menu items are addressed by position: 0 information, 1 device settings, 2 users, 3
        // reports. refreshNavigationBar relies on the same order.
        bottomNavigationMenu.getItem(0).setTitle(TranslationManager.getInstance().getWord("actInformation"));
        bottomNavigationMenu.getItem(1).setTitle(TranslationManager.getInstance().getWord("actDeviceSettings"));
        bottomNavigationMenu.getItem(2).setTitle(TranslationManager.getInstance().getWord("actUsers"));
        bottomNavigationMenu.getItem(3).setTitle(TranslationManager.getInstance().getWord("actReports"));

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Returning false rejects the selection, so the bar keeps the previous item
                // highlighted. This happens during an update, with a toast, and for non-admin
                // connections.
                if(!DeviceUpdateFragment.isUpdateStarted) {
                    BaseFragment ActFragment = null;
                    if (UtopicDevice.SelectedUtopicDevice.getAdminity()) {
                        switch (item.getItemId()) {
                            case R.id.action_device_info:
                                if (frInfo == null) frInfo = DeviceInfoFragment.newInstance();
                                ActFragment = frInfo;
                                break;
                            case R.id.action_knob_settings:
                                if (frKnobSettings == null) frKnobSettings = DeviceSettingsFragment.newInstance();
                                ActFragment = frKnobSettings;
                                break;
                            case R.id.action_reports:
                                if (frReport == null) frReport = ReportFragment.newInstance();
                                ActFragment = frReport;
                                break;
                            case R.id.action_users:
                                if (frUsers == null) frUsers = UsersMainFragment.newInstance();
                                ActFragment = frUsers;
                                break;
                        }

                        ActiveFragment = ActFragment;
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.frame_layout, ActFragment);
                        // Each tab switch is pushed on the back stack. The onBackPressed override
                        // below never calls super, though, so the back key leaves the activity
                        // instead of popping that stack.
                        fragmentTransaction.addToBackStack(null);

                        fragmentTransaction.commit();

                        return true;
                    }
                    else{
                        return false;
                    }
                }
                else{
                    UIUtility.ShowToastMessage(getApplicationContext(),TranslationManager.getInstance().getWord("actUpdating"));
                    return false;
                }
            }
        });

        // The information tab is shown first. Storing it in frInfo means a later tap on that tab
        // reuses the same instance.
        ActiveFragment = frInfo = DeviceInfoFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.frame_layout, ActiveFragment);

        fragmentTransaction.commit();

        refreshNavigationBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Globals.ACTIVITY_STARTED = true;

        // Coming back to this screen without a connection goes to scanning instead.
        if (!CommunicationManager.getInstance().isConnected()) {
            startScanActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Five seconds after the activity stops, a still-false Globals.ACTIVITY_STARTED means no
        // screen has started since onPause. DISCONNECT is then sent on each tick, roughly every
        // 100 ms for one second, after which the link is closed.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Globals.ACTIVITY_STARTED) {
                    CountDownTimer tmrDisconnect = new CountDownTimer(1000, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {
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
    public void onPause() {
        super.onPause();
        // Set again by onCreate or onRestart. The check posted from onStop reads it.
        Globals.ACTIVITY_STARTED = false;
        isVisible = false;

        if (tmrDelay != null) {
            DebugUtility.log("Delay timer cancelled.");
            tmrDelay.cancel();
            tmrDelay = null;
        }

        // Removed on pause; only onCreate adds this activity as an observer.
        CommunicationManager.getInstance().removeObserver(this);
    }

    @Override
    public void onBackPressed() {
        // From any of the four tab fragments, back leaves for the control screen with a slide
        // animation. A sub-screen shown through showFragment gets the back key instead.
        if((ActiveFragment==frInfo) || (ActiveFragment==frKnobSettings) || (ActiveFragment==frUsers) || (ActiveFragment==frReport)  ) {
            startActivity(new Intent(this, ControlNavigationActivity.class));
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
        else if(ActiveFragment!=null)
        {
            ActiveFragment.onBackPressed();
        }
    }
    /**
     * Device settings (item 1) and reports (item 3) are enabled only while connected. This runs
     * from onCreate and from each onConnected callback.
     */
    public void refreshNavigationBar() {
        if (CommunicationManager.getInstance().isConnected()) {
            bottomNavigationView.getMenu().getItem(1).setEnabled(true);
            bottomNavigationView.getMenu().getItem(3).setEnabled(true);
        } else {
            bottomNavigationView.getMenu().getItem(1).setEnabled(false);
            bottomNavigationView.getMenu().getItem(3).setEnabled(false);
        }
    }

    ImageButton btnNavBack;
    public void showKnobInfo() {
        showFragment(frInfo, true);
    }
    public void showKnobSettings() {
        showFragment(frKnobSettings, true);
    }

    public void showUsersMain() {
        showFragment(frUsers, true);
    }

    /**
     * Sets ActiveFragment before the transaction so onBackPressed sees the new screen.
     * fromLeftToRight picks the slide pair, and each call adds an entry to the back stack.
     */
    public void showFragment(BaseFragment frg, boolean fromLeftToRight) {

        ActiveFragment = frg;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (fromLeftToRight)
            fragmentTransaction.setCustomAnimations(R.anim.slide_from_left, R.anim.slide_to_right);
        else
            fragmentTransaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left);

        fragmentTransaction.replace(R.id.frame_layout,frg);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
    public void startScanActivity() {
        // Slides to the left, the same transition the back key uses for the control screen.
        startActivity(new Intent(this, ScanActivity.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
    /**
     * Slides in from the right, the opposite direction to startScanActivity and the back
     * transition.
     */
    public void launchQuickSetupActivity(){
        startActivity(new Intent(SettingsNavigationActivity.this, QuickSetupActivity.class));
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    private void buttonNavBackListener() {
        btnNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button is refused with a toast while a device update is in progress,
                // matching the tab listener.
                if(!DeviceUpdateFragment.isUpdateStarted)
                {
                    onBackPressed();
                }
                else {
                    UIUtility.ShowToastMessage(getApplicationContext(),TranslationManager.getInstance().getWord("actUpdating"));
                }

            }
        });
    }

    @Override
    public void onConnected() {
        refreshNavigationBar();
    }

    @Override
    public void onDisconnected() {}
    @Override
    public void onDataReceived(byte[] data) {
        String receivedData=new String(data);
    }

    private Timer tmrDelay;
}
