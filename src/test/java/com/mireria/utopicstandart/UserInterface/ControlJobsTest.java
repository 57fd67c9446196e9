package com.mireria.utopicstandart.UserInterface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.Database.SecurityModule;
import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.Control.ControlNavigationActivity;
import com.mireria.utopicstandart.UserInterface.Control.SettingsNavigationActivity;
import com.mireria.utopicstandart.UserInterface.Scan.ScanActivity;
import com.mireria.utopicstandart.stubs.Host;
import com.mireria.utopicstandart.stubs.LockStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.mireria.utopicstandart.UserInterface.AppSteps.heard;
import static com.mireria.utopicstandart.UserInterface.AppSteps.icon;
import static com.mireria.utopicstandart.UserInterface.AppSteps.text;
import static com.mireria.utopicstandart.UserInterface.AppSteps.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The control screen against the lock stand-in: opening and connecting a known lock, unlocking and locking, the lock's state and battery, its refusals, device settings, leaving and link loss; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ControlJobsTest {
    private static final String MAC = LockStandIn.ADDRESS;
    /**
     * The state label's colour: unlocking states are checked against GREEN and locking states
     * against RED.
     */
    private static final int GREEN = Color.parseColor("#96ae21"), RED = Color.parseColor("#ae2220");

    /** Ends on the connected control screen of the freshly learnt lock "Front". */
    private static Host connected() {
        Host host = AppSteps.startToScan();
        // learnLock names the lock "Front", and every later text assertion expects that name.
        AppSteps.learnLock(host, "Front");
        return host;
    }

    @Test
    public void recordedLockConnectsSetsTimeAndReadsInformation() {
        Host host = connected();
        // Back and 7500 ms later the app has left the control screen;
        // backDisconnectsAndReturnsToScan shows the disconnect finishing about 7.1 s after the
        // back press.
        host.pressBack();
        host.advance(7500);
        // The stored last-connected address is cleared, so the check that it equals MAC again can
        // only pass if the reconnection wrote it.
        SharedPreferencesControl.setDefaults("LAST_CONNECTED_DEVICE", "", RuntimeEnvironment.getApplication());
        // The stored admin flag is set to false, so getAdminity() returning true afterwards must
        // come from what the lock reported on this connection.
        Database.getInstance().setBarrelAdminityStatus(MAC, false);
        host.lock.version = 91;
        host.lock.onKey = true;
        // 0x1A is 26, and the screen must show it in decimal as "26".
        host.lock.operationCount = 0x1A;
        // The number of GET_INFORMATION sends heard so far, taken so the later check can require
        // exactly one more on this connection.
        int infos = heard(host, "<op 4");

        AppSteps.tapLock(host);
        host.advance(10000);

        assertTrue(host.current() instanceof ControlNavigationActivity);
        assertEquals("Front", text(host, R.id.txtDeviceName));
        // An alpha of 1 means the button is usable; without a link it stays at 0.2.
        assertEquals(1f, host.current().findViewById(R.id.btnOpen).getAlpha(), 0.01);
        assertEquals(MAC, SharedPreferencesControl.getDefaultS("LAST_CONNECTED_DEVICE", RuntimeEnvironment.getApplication(), ""));
        assertEquals(1, heard(host, "[ST"));
        // Exactly one more GET_INFORMATION means the first information request already brought the
        // battery reading, so no further poll was needed.
        assertEquals("GET_INFORMATION polled until the battery came", infos + 1, heard(host, "<op 4"));
        assertEquals("%85", text(host, R.id.txtBattery));
        UtopicDevice lock = UtopicDevice.SelectedUtopicDevice;
        // The lock's type and version are stored as "type,version"; with onKey set the type part
        // still reads "NA".
        assertEquals("NA,91", Database.getInstance().getBarrelTypeVersion(MAC));
        assertEquals("D0KS", lock.getHvalue());
        assertTrue(lock.getAdminity());
        ImageView settings = host.current().findViewById(R.id.btnSettings);
        // An image alpha of 255 means the settings icon is fully drawn for the admin.
        assertEquals("the admin's settings button shows its image", 255, settings.getImageAlpha());
        assertEquals(1f, settings.getAlpha(), 0.01);
        assertEquals("1", lock.getUserCount());
        assertEquals("26", lock.getOperationCount());
    }

    /** Clicks the button on the connected control screen and checks the two sends, the dialog and the state texts. */
    private static void operate(Host host, int button, String op, String busy, String done, int color, String lockState) {
        // Counts earlier sends of this operation, so a button can be tested again after it has
        // been used.
        int sent = heard(host, op);
        host.current().findViewById(button).performClick();
        Dialog sending = ShadowDialog.getLatestDialog();
        assertTrue(sending.isShowing());
        // After 100 ms: one send, the busy text in the given colour, and the sending dialog
        // closed. After another 1600 ms: a second send of the same operation and the finished
        // text. For example, with 2 earlier "<op 0" sends, 3 are heard at 100 ms and 4 at 1700 ms.
        host.advance(100);
        assertEquals(sent + 1, heard(host, op));
        TextView state = host.current().findViewById(R.id.txtState);
        assertEquals(word(busy), state.getText().toString());
        assertEquals(color, state.getCurrentTextColor());
        assertFalse(sending.isShowing());
        host.advance(1600);
        assertEquals(sent + 2, heard(host, op));
        assertEquals(word(done), state.getText().toString());
        assertEquals(lockState, host.lock.lockState);
    }

    @Test
    public void openUnlocks() {
        operate(connected(), R.id.btnOpen, "<op 0", "actUnlocking", "actUnlocked", GREEN, "OP");
    }

    @Test
    public void lockFullLocks() {
        Host host = connected();
        host.lock.lockState = "OP";
        operate(host, R.id.btnLockFull, "<op 1", "actLocking", "actLocked", RED, "CL");
    }

    @Test
    public void lockOnceLocksOneTurn() {
        Host host = connected();
        host.lock.lockState = "OP";
        operate(host, R.id.btnLockOnce, "<op 2", "actLocking", "actLocked", RED, "C1");
    }

    @Test
    public void settingsOpensAndStateIsShownAgainOnReturn() {
        Host host = connected();
        operate(host, R.id.btnOpen, "<op 0", "actUnlocking", "actUnlocked", GREEN, "OP");
        host.click(R.id.btnSettings);
        assertTrue(host.current() instanceof SettingsNavigationActivity);
        // While the settings screen is open the link stays up; on return the control screen must
        // show the last state, its colour and the battery again.
        host.advance(1000);
        host.pressBack();
        assertTrue(host.current() instanceof ControlNavigationActivity);
        assertEquals(word("actUnlocked"), text(host, R.id.txtState));
        assertEquals(GREEN, ((TextView) host.current().findViewById(R.id.txtState)).getCurrentTextColor());
        assertEquals("%85", text(host, R.id.txtBattery));
    }

    @Test
    public void lowBatteryShownWithWarning() {
        Host host = AppSteps.startToScan();
        // The battery is set before learning, so the first reading is already 20, which falls in
        // the battery_1 band (see the table in batteryBandsAndCriticalDialog).
        host.lock.battery = 20;
        AppSteps.learnLock(host, "Front");
        assertEquals("%20", text(host, R.id.txtBattery));
        assertEquals(R.drawable.battery_1, icon(host.current().findViewById(R.id.imgBattery)));
        assertTrue(host.visibleTexts().contains(word("actCriticalBatteryWarning")));
    }

    @Test
    public void lockNotKnowingThePhoneCanBeDeleted() {
        Host host = connected();
        // Set after learning, so the first connection succeeds and only the reconnection meets a
        // lock that does not know the phone.
        host.lock.unknownPhones = true;
        host.pressBack();
        host.advance(7500);
        AppSteps.tapLock(host);
        host.advance(7000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(word("actUnknownDeviceTitle"), shadowOf(dialog).getTitle().toString());
        // The positive answer deletes the record, shows a toast, closes the link and goes back to
        // scan.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.advance(500);
        assertFalse(Database.getInstance().isBarrelIDRecorded(MAC));
        assertEquals(word("actDeviceDeleted"), ShadowToast.getTextOfLatestToast());
        assertFalse(CommunicationManager.getInstance().isConnected());
        assertTrue(host.current() instanceof ScanActivity);
    }

    @Test
    public void refusedCommandShowsAccessDenied() {
        Host host = connected();
        host.lock.user(1).limit = "00000000000000";
        host.click(R.id.btnOpen);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(word("actAccessDenied"), shadowOf(dialog).getMessage().toString());
        assertEquals("CL", host.lock.lockState);
    }

    @Test
    public void backDisconnectsAndReturnsToScan() {
        Host host = connected();
        host.pressBack();
        assertTrue(host.visibleTexts().contains(word("actDisconnecting")));
        // The disconnect messages start between 5.8 s and 7.1 s after back; at least nine "[DC]"
        // sends are then expected.
        host.advance(5800);
        assertEquals(0, heard(host, "[DC]"));
        host.advance(1300);
        assertTrue(heard(host, "[DC]") >= 9);
        assertFalse(CommunicationManager.getInstance().isConnected());
        assertTrue(host.current() instanceof ScanActivity);
    }

    @Test
    public void leavingTheAppClosesTheLinkAndReturnGoesToScan() {
        Host host = connected();
        host.setInFront(false);
        // In the background the link stays up at 4.8 s and is closed by 6.1 s; coming back then
        // lands on the scan screen.
        host.advance(4800);
        assertEquals(0, heard(host, "[DC]"));
        assertTrue(CommunicationManager.getInstance().isConnected());
        host.advance(1300);
        assertTrue(heard(host, "[DC]") >= 9);
        assertFalse(CommunicationManager.getInstance().isConnected());
        host.setInFront(true);
        assertTrue(host.current() instanceof ScanActivity);
    }

    @Test
    public void returnWithinTheDelayKeepsTheScreenFollowingTheLock() {
        Host host = connected();
        host.setInFront(false);
        // Coming back after 1 s, within the delay, keeps the link, and a full unlock still works.
        host.advance(1000);
        host.setInFront(true);
        operate(host, R.id.btnOpen, "<op 0", "actUnlocking", "actUnlocked", GREEN, "OP");
    }

    /** A fresh start with the lock "Front" recorded but out of reach. */
    private static Host outOfReach() {
        Host host = Host.launch();
        // The interceptor swallows every GATT connection attempt, so the recorded lock is never
        // reached.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setGattConnectionInterceptor(gatt -> { });
        Database.getInstance().addNewBarrel(MAC, "UTOPIC", "Front");
        // A stored key and a Database record make the screen treat the lock as a known one.
        SecurityModule.storedata("K0123456789ABCDEF", MAC);
        return host;
    }

    /** A fresh control screen of the recorded lock, fed the replies directly. */
    private static ControlNavigationActivity screen(String... replies) {
        // The selected device is set before setup, so the new screen has a lock to work on.
        UtopicDevice.SelectedUtopicDevice = new UtopicDevice(MAC);
        ControlNavigationActivity screen = Robolectric.buildActivity(ControlNavigationActivity.class).setup().get();
        for (String reply : replies)
            screen.onDataReceived(reply.getBytes());
        return screen;
    }

    @Test
    public void batteryBandsAndCriticalDialog() {
        outOfReach();
        // Each row holds a reading, its expected icon and 1 if a critical-battery dialog must
        // appear. The edges are 76→4, 75→3, 50 and 26→2, 25→1 with a dialog, and 10→0 with a
        // dialog.
        int[][] bands = {{76, R.drawable.battery_4, 0}, {75, R.drawable.battery_3, 0}, {50, R.drawable.battery_2, 0},
                {26, R.drawable.battery_2, 0}, {25, R.drawable.battery_1, 1}, {10, R.drawable.battery_0, 1}};
        for (int[] band : bands) {
            Dialog before = ShadowDialog.getLatestDialog();
            // A second reading of 5 follows each first one, yet the label must still show the
            // first, so only the first battery reply is taken; it also raises no dialog after a
            // first reading above 25.
            ControlNavigationActivity screen = screen("%" + band[0], "%5");
            assertEquals("%" + band[0], ((TextView) screen.findViewById(R.id.txtBattery)).getText().toString());
            assertEquals("band of " + band[0], band[1], icon(screen.findViewById(R.id.imgBattery)));
            assertEquals("dialog at " + band[0], band[2] == 1, ShadowDialog.getLatestDialog() != before);
        }
    }

    @Test
    public void unknownDeviceDialogOnlyOnSecondNoidBeforeBattery() {
        outOfReach();
        // A single NOID raises nothing; the dialog needs a second NOID on the same screen.
        screen("NOID");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
        ControlNavigationActivity screen = screen("NOID", "NOID");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        screen.onDataReceived("NOID".getBytes());
        // A third NOID does not open another dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue("cancel keeps the record", Database.getInstance().isBarrelIDRecorded(MAC));
        // After a battery reply, later NOIDs raise no dialog.
        screen("%85", "NOID", "NOID");
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutLinkControlsStayDimmedAndNothingIsSent() {
        outOfReach();
        // With no replies and no link, every command button is dimmed to 0.2 and clicking them
        // opens no sending dialog.
        ControlNavigationActivity screen = screen();
        Dialog before = ShadowDialog.getLatestDialog();
        for (int button : new int[]{R.id.btnOpen, R.id.btnLockFull, R.id.btnLockOnce}) {
            assertEquals(0.2f, screen.findViewById(button).getAlpha(), 0.01);
            screen.findViewById(button).performClick();
        }
        assertSame("no sending dialog", before, ShadowDialog.getLatestDialog());
    }
}
