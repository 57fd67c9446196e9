package com.mireria.utopicstandart.UserInterface;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.Control.ControlNavigationActivity;
import com.mireria.utopicstandart.UserInterface.Control.DeviceInfoFragment;
import com.mireria.utopicstandart.UserInterface.Control.DeviceUpdateFragment;
import com.mireria.utopicstandart.UserInterface.Control.SettingsNavigationActivity;
import com.mireria.utopicstandart.UserInterface.Control.UsersMainFragment;
import com.mireria.utopicstandart.UserInterface.Scan.ScanActivity;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;
import com.mireria.utopicstandart.stubs.Host;
import com.mireria.utopicstandart.stubs.LockStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mireria.utopicstandart.UserInterface.AppSteps.heard;
import static com.mireria.utopicstandart.UserInterface.AppSteps.word;
import static com.mireria.utopicstandart.UserInterface.AppSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device settings screen and its Info tab, against the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoJobsTest {

    /** Learns the lock (this phone becomes its admin) and opens the device settings on the Info tab. */
    private static Host openInfo(Host host) {
        // The harness must already be on the scan screen, because learnLock starts from there.
        AppSteps.learnLock(host, "Front");
        host.click(R.id.btnSettings);
        host.advance(500);
        assertTrue(host.current() instanceof SettingsNavigationActivity);
        return host;
    }

    private static Fragment shown(Host host) {
        // The fragment in frame_layout is the tab currently shown, used to check which tab a
        // selection really opened.
        return ((SettingsNavigationActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    private static void selectTab(Host host, int item) {
        ((BottomNavigationView) host.current().findViewById(R.id.navigation)).setSelectedItemId(item);
        // 500 ms lets the tab change and its fragment settle before the caller checks it.
        host.advance(500);
    }

    private static String answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the click, because clicking a button dismisses the dialog.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        return message;
    }

    private static List<String> notes(Host host) {
        // The release-notes list's adapter holds plain strings, one note each.
        ListAdapter adapter = ((ListView) host.current().findViewById(R.id.lstInfos)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add((String) adapter.getItem(i));
        return items;
    }

    @Test
    public void adminSwitchesTabsBackLeadsToControl() {
        Host host = AppSteps.startToScan();
        AppSteps.learnLock(host, "Front");
        // With the link dropped, the users tab (item 1) and item 3 start disabled and are enabled
        // once the link is back within 2 s.
        host.lock.dropLink();
        host.click(R.id.btnSettings);
        BottomNavigationView bar = host.current().findViewById(R.id.navigation);
        assertFalse(bar.getMenu().getItem(1).isEnabled());
        assertFalse(bar.getMenu().getItem(3).isEnabled());
        host.advance(2000);
        assertTrue(CommunicationManager.getInstance().isConnected());
        assertTrue(bar.getMenu().getItem(1).isEnabled() && bar.getMenu().getItem(3).isEnabled());

        selectTab(host, R.id.action_users);
        assertEquals(R.id.action_users, bar.getSelectedItemId());
        assertTrue(shown(host) instanceof UsersMainFragment);
        // Back from settings goes to the control screen, not to scan.
        host.pressBack();
        assertTrue(host.current() instanceof ControlNavigationActivity);
    }

    @Test
    public void nonAdminCannotSwitchTabs() {
        Host host = AppSteps.startToScan();
        // A remote is paired before the phone learns the lock, so the phone is not the admin, and
        // selecting the users tab leaves Info selected.
        host.lock.pairRemote();
        host.lock.learning = true;
        openInfo(host);
        selectTab(host, R.id.action_users);
        assertEquals(R.id.action_device_info, ((BottomNavigationView) host.current().findViewById(R.id.navigation)).getSelectedItemId());
        assertTrue(shown(host) instanceof DeviceInfoFragment);
        // A plain NA 90 lock: no encoder row, the button-mode row from H.
        assertEquals(View.GONE, host.current().findViewById(R.id.lytEncoder).getVisibility());
        assertEquals("B00", text(host, R.id.txtButtonMode));
    }

    @Test
    public void infoShowsTheLocksReplies() {
        Host host = AppSteps.startToScan();
        LockStandIn lock = host.lock;
        // onKey, version 89 and button mode '2' must show as type "NA-O", version "89", the
        // encoder row reading disabled, and "B02".
        lock.onKey = true;
        lock.version = 89;
        lock.buttonMode = '2';
        AppSteps.learnLock(host, "Front");
        // Eleven remotes paired after the phone make 12 users on the Info tab.
        for (int i = 0; i < 11; i++) {
            lock.learning = true;
            lock.pairRemote();
        }
        host.click(R.id.btnSettings);
        host.advance(500);
        assertEquals("Front", text(host, R.id.txtInfoDeviceName));
        assertEquals("NA-O", text(host, R.id.txtType));
        assertEquals("89", text(host, R.id.txtVersion));
        assertEquals("%85", text(host, R.id.txtBattery));
        assertEquals("12", text(host, R.id.txtUsers));
        assertEquals(String.valueOf(lock.operationCount), text(host, R.id.txtOperations));
        assertEquals(word("actDisabled"), text(host, R.id.txtEncoder));
        assertEquals("B02", text(host, R.id.txtButtonMode));
    }

    /** After leaving the app and coming back, the Info tab still shows what the lock answers. */
    @Test
    public void infoShowsRepliesAfterReturningToTheApp() {
        Host host = openInfo(AppSteps.startToScan());
        host.setInFront(false);
        // Returning to the app must leave the Info tab listening: a manual GET_INFORMATION with
        // the version changed to 91 still updates the text.
        host.setInFront(true);
        host.lock.version = 91;
        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_INFORMATION));
        host.advance(500);
        assertEquals("91", text(host, R.id.txtVersion));
    }

    @Test
    public void renameShowsTheNewTagEverywhere() {
        Host host = openInfo(AppSteps.startToScan());
        host.click(R.id.lytInfoUserName);
        EditText field = host.current().findViewById(R.id.edtDeviceName);
        // A name of spaces only is refused and the stored tag stays "Front".
        field.setText("   ");
        host.click(R.id.btnConfirm);
        assertEquals("Front", Database.getInstance().getBarrelTagByID(LockStandIn.ADDRESS));
        // Surrounding spaces are trimmed, so " Back door " is stored and shown as "Back door".
        field.setText(" Back door ");
        host.click(R.id.btnConfirm);
        assertEquals("Back door", text(host, R.id.txtInfoDeviceName));
        assertEquals("Back door", Database.getInstance().getBarrelTagByID(LockStandIn.ADDRESS));

        host.pressBack();
        assertTrue(host.current() instanceof SettingsNavigationActivity);
        host.pressBack();
        assertEquals("Back door", text(host, R.id.txtDeviceName));
        host.click(R.id.btnNavBack);
        // After 8 s the app is back on scan, and the list there shows the new tag.
        host.advance(8000);
        assertTrue(host.current() instanceof ScanActivity);
        assertTrue(host.visibleTexts().contains("Back door"));
    }

    @Test
    public void favouriteSwitchStoresAndShowsThePref() {
        Host host = openInfo(AppSteps.startToScan());
        Switch favourite = host.current().findViewById(R.id.swFavorite);
        assertFalse(favourite.isChecked());
        favourite.performClick();
        // Checking stores this lock's address as the favourite; unchecking stores "". Reopening
        // settings reads the preference back into the switch.
        assertEquals(LockStandIn.ADDRESS, SharedPreferencesControl.getDefaultS("FAVORITE_DEVICE_MAC_ID", RuntimeEnvironment.getApplication()));
        host.pressBack();
        host.click(R.id.btnSettings);
        host.advance(500);
        favourite = host.current().findViewById(R.id.swFavorite);
        assertTrue(favourite.isChecked());
        favourite.performClick();
        assertEquals("", SharedPreferencesControl.getDefaultS("FAVORITE_DEVICE_MAC_ID", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void deleteForgetsTheLock() {
        Host host = openInfo(AppSteps.startToScan());
        host.click(R.id.btnDeleteDevice);
        // Cancelling keeps the record; confirming deletes it, disconnects, shows a toast and
        // returns to scan within 7 s.
        assertEquals(word("actDeleteDeviceAreYouSure"), answer(DialogInterface.BUTTON_NEGATIVE));
        host.advance(100);
        assertTrue(Database.getInstance().isBarrelIDRecorded(LockStandIn.ADDRESS));
        host.click(R.id.btnDeleteDevice);
        answer(DialogInterface.BUTTON_POSITIVE);
        host.advance(7000);
        assertEquals(word("actDeviceDeleted"), ShadowToast.getTextOfLatestToast());
        assertFalse(Database.getInstance().isBarrelIDRecorded(LockStandIn.ADDRESS));
        assertFalse(CommunicationManager.getInstance().isConnected());
        assertTrue(host.current() instanceof ScanActivity);
        host.click(R.id.btnRecognized);
        // After deletion the address is still listed once btnRecognized is tapped on the scan
        // screen.
        assertTrue(host.visibleTexts().contains(LockStandIn.ADDRESS));
    }

    @Test
    public void enableEncoder() {
        Host host = AppSteps.startToScan();
        host.lock.onKey = true;
        host.lock.version = 89;
        openInfo(host);
        host.click(R.id.btnEncoderEnable);
        assertEquals(View.GONE, host.current().findViewById(R.id.btnEncoderEnable).getVisibility());
        assertEquals(1, heard(host, "[EN]"));
        assertTrue(host.lock.encoder);

        // The next H value, read by the control screen on the next connection, says enabled.
        host.pressBack();
        host.click(R.id.btnNavBack);
        host.advance(8000);
        AppSteps.tapLock(host);
        host.advance(5000);
        host.click(R.id.btnSettings);
        host.advance(500);
        assertEquals(word("actEnabled"), text(host, R.id.txtEncoder));
        assertEquals(View.GONE, host.current().findViewById(R.id.btnEncoderEnable).getVisibility());
    }

    @Test
    public void firmwareUpdateWritesAndVerifiesEveryBlock() throws Exception {
        Host host = openInfo(AppSteps.startToScan());
        host.click(R.id.lytSoftwareVersion);
        assertTrue(shown(host) instanceof DeviceUpdateFragment);
        assertEquals("NA,91", text(host, R.id.txtNewVersion));
        assertEquals(word("actUpdateInfoAlert"), text(host, R.id.txtInfoStatus));
        // Leaving the app and coming back before starting.
        host.setInFront(false);
        host.setInFront(true);
        host.click(R.id.btnStartUpdate);
        answer(DialogInterface.BUTTON_POSITIVE);
        host.advance(200);
        assertTrue(host.lock.updateMode);

        // While updating, both a tab switch and the back button only show the "updating" toast and
        // keep the update screen.
        selectTab(host, R.id.action_users);
        assertEquals(word("actUpdating"), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(host) instanceof DeviceUpdateFragment);
        // The reset clears the earlier toast, so the next check sees one raised by the back press
        // itself.
        ShadowToast.reset();
        host.click(R.id.btnNavBack);
        assertEquals(word("actUpdating"), ShadowToast.getTextOfLatestToast());

        // Polls in real time, 100 ms at a time, for at most 30 s.
        for (int i = 0; i < 300 && !text(host, R.id.txtInfoStatus).equals(word("actSuccesfull")); i++)
            host.advanceReal(100);
        assertEquals(word("actSuccesfull"), text(host, R.id.txtInfoStatus));
        // The number of each kind of update message is fixed: three "0F 02", three "0F 01" and one
        // "0F 05".
        assertEquals(3, heard(host, "0F 02"));
        assertEquals(3, heard(host, "0F 01"));
        assertEquals(1, heard(host, "0F 05"));
        // The bundled file's "data" holds Intel HEX records: characters 1 to 2 give the byte
        // count, 3 to 6 the address, and the data starts at 9. A record with count 10 and address
        // 0800 requires the 16 bytes at flash[0x800..0x80F] to match.
        String data = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/NA.txt")), StandardCharsets.UTF_8)).getString("data");
        for (String line : data.split("\n"))
            for (int i = 0, n = Integer.parseInt(line.substring(1, 3), 16), at = Integer.parseInt(line.substring(3, 7), 16); i < n; i++)
                assertEquals((byte) Integer.parseInt(line.substring(9 + 2 * i, 11 + 2 * i), 16), host.lock.flash[at + i]);

        // After the done dialog is confirmed, the app returns to scan.
        assertEquals(word("actUpdateDoneDef"), answer(DialogInterface.BUTTON_POSITIVE));
        host.advance(500);
        assertTrue(host.current() instanceof ScanActivity);
    }

    @Test
    public void releaseNotesInTheChosenLanguage() {
        Host host = openInfo(AppSteps.startToScan());
        host.click(R.id.lytSoftwareVersion);
        host.click(R.id.lytNewVersion);
        // Notes come in the language set for the app; recreating the activity then rebuilds the
        // settings screen and its fragments without leaving it.
        assertEquals(Arrays.asList("Faster locking", "Longer battery life"), notes(host));
        // Rotation: the system builds the screen and its fragments again.
        host.current().recreate();
        host.advance(100);
        assertTrue(host.current() instanceof SettingsNavigationActivity);
    }

    /** The version row opens the update screen only for compatible type/version; the file's version (hex) must be above the lock's. */
    @Test
    public void versionGateAndVersionCompare() {
        Host host = AppSteps.startToScan();
        LockStandIn lock = host.lock;
        lock.type = "UD";
        lock.version = 72;
        openInfo(host);
        host.click(R.id.lytSoftwareVersion);
        // A UD 72 lock is refused as incompatible, and Info stays shown.
        assertEquals(word("actVersionIsNotCompitible"), answer(DialogInterface.BUTTON_POSITIVE));
        assertTrue(shown(host) instanceof DeviceInfoFragment);

        // Each case gives the lock's type and version, the version row expected on the update
        // screen and its status. NA 90 is below the file's 91, so NA,91 is offered. For NA 91
        // (equal) and NA 95 (above), "already updated" is shown, and for NA 95 the row shows the
        // lock's own NA,95.
        String[][] cases = {{"UD", "73", "UD,73", "actAlreadyUpdated"}, {"NA", "90", "NA,91", "actUpdateInfoAlert"},
                {"NA", "91", "NA,91", "actAlreadyUpdated"}, {"NA", "95", "NA,95", "actAlreadyUpdated"}};
        for (String[] c : cases) {
            lock.type = c[0];
            lock.version = Integer.parseInt(c[1]);
            selectTab(host, R.id.action_users);
            selectTab(host, R.id.action_device_info); // Info asks the lock again (V:)
            host.click(R.id.lytSoftwareVersion);
            assertTrue(c[1], shown(host) instanceof DeviceUpdateFragment);
            assertEquals(c[2], text(host, R.id.txtNewVersion));
            assertEquals(word(c[3]), text(host, R.id.txtInfoStatus));
            // The start button is visible only when an update is offered.
            assertEquals(c[3].equals("actUpdateInfoAlert"), host.current().findViewById(R.id.btnStartUpdate).getVisibility() == View.VISIBLE);
            host.pressBack();
        }
    }

    /** The update fails when no UPLD comes within 5 s, and when a block's CRC from the lock does not match. */
    @Test
    public void updateFailsWithoutUpldAndStopsOnCrcMismatch() {
        Host host = openInfo(AppSteps.startToScan());
        host.click(R.id.lytSoftwareVersion);
        host.lock.unknownPhones = true;
        host.click(R.id.btnStartUpdate);
        answer(DialogInterface.BUTTON_POSITIVE);
        host.advance(5100);
        assertEquals(word("actUpdateFailedDef"), answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.btnStartUpdate).getVisibility());

        host.lock.unknownPhones = false;
        host.click(R.id.btnStartUpdate);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Waits up to 10 s for the first "0F 02", then corrupts a flashed byte so that the lock's
        // CRC of that block no longer matches.
        for (int i = 0; i < 200 && heard(host, "0F 02") == 0; i++)
            host.advanceReal(50);
        host.lock.flash[0x800] ^= 0x55;
        host.advanceReal(4000);
        // The update stops at the first block: one "0F 01", one "0F 02", no "0F 05", and a failure
        // dialog.
        assertEquals(1, heard(host, "0F 01"));
        assertEquals(1, heard(host, "0F 02"));
        assertEquals(0, heard(host, "0F 05"));
        assertFalse(text(host, R.id.txtInfoStatus).equals(word("actSuccesfull")));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(word("actUpdateFailedDef"), answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.btnStartUpdate).getVisibility());
    }

    /** Writing starts only once the lock has acknowledged the second erase as well. */
    @Test
    public void writingWaitsForTheSecondEraseAcknowledgement() {
        Host host = openInfo(AppSteps.startToScan());
        host.click(R.id.lytSoftwareVersion);
        host.click(R.id.btnStartUpdate);
        answer(DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 200 && heard(host, "0F 03") == 0; i++)
            host.advanceReal(50);
        host.lock.silent = true;
        host.advanceReal(3000);
        assertTrue(heard(host, "0F 03") >= 2);
        assertEquals(0, heard(host, "0F 02"));
        host.setInFront(false);
    }

    /** Notes come in the chosen language; without that language, or with an empty list, from the second listed one. */
    @Test
    public void notesFallBackToTheSecondListedLanguage() {
        Host host = openInfo(AppSteps.startToScan());
        host.click(R.id.lytSoftwareVersion);
        // Language ids paired with the first expected note: 6 gives the German notes and 0 the
        // Turkish ones, while 3 and 7 both fall back to "Faster locking".
        int[] languages = {6, 3, 7, 0};
        String[] first = {"Schnelleres Verriegeln", "Faster locking", "Faster locking", "Kilitleme daha hizli"};
        for (int i = 0; i < languages.length; i++) {
            SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", languages[i], RuntimeEnvironment.getApplication());
            host.click(R.id.lytNewVersion);
            assertEquals(String.valueOf(languages[i]), first[i], notes(host).get(0));
            host.pressBack();
        }
    }
}
