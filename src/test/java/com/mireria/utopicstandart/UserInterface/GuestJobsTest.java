/*
 * Robolectric tests of the guest screen, where a one-time code is entered and the app looks for a
 * lock and asks it to unlock. Some tests reach the screen through the Host harness (guestScreen,
 * fromScan), others build OtpUserActivity directly with a list of found addresses and window
 * focus, which starts the clipboard check. The screen runs on a Timer, so outcomes are awaited in
 * real time through result(), which polls for one of four result dialogs. The tests cover the
 * clipboard offer, denial, a link lost after WAIT and a retry, success, reuse of a used code, and
 * locks that are not found or never connect.
 */
package com.mireria.utopicstandart.UserInterface;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.OtpUser.OtpUserActivity;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mireria.utopicstandart.UserInterface.AppSteps.text;
import static com.mireria.utopicstandart.UserInterface.AppSteps.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The guest's unlock screen, and the rules of clipboard detection and of the unlock's outcomes. */
@RunWith(RobolectricTestRunner.class)
public class GuestJobsTest {

    /**
     * Puts plain text on the system clipboard, which the guest screen reads when it gains focus.
     */
    private static void copy(String text) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("code", text));
    }

    /** A returning user starts the app (the lock of an earlier run, or a new one) and opens the guest screen. */
    private static Host guestScreen(LockStandIn lock) {
        // The first-use flag is cleared and the language fixed to 1 before launch, so the app
        // starts as for a returning user.
        SharedPreferencesControl.setDefaultsB("FIRST_USE_APP", false, RuntimeEnvironment.getApplication());
        SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 1, RuntimeEnvironment.getApplication());
        Host host = Host.launch(lock);
        host.advance(7000);
        return fromScan(host);
    }

    private static Host fromScan(Host host) {
        assertTrue(host.current() instanceof ScanActivity);
        host.click(R.id.btnUseOtpCode);
        host.advance(7000);
        assertTrue(host.current() instanceof OtpUserActivity);
        return host;
    }

    private static String message(AlertDialog dialog) {
        // Tolerates a null dialog, for tests in which no dialog may have been shown.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits (real time: the screen runs on a Timer) for the result dialog and returns its message. */
    private static String result(Host host) {
        List<String> results = Arrays.asList(word("actOtpSuccess"), word("actInvalidCode"), word("actOtpDenied"), word("actNotFound"));
        // Polls up to 300 times at 50 ms, about 15 s of real time, and returns null if no result
        // dialog shows.
        for (int i = 0; i < 300; i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && results.contains(message(dialog)))
                return message(dialog);
            host.advanceReal(50);
        }
        return null;
    }

    private static void start(Host host, String code) {
        ((EditText) host.current().findViewById(R.id.edtOtpCode)).setText(code);
        host.click(R.id.btnStartOtp);
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The main looper is idled so the button's click handler has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFirstFocusOffersTheCodeOfACopiedShareText() {
        // The copied text is the share message around the code; the code follows the colon.
        copy(word("actOtpDearGuest") + " , " + word("actOtpYouCanUseFollowing") + ": 0123456789ABCDEF2\r\n\r\n" + word("actOtpCodeValid"));
        Host host = guestScreen(null);
        assertEquals(word("actAskUseCopyboard"), message(ShadowAlertDialog.getLatestAlertDialog()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0123456789ABCDEF2", text(host, R.id.edtOtpCode));
    }

    @Test
    public void aGuestUnlocksWithACodeFromTheApp() throws InterruptedException {
        Host admin = UsersJobsTest.openUsersTab(false);
        String code = UsersJobsTest.generateGuestCode(admin);
        admin.advance(3000);
        LockStandIn lock = admin.lock;

        // With user 0x28's limit all zeros, the unlock is denied.
        lock.user(0x28).limit = "00000000000000";
        Host guest = guestScreen(lock);
        start(guest, code);
        assertEquals(word("actOtpDenied"), result(guest));
        // The unlock operation must be the message right after the first "[WT]".
        assertTrue(lock.heard.get(lock.heard.indexOf("[WT]") + 1).startsWith("<op 0 cid"));
        press(AlertDialog.BUTTON_POSITIVE);
        guest.advance(500);

        lock.user(0x28).limit = "7F000000000000";
        fromScan(guest);
        start(guest, code);
        while (!CommunicationManager.getInstance().isConnected())
            guest.advanceReal(50);
        // the lock goes out of range right after WAIT, before the code reaches it
        while (lock.heard.lastIndexOf("[WT]") == lock.heard.indexOf("[WT]")) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        lock.dropLink();
        assertEquals(word("actNotFound"), result(guest));
        assertEquals(word("actTryAgain"), ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(word("actOtpSuccess"), result(guest));
        assertEquals("OP", lock.lockState);
        press(AlertDialog.BUTTON_POSITIVE);
        guest.advance(500);

        fromScan(guest);
        start(guest, code);
        // The same code, after it has unlocked once, is answered as invalid.
        assertEquals(word("actInvalidCode"), result(guest));
    }

    @Test
    public void backOnTheGuestScreenReturnsToTheScan() {
        Host host = guestScreen(null);
        host.click(R.id.btnNavBack);
        // Back from the guest screen returns to scan within 1.2 s, with no link left open.
        host.advance(1200);
        assertTrue(host.current() instanceof ScanActivity);
        assertFalse(CommunicationManager.getInstance().isConnected());
    }

    private static OtpUserActivity screen(Host host, String... macs) {
        // The extra holds the addresses the screen treats as found locks.
        Intent intent = new Intent(host.current(), OtpUserActivity.class)
                .putStringArrayListExtra("mBleOtpFoundDevices", new ArrayList<>(Arrays.asList(macs)));
        return Robolectric.buildActivity(OtpUserActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    private static long offers() {
        // Counts every clipboard-offer dialog shown so far in the test, so each new screen can be
        // checked for adding one.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && word("actAskUseCopyboard").equals(message((AlertDialog) d))).count();
    }

    @Test
    public void clipboardOffersOnlyA17CharacterCodeOrUpperCaseHexAfterAColon() {
        Host host = AppSteps.startToScan();
        copy("abcdefghijklmnopq");
        OtpUserActivity exact = screen(host, LockStandIn.ADDRESS);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("abcdefghijklmnopq", ((EditText) exact.findViewById(R.id.edtOtpCode)).getText().toString());
        // A second focus on the same screen does not offer the code again.
        exact.onWindowFocusChanged(true);
        assertEquals(1, offers());

        // None of these adds an offer: lowercase hex after a colon, 16 hex characters after a
        // colon, and uppercase with no colon. The count stays at 1.
        for (String text : new String[]{"code: 0123456789abcdef2 ok", "code: 0123456789ABCDEF", "0123456789ABCDEF2 "}) {
            copy(text);
            screen(host, LockStandIn.ADDRESS);
            assertEquals(text, 1, offers());
        }
    }

    @Test
    public void aCodeOfAnotherLengthDoesNothingAndNoLockFoundFails() {
        Host host = AppSteps.startToScan();
        copy("");
        OtpUserActivity noLocks = screen(host);
        ((EditText) noLocks.findViewById(R.id.edtOtpCode)).setText("0123456789ABCDEF");
        // A 16-character code does nothing and shows no dialog.
        noLocks.findViewById(R.id.btnStartOtp).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) noLocks.findViewById(R.id.edtOtpCode)).setText(" 0123456789ABCDEF2 ");
        noLocks.findViewById(R.id.btnStartOtp).performClick();
        assertEquals(word("actNotFound"), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void aLockThatNeverConnectsIsGivenUpForTheNext() {
        Host host = AppSteps.startToScan();
        copy("");
        OtpUserActivity otp = screen(host, "00:11:22:33:44:55", LockStandIn.ADDRESS);
        ((EditText) otp.findViewById(R.id.edtOtpCode)).setText("0123456789ABCDEF2");
        otp.findViewById(R.id.btnStartOtp).performClick();
        host.advanceReal(6000);
        assertEquals(word("actInvalidCode"), result(host));
    }
}
