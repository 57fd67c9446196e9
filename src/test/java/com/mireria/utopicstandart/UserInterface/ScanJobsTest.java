/*
 * Tests the scan screen under Robolectric: the permission and Bluetooth-enable flow, how found
 * locks are listed and ordered by signal, the button that switches between recorded and new locks,
 * pull-to-refresh rescans, learning a lock, opening a favourite on start, the OTP search and the
 * back key. launch writes start-up preferences before the app starts, and switchOn adds more
 * advertising locks next to host.lock, which advertises at ADDRESS. rows turns every list row into
 * one string so whole lists can be compared. The tests wait with host.advance, so every duration
 * checked here is in simulated milliseconds.
 */
package com.mireria.utopicstandart.UserInterface;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.Database.SecurityModule;
import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.AppSettings.SettingsActivity;
import com.mireria.utopicstandart.UserInterface.Control.ControlNavigationActivity;
import com.mireria.utopicstandart.UserInterface.OtpUser.OtpUserActivity;
import com.mireria.utopicstandart.UserInterface.Scan.ScanActivity;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.stubs.Host;
import com.mireria.utopicstandart.stubs.LockStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mireria.utopicstandart.UserInterface.AppSteps.icon;
import static com.mireria.utopicstandart.UserInterface.AppSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
    private static final String ADDRESS = LockStandIn.ADDRESS;

    /** A returning user starts the app; nothing has run yet, so more locks can still be switched on. */
    private static Host launch() {
        // These preferences are written before Host.launch so the app already reads them at
        // start-up.
        SharedPreferencesControl.setDefaultsB("FIRST_USE_APP", false, RuntimeEnvironment.getApplication());
        SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 1, RuntimeEnvironment.getApplication());
        return Host.launch();
    }

    /**
     * name and rssi are set before switchOn so the lock advertises with them from the start.
     */
    private static LockStandIn switchOn(String address, String name, int rssi) {
        LockStandIn lock = new LockStandIn(address);
        lock.name = name;
        lock.rssi = rssi;
        lock.switchOn();
        return lock;
    }

    /** Each row as "name|mac|grey MAC|icon". */
    private static List<String> rows(Host host) {
        ListView list = host.current().findViewById(R.id.lstDevices);
        List<String> rows = new ArrayList<>();
        // getView with a null convertView builds a fresh row for each index, so the row shows what
        // the adapter holds now.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView mac = row.findViewById(R.id.txtMacId);
            // The third field is true when the MAC text colour is the opaque grey 0xFF757575; the
            // fourth is the drawable id from AppSteps.icon, and a row without a signal icon gives
            // 0, as the -121 dBm lock shows.
            rows.add(text(row, R.id.txtName) + "|" + mac.getText() + "|"
                    + (mac.getCurrentTextColor() == 0xFF757575) + "|" + icon(row.findViewById(R.id.imgRssi)));
        }
        return rows;
    }

    private static boolean spinning(Host host) {
        return ((SwipeRefreshLayout) host.current().findViewById(R.id.activity_main_swipe_refresh_layout)).isRefreshing();
    }

    /** The user pulls the list down: Robolectric runs no spinner animation, so its end is played here by notifying the listener. */
    private static void swipe(Host host) throws ReflectiveOperationException {
        // mListener is a private field of SwipeRefreshLayout, read by reflection; if the field
        // does not exist getDeclaredField throws NoSuchFieldException and the test fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(host.current().findViewById(R.id.activity_main_swipe_refresh_layout))).onRefresh();
        // The 100 ms advance lets work posted by onRefresh run.
        host.advance(100);
    }

    @Test
    public void grantingAndTurningBluetoothOnStartsASixSecondScan() {
        Host host = launch();
        // Both permissions are denied and Bluetooth is off, so 600 ms after start the screen has
        // asked for both permissions.
        String[] asked = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(asked);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.advance(600);
        Activity scan = host.current();
        assertEquals(Arrays.asList(asked), Arrays.asList(shadowOf(scan).getLastRequestedPermission().requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        scan.onRequestPermissionsResult(shadowOf(scan).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        host.advance(100);
        // The last intent sent outside the app is the Bluetooth enable request; the spinner stays
        // off until Bluetooth is on.
        Intent request = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(spinning(host));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Timing starts before the enable result is delivered; the loop advances at most 100 steps
        // of 100 ms (10 s) until the spinner stops, and the scan must take 6000 to 6599 ms.
        long start = SystemClock.uptimeMillis();
        shadowOf(scan).receiveResult(request, Activity.RESULT_OK, null);
        for (int i = 0; i < 100 && spinning(host); i++)
            host.advance(100);
        long ran = SystemClock.uptimeMillis() - start;
        assertTrue(String.valueOf(ran), ran >= 6000 && ran < 6600);
    }

    @Test
    public void lockListedAndSwipeRescans() throws Exception {
        Host host = launch();
        // "Speaker" never shows up in the list; only host.lock, shown with the name UTOPIC, is
        // listed after the new-locks view is opened.
        switchOn("C8:11:22:33:44:55", "Speaker", -40);
        host.advance(7000);
        host.click(R.id.btnRecognized);
        assertEquals(Arrays.asList("UTOPIC|" + ADDRESS + "|true|" + R.drawable.signalpower_3), rows(host));

        // A lock at -75 dBm gets signalpower_1. The swipe takes 100 ms plus 5900 ms here, 6000 ms
        // in all, before the spinner stops.
        switchOn("C8:11:22:33:44:66", "UTOPIC-4466", -75);
        swipe(host);
        assertTrue(spinning(host));
        host.advance(5900);
        assertFalse(spinning(host));
        assertEquals(Arrays.asList("UTOPIC|" + ADDRESS + "|true|" + R.drawable.signalpower_3,
                "UTOPIC|C8:11:22:33:44:66|true|" + R.drawable.signalpower_1), rows(host));
    }

    @Test
    public void recognizedButtonSwitchesRecordedAndNewLocks() {
        Host host = launch();
        switchOn("C8:11:22:33:44:66", "UTOPIC-4466", -60);
        // Once ADDRESS is recorded with the tag Front, the first view lists it under its tag, with
        // UTOPIC in the MAC column and not grey, and the button shows the add icon.
        Database.getInstance().addNewBarrel(ADDRESS, "UTOPIC", "Front");
        host.advance(7000);
        ImageView button = host.current().findViewById(R.id.btnRecognized);
        assertEquals(1, rows(host).size());
        assertTrue(rows(host).get(0).startsWith("Front|UTOPIC|false|"));
        assertEquals(R.drawable.add, icon(button));
        // The new-locks view leaves out the recorded ADDRESS and lists only 4466, with -60 dBm
        // giving signalpower_3; the button then shows arrow_back, and a second click returns to
        // the recorded view.
        host.click(R.id.btnRecognized);
        assertEquals(Arrays.asList("UTOPIC|C8:11:22:33:44:66|true|" + R.drawable.signalpower_3), rows(host));
        assertEquals(R.drawable.arrow_back, icon(button));
        host.click(R.id.btnRecognized);
        assertTrue(rows(host).get(0).startsWith("Front|UTOPIC|false|"));
        assertEquals(R.drawable.add, icon(button));
    }

    @Test
    public void namedLockIsLearnedAndListedAsRecorded() {
        Host host = AppSteps.startToScan();
        AppSteps.learnLock(host, "Front door");
        List<String> heard = host.lock.heard;
        // The first frame heard is [GK], the second starts with "<op 0 ", and some later frame
        // starts with "<op 4 ".
        assertEquals("[GK]", heard.get(0));
        String enrolled = heard.get(1);
        assertTrue(enrolled, enrolled.startsWith("<op 0 "));
        assertTrue(heard.toString(), heard.subList(2, heard.size()).stream().anyMatch(f -> f.startsWith("<op 4 ")));
        assertEquals('U', host.lock.user(1).type);
        assertTrue(SecurityModule.getdata(ADDRESS).startsWith("XK"));
        assertEquals("Front door", Database.getInstance().getBarrelTagByID(ADDRESS));
        // Learning also stores the tag, the security data for ADDRESS and LAST_CONNECTED_DEVICE.
        assertEquals(ADDRESS, SharedPreferencesControl.getDefaultS("LAST_CONNECTED_DEVICE", RuntimeEnvironment.getApplication(), ""));
        assertTrue(host.visibleTexts().contains("Front door"));

        host.pressBack();
        // Back from the control screen plus 8000 ms returns to the scan screen, where the learnt
        // lock now appears as a recorded row under its tag.
        host.advance(8000);
        assertTrue(host.current() instanceof ScanActivity);
        assertTrue(rows(host).get(0).startsWith("Front door|UTOPIC|false|"));
    }

    @Test
    public void favouriteLockOpensByItselfOnAFreshStart() {
        Host host = AppSteps.startToScan();
        AppSteps.learnLock(host, "Front door");
        SharedPreferencesControl.setDefaults("FAVORITE_DEVICE_MAC_ID", ADDRESS, RuntimeEnvironment.getApplication());

        // The fresh Host reuses the same lock object, so with FAVORITE_DEVICE_MAC_ID set the
        // control screen opens within 3000 ms without a click.
        Host fresh = Host.launch(host.lock);
        fresh.advance(3000);
        assertTrue(fresh.current() instanceof ControlNavigationActivity);
        assertTrue(fresh.visibleTexts().contains("Front door"));
    }

    @Test
    public void otpSearchOpensGuestScreenWithLocksStrongestFirst() {
        Host host = launch();
        // A "UM-" name is also a candidate; the OTP list comes out strongest first: -40 dBm, then
        // host.lock, then -80 dBm.
        switchOn("C8:11:22:33:44:66", "UM-4466", -80);
        switchOn("C8:11:22:33:44:77", "UTOPIC-4477", -40);
        host.advance(7000);
        host.click(R.id.btnUseOtpCode);
        // A dialog shows while the OTP search runs; 6000 ms later OtpUserActivity is open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.advance(6000);
        Activity otp = host.current();
        assertTrue(otp instanceof OtpUserActivity);
        assertEquals(Arrays.asList("C8:11:22:33:44:77", ADDRESS, "C8:11:22:33:44:66"),
                otp.getIntent().getStringArrayListExtra("mBleOtpFoundDevices"));
    }

    @Test
    public void settingsButtonOpensAppSettings() {
        Host host = AppSteps.startToScan();
        host.click(R.id.btnSettings);
        assertTrue(host.current() instanceof SettingsActivity);
        assertTrue(host.visibleTexts().contains(TranslationManager.getInstance().getWord("actLanguageOpt")));
    }

    @Test
    public void backMovesTheTaskToBackWithoutFinishing() {
        Host host = AppSteps.startToScan();
        Activity scan = host.current();
        host.pressBack();
        // Back on the scan screen moves the task to the back; the activity is not finishing and
        // stays current.
        assertTrue(shadowOf(scan).isTaskMovedToBack());
        assertFalse(scan.isFinishing());
        assertEquals(scan, host.current());
    }

    /** Rows by RSSI: icon bands, strongest first, more than six entries only above -64 dBm; OTP candidates above -90 dBm. */
    @Test
    public void rssiDecidesRowsIconsAndCandidates() throws Exception {
        Host host = launch();
        // host.lock is switched off so that only the five locks below are listed.
        host.lock.switchOff();
        // Traced bands: -45 gives signalpower_4, -65 signalpower_2, -75 signalpower_1, -85
        // signalpower_0 and -121 no icon, listed strongest first.
        int[] rssi = {-45, -85, -65, -75, -121};
        List<LockStandIn> locks = new ArrayList<>();
        for (int i = 0; i < rssi.length; i++)
            locks.add(switchOn("C8:11:22:33:44:6" + i, "UTOPIC-" + i, rssi[i]));
        host.advance(7000);
        host.click(R.id.btnRecognized);
        List<Integer> icons = new ArrayList<>();
        for (String row : rows(host))
            icons.add(Integer.valueOf(row.split("\\|")[3]));
        assertEquals(Arrays.asList(R.drawable.signalpower_4, R.drawable.signalpower_2, R.drawable.signalpower_1,
                R.drawable.signalpower_0, 0), icons);

        // The six recorded locks are never switched on; with them in the database the new-locks
        // list keeps only -45 and -63 dBm and drops -65 and weaker, and -63 dBm gets
        // signalpower_2.
        for (int i = 0; i < 6; i++)
            Database.getInstance().addNewBarrel("C8:11:22:33:55:6" + i, "UTOPIC", "Lock " + i);
        locks.add(switchOn("C8:11:22:33:44:70", "UTOPIC-70", -63));
        swipe(host);
        host.advance(6000);
        assertEquals(Arrays.asList("UTOPIC|C8:11:22:33:44:60|true|" + R.drawable.signalpower_4,
                "UTOPIC|C8:11:22:33:44:70|true|" + R.drawable.signalpower_2), rows(host));

        locks.forEach(LockStandIn::switchOff);
        // With only a -90 dBm lock left, the OTP search finds no candidate, the scan screen stays,
        // and the actFoundedDeviceName toast appears.
        switchOn("C8:11:22:33:44:80", "UTOPIC-80", -90);
        host.click(R.id.btnUseOtpCode);
        host.advance(6000);
        assertTrue(host.current() instanceof ScanActivity);
        assertEquals(TranslationManager.getInstance().getWord("actFoundedDeviceName"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void learningGivesUpAfterSixteenSecondsWithoutAnswer() {
        Host host = AppSteps.startToScan();
        // A silent lock never answers, so after learnLock and a further 1500 ms the app is back on
        // the scan screen, the lock has heard only [GK] frames and nothing has been recorded.
        host.lock.silent = true;
        AppSteps.learnLock(host, "Front door");
        host.advance(1500);
        assertTrue(host.current() instanceof ScanActivity);
        assertTrue(host.lock.heard.stream().allMatch("[GK]"::equals));
        assertFalse(Database.getInstance().isBarrelIDRecorded(ADDRESS));
    }
}
