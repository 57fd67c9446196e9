/*
 * Exercises the settings Users tab against the lock object that Host holds. Each test starts at
 * ScanActivity, learns a lock named Front and, when asked, pairs a remote, then works the list,
 * detail and dialog screens. It checks three sides: the rows the list adapter builds, the frames
 * reported by heard, and the USER_TAGS rows Database keeps for LockStandIn.ADDRESS. The static
 * helpers are shared by the tests and act on whatever screen is in front, so callers must open the
 * right one first. Time is advanced between steps so the app's timed requests and link changes can
 * run.
 */
package com.mireria.utopicstandart.UserInterface;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import androidx.appcompat.app.AppCompatActivity;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Communication.ICommunicationObserver;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.Scan.ScanActivity;
import com.mireria.utopicstandart.stubs.Host;
import com.mireria.utopicstandart.stubs.LockStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import static com.mireria.utopicstandart.UserInterface.AppSteps.heard;
import static com.mireria.utopicstandart.UserInterface.AppSteps.pickDate;
import static com.mireria.utopicstandart.UserInterface.AppSteps.pickTime;
import static com.mireria.utopicstandart.UserInterface.AppSteps.text;
import static com.mireria.utopicstandart.UserInterface.AppSteps.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The users tab, and the rules of user records and time limits. */
@RunWith(RobolectricTestRunner.class)
public class UsersJobsTest {

    /** Learns the lock (a remote paired as user 2 when asked) and opens the Users tab of its settings. */
    static Host openUsersTab(boolean remote) {
        Host host = AppSteps.startToScan();
        AppSteps.learnLock(host, "Front");
        if (remote) {
            // pairRemote is called with learning switched on, the same state the app puts the lock
            // in when a user is added.
            host.lock.learning = true;
            host.lock.pairRemote();
        }
        toUsersTab(host);
        return host;
    }

    private static void toUsersTab(Host host) {
        host.click(R.id.btnSettings);
        ((BottomNavigationView) host.current().findViewById(R.id.navigation)).setSelectedItemId(R.id.action_users);
        // The tab is selected in code; the wait lets the fragment transaction run before callers
        // look up its views.
        host.advance(300);
    }

    /** "number name" of each row of the users list. */
    static List<String> rows(Host host) {
        ListView list = host.current().findViewById(R.id.lstUsers);
        List<String> rows = new ArrayList<>();
        // Each row is built through the adapter's getView instead of read from the ListView's
        // children, so rows that are not laid out are still included, in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.txtNumb) + " " + text(row, R.id.txtName));
        }
        return rows;
    }

    static void tapRow(Host host, String numb) {
        ListView list = host.current().findViewById(R.id.lstUsers);
        int position = 0;
        // Matching the number followed by a space keeps "1" from matching "10". If no row has that
        // number, get throws IndexOutOfBoundsException.
        while (!rows(host).get(position).startsWith(numb + " "))
            position++;
        list.performItemClick(null, position, position);
        host.advance(1000);
    }

    /** user_numb -> the USER_TAGS row, for the lock. */
    static TreeMap<Integer, HashMap<String, String>> stored() {
        // The TreeMap keys the rows by parsed user_numb, so the key set comes out ascending, as
        // the assertions compare it. A duplicate number keeps the last row read.
        TreeMap<Integer, HashMap<String, String>> users = new TreeMap<>();
        for (HashMap<String, String> user : Database.getInstance().getAllUsers(LockStandIn.ADDRESS))
            users.put(Integer.parseInt(user.get("user_numb")), user);
        return users;
    }

    static void yes() {
        // Clicks the positive button of the last alert dialog shown; this throws if none has been
        // shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** From the Users tab: opens the app guest user (#40) and generates a code; returns the code shown. */
    static String generateGuestCode(Host host) {
        // Opens the code-users list, picks row 1 and applies. The code is read from the dialog
        // that opens, so callers can still press its share button.
        host.click(R.id.lytOTP);
        host.advance(1500);
        tapRow(host, "1");
        host.click(R.id.btnApply);
        host.advance(2000);
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtCode)).getText().toString();
    }

    @Test
    public void adminSeesTheLocksUsers() {
        Host host = openUsersTab(true);
        host.click(R.id.lytUsersFragment);
        host.advance(6000);
        // Ids 39 and 40 are stored for this lock as well, but they are not rows of this list.
        assertEquals(Arrays.asList("1 " + word("actAdmin"), "2 NONAME"), rows(host));
        assertEquals(1, heard(host, "<op 5"));
        assertEquals(Arrays.asList(1, 2, 39, 40), new ArrayList<>(stored().keySet()));
        assertEquals("NAN", stored().get(2).get("user_tag"));
    }

    @Test
    public void addUserPutsTheLockInLearningModeAndTheNewUserIsListedNextVisit() {
        Host host = openUsersTab(false);
        host.click(R.id.lytAddNewUser);
        // Leaving the app and coming back runs the activity's restart path before the add button
        // is used.
        host.setInFront(false);
        host.setInFront(true);
        host.click(R.id.btnAddNewUser);
        host.advance(1000);
        assertTrue(host.current() instanceof ScanActivity);
        assertTrue(host.lock.learning);
        // After adding a user, the link is dropped and the lock stays in learning mode. The test
        // pairs the remote, then reconnects by tapping the lock on the scan screen.
        assertFalse(CommunicationManager.getInstance().isConnected());
        host.lock.pairRemote();
        host.advance(7000);
        AppSteps.tapLock(host);
        host.advance(8000);
        toUsersTab(host);
        host.click(R.id.lytUsersFragment);
        host.advance(1000);
        // The remote has no name yet, so it is listed as NONAME.
        assertEquals(Arrays.asList("1 " + word("actAdmin"), "2 NONAME"), rows(host));
    }

    @Test
    public void deleteAllUsers() {
        Host host = openUsersTab(true);
        host.click(R.id.lytUsersFragment);
        host.advance(1000);
        // Back leaves the list for the tab that holds the delete-all button.
        host.pressBack();
        host.click(R.id.btnDeleteAllUsers);
        yes();
        host.advance(1000);
        assertTrue(stored().isEmpty());
        // The app's table for this lock is emptied completely, but on the lock only user 2 goes
        // and user 1 stays.
        assertEquals(2, heard(host, "<op C"));
        assertNull(host.lock.user(2));
        assertNotNull(host.lock.user(1));
    }

    @Test
    public void userTimeLimitsAreSetAndShownAsTheLockHoldsThem() {
        Host host = openUsersTab(true);
        host.click(R.id.lytUsersFragment);
        host.advance(1000);
        tapRow(host, "2");
        // Opening user 2 shows "[GS02]" twice in heard, and the Apply button is fully opaque.
        assertEquals(2, heard(host, "[GS02]"));
        assertEquals(1f, host.current().findViewById(R.id.btnApply).getAlpha(), 0f);
        Switch limited = host.current().findViewById(R.id.swTimeLimitedAccess);
        assertFalse(limited.isChecked());
        limited.setChecked(true);
        pickDate(host, R.id.txtTimeSpanStart, 2030, 1, 10);
        pickDate(host, R.id.txtTimeSpanEnd, 2030, 2, 20);
        pickTime(host, R.id.txtRecurringStart, R.id.tp_Recurring, 8, 0);
        // The picks are 21:01 and Sunday, yet the reopened screen below shows 21:30 and Saturday.
        // The test pins what the screen reads back from the lock, not the raw picks.
        pickTime(host, R.id.txtRecurringEnd, R.id.tp_Recurring, 21, 1);
        host.click(R.id.btnSunday);
        host.click(R.id.btnApply);
        // 10.01.2030 is day 10967 (0x2AD7) after 01.01.2000, 20.02.2030 day 11008 (0x2B00)
        assertEquals("3FD72A002B08A1", host.lock.user(2).limit);
        host.advance(3000);
        // Within 3000 ms of applying, the link is gone.
        assertFalse(CommunicationManager.getInstance().isConnected());

        // Three backs return to the scan screen; the 8000 ms wait lets it settle before the Users
        // tab is opened again.
        host.pressBack();
        host.pressBack();
        host.pressBack();
        host.advance(8000);
        toUsersTab(host);
        host.click(R.id.lytUsersFragment);
        host.advance(1000);
        tapRow(host, "2");
        assertTrue(((Switch) host.current().findViewById(R.id.swTimeLimitedAccess)).isChecked());
        assertEquals(Arrays.asList("10.01.2030", "20.02.2030", "08:00", "21:30"), Arrays.asList(text(host, R.id.txtTimeSpanStart),
                text(host, R.id.txtTimeSpanEnd), text(host, R.id.txtRecurringStart), text(host, R.id.txtRecurringEnd)));
        assertTrue(host.current().findViewById(R.id.btnSaturday).isSelected());
        assertFalse(host.current().findViewById(R.id.btnSunday).isSelected());
        assertNull("no tint covers the selected and unselected backgrounds", host.current().findViewById(R.id.btnSaturday).getBackgroundTintList());
    }

    @Test
    public void renameUser() {
        Host host = openUsersTab(true);
        host.click(R.id.lytUsersFragment);
        host.advance(1000);
        tapRow(host, "2");
        host.click(R.id.lytUserName);
        EditText name = host.current().findViewById(R.id.edtUserName);
        // A name of only spaces is refused: the edit field stays on screen and the stored tag is
        // still NAN.
        name.setText("   ");
        host.click(R.id.btnConfirm);
        assertNotNull(host.current().findViewById(R.id.edtUserName));
        assertEquals("NAN", stored().get(2).get("user_tag"));
        name.setText("Anna");
        host.click(R.id.btnConfirm);
        host.advance(1000);
        assertEquals("Anna", text(host, R.id.txtUserName));
        assertEquals("Anna", stored().get(2).get("user_tag"));
        // After back, the list is rebuilt with the new name.
        host.pressBack();
        host.advance(1000);
        assertTrue(rows(host).contains("2 Anna"));
    }

    @Test
    public void deleteOneUser() {
        Host host = openUsersTab(true);
        host.click(R.id.lytUsersFragment);
        host.advance(1000);
        tapRow(host, "2");
        // The delete is made after the activity has gone through a stop and a restart.
        host.setInFront(false);
        host.setInFront(true);
        host.click(R.id.btnDeleteUser);
        yes();
        host.advance(1500);
        assertEquals(1, heard(host, "<op D"));
        assertEquals(2, heard(host, "[DU02]"));
        assertNull(host.lock.user(2));
        assertEquals(word("actUserDeleted"), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("1 " + word("actAdmin")), rows(host));
        assertFalse(stored().containsKey(2));
        // no time limit is sent for the deleted user, and the link stays
        assertEquals(0, heard(host, "[SS"));
        host.advance(3000);
        // Unlike after a limit is applied, the link stays up here.
        assertTrue(CommunicationManager.getInstance().isConnected());
    }

    @Test
    public void guestCodeUsersAreListedWithTheirCounters() {
        Host host = openUsersTab(false);
        // Worked: 0x0105 is 261, and the stored counter for user 40 below is 262, one above it.
        host.lock.user(0x28).counter = 0x0105;
        host.click(R.id.lytOTP);
        host.advance(1500);
        // The keypad row is numbered 2 and comes first; the app row is numbered 1 and comes
        // second.
        assertEquals(Arrays.asList("2 " + word("actViaKeypad"), "1 " + word("actViaApp")), rows(host));
        assertEquals("1", stored().get(39).get("user_counter"));
        assertEquals("262", stored().get(40).get("user_counter"));
    }

    @Test
    public void appGuestCodeIsGeneratedAndShared() {
        Host host = openUsersTab(false);
        String code = generateGuestCode(host);
        // 16 hex digits and a final 2 make 17 characters, the same length as the frame body cut in
        // UtopicApiMessageAdapterTest.
        assertTrue(code, code.matches("[0-9A-F]{16}2"));
        assertEquals(1, heard(host, "[SS28"));
        // Hex 28 is user 40: one frame starting "[SS28" is sent, and the stored counter of user 40
        // becomes 2.
        assertEquals("2", stored().get(40).get("user_counter"));

        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnShare).performClick();
        host.advance(100);
        // The share intent has no component, so Host records it in outsideIntents instead of
        // starting it.
        Intent chooser = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains(": " + code) && shared.contains(word("actYouCanOnlyUseOneTime")));
    }

    @Test
    public void timeLimitsAreDecodedFromAndEncodedToTheLocksForm() {
        Host host = openUsersTab(true);
        // The lock holds a limit for user 2 before the list opens, so the detail screen shows it
        // decoded.
        host.lock.user(2).limit = "6A0A0000008910";
        host.click(R.id.lytUsersFragment);
        host.advance(1000);
        tapRow(host, "2");
        assertTrue(((Switch) host.current().findViewById(R.id.swTimeLimitedAccess)).isChecked());
        assertEquals(Arrays.asList("11.01.2000", word("actSetUnlimited"), "09:30", "10:00"), Arrays.asList(text(host, R.id.txtTimeSpanStart),
                text(host, R.id.txtTimeSpanEnd), text(host, R.id.txtRecurringStart), text(host, R.id.txtRecurringEnd)));
        host.click(R.id.btnApply);
        // Applying without changes writes back a form that differs from the one that was read.
        assertEquals("6A000000008910", host.lock.user(2).limit);
        ((Switch) host.current().findViewById(R.id.swTimeLimitedAccess)).setChecked(false);
        host.click(R.id.btnApply);
        // With the switch off, Apply sends the form for no limit.
        assertEquals("7F000000000000", host.lock.user(2).limit);
    }

    @Test
    public void usersListRequestsRepeatUntilTheFirstUserAndOnlyForAnAdmin() {
        Host host = openUsersTab(true);
        // With unknownPhones set, the list stays empty, and within 5500 ms the request is sent
        // three times.
        host.lock.unknownPhones = true;
        host.click(R.id.lytUsersFragment);
        host.advance(5500);
        assertEquals(3, heard(host, "<op 5"));
        assertTrue(rows(host).isEmpty());
        host.setInFront(false);
        host.setInFront(true);
        host.lock.unknownPhones = false;
        host.advance(5000);
        // Once the lock answers normally, one more request fills the list with two rows.
        assertEquals(4, heard(host, "<op 5"));
        assertEquals(2, rows(host).size());
        ICommunicationObserver list = (ICommunicationObserver) ((AppCompatActivity) host.current())
                .getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        // Records are fed straight to the list fragment's onDataReceived, as if the lock had sent
        // them. Of these five, only the ones for hex 0A (10) and 26 (38) add ids.
        for (String record : new String[]{"U03:000000", "U0A:BBCCDD", "X0B:112233", "U0C:4455", "O26:EEFF11:0201"})
            list.onDataReceived(record.getBytes());
        assertEquals(Arrays.asList("1 " + word("actAdmin"), "2 NONAME", "10 NONAME"), rows(host));
        assertEquals(Arrays.asList(1, 2, 10, 38, 39, 40), new ArrayList<>(stored().keySet()));
        assertEquals("259", stored().get(38).get("user_counter"));

        host.pressBack();
        // Without admin rights, no list request goes out, no rows appear and the top progress bar
        // stays hidden.
        UtopicDevice.SelectedUtopicDevice.setAdminity(false);
        host.click(R.id.lytUsersFragment);
        host.advance(3000);
        assertEquals(4, heard(host, "<op 5"));
        assertTrue(rows(host).isEmpty());
        assertEquals(View.INVISIBLE, host.current().findViewById(R.id.pbTop).getVisibility());
    }
}
