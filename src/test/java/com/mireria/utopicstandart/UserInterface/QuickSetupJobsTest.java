/*
 * Drives the quick setup wizard end to end under Robolectric through a Host that clicks views,
 * advances the clock and keeps the lock object whose received frames pile up in heard. openWizard
 * learns a lock and walks from the settings screens into QuickSetupActivity, and toTestLock plays
 * the shared opening steps up to the test-lock panel. Each test then goes on from there and checks
 * which panel is visible after every click or timed wait, which frames the lock heard since a
 * saved index, and that the connection is still up at the end.
 */
package com.mireria.utopicstandart.UserInterface;

import android.view.View;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.Control.ControlNavigationActivity;
import com.mireria.utopicstandart.UserInterface.Control.QuickSetupActivity;
import com.mireria.utopicstandart.UserInterface.Control.SettingsNavigationActivity;
import com.mireria.utopicstandart.UtopicApi.DeviceSettings;
import com.mireria.utopicstandart.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mireria.utopicstandart.UserInterface.AppSteps.heard;
import static com.mireria.utopicstandart.UserInterface.AppSteps.icon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The quick setup wizard against the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuickSetupJobsTest {

    /**
     * type and onKey are set before learnLock so the learnt lock already carries them; onKey
     * decides whether the key steps follow the lock test, as onKeyLockIsCalibratedWithTheKeySteps
     * shows.
     */
    private static Host openWizard(boolean onKey) {
        Host host = AppSteps.startToScan();
        host.lock.type = "ND";
        host.lock.onKey = onKey;
        AppSteps.learnLock(host, "Door");
        host.click(R.id.btnSettings);
        host.click(R.id.action_knob_settings);
        host.click(R.id.lytSetupWizard);
        assertTrue(host.current() instanceof QuickSetupActivity);
        return host;
    }

    /**
     * Checks only that the given panel is VISIBLE; it does not check that the other panels are
     * hidden.
     */
    private static void panel(Host host, int id) {
        assertEquals(View.VISIBLE, host.current().findViewById(id).getVisibility());
    }

    /** Mounting confirmed, right-hand door, rotations learnt: ends on the test-lock panel. */
    private static void toTestLock(Host host) {
        panel(host, R.id.lytMontage);
        host.click(R.id.btnMontageOk);
        host.advance(1000);
        panel(host, R.id.lytSetLockingDirection);
        // Saving the current size lets heard(host, from) return only the frames sent after this
        // point, joined with commas.
        int from = host.lock.heard.size();
        host.click(R.id.btnSetLockingDirectionRight);
        host.advance(1000);
        panel(host, R.id.lytOpenDoor);
        assertEquals(R.drawable.qs_right_open, icon(host.current().findViewById(R.id.imgOpenDoor)));
        assertEquals("<op 4>,<op 4>", heard(host, from));
        from = host.lock.heard.size();
        host.click(R.id.btnOpenDoor);
        panel(host, R.id.lytAdjustingNumberOfRotation);
        // 17500 ms lets the rotation panel finish by itself; it ends with three frames heard.
        host.advance(17500);
        panel(host, R.id.lytTestLockStart);
        assertEquals("<op 6>,<op 6>,<op 6>", heard(host, from));
    }

    @Test
    public void wizardRunsToTheEndOnAPlainLockAndKeepsTheLink() {
        Host host = openWizard(false);
        toTestLock(host);
        // right-hand door: CCW saved and pushed with GET_INFORMATION (flag bit 1)
        assertEquals(DeviceSettings.MotorDirection.CCW,
                Database.getInstance().getBarrelSettings(UtopicDevice.SelectedUtopicDevice.getMacId()).getMotorDirection());
        // Bit 0x2 of the lock's flags is set for a right-hand door; the left-hand run in
        // wizardStepsBackRestartsAndStops expects it clear.
        assertEquals(0x2, host.lock.flags & 0x2);
        int from = host.lock.heard.size();
        host.click(R.id.btnTestLockStart);
        host.advance(5000);
        panel(host, R.id.lytTestLockCheck);
        assertEquals("CL", host.lock.lockState);
        host.click(R.id.btnTestLockCheckOk);
        host.advance(2000);
        panel(host, R.id.lytResult);
        // Confirming the test moves the lock from CL to OP, which the next line checks.
        assertEquals("<op 1>,<op 1>,<op 0>,<op 0>,<op 0>", heard(host, from));
        assertEquals("OP", host.lock.lockState);
        assertTrue(CommunicationManager.getInstance().isConnected());
        host.click(R.id.btnResult);
        assertTrue(host.current() instanceof ControlNavigationActivity);
    }

    @Test
    public void onKeyLockIsCalibratedWithTheKeySteps() {
        Host host = openWizard(true);
        toTestLock(host);
        host.click(R.id.btnTestLockStart);
        host.advance(5000);
        host.click(R.id.btnTestLockCheckOk);
        host.advance(2000);
        panel(host, R.id.lytKeyIn);
        int from = host.lock.heard.size();
        host.click(R.id.btnKeyIn);
        host.advance(3000);
        panel(host, R.id.lytKeyOutAndRotate);
        host.click(R.id.btnKeyOutAndRotateOk);
        host.advance(1000);
        panel(host, R.id.lytKeyOpenCloseTest);
        host.advance(11000);
        panel(host, R.id.lytKeyAskForLocked);
        // The key steps send three [KO] frames, then three of each of two ops; none of these is
        // heard before btnKeyIn.
        assertEquals("[KO],[KO],[KO],<op 0>,<op 0>,<op 0>,<op 1>,<op 1>,<op 1>", heard(host, from));
        host.click(R.id.btnKeyAskForLockedOk);
        host.advance(1000);
        panel(host, R.id.lytKeyReInRotate);
        host.click(R.id.btnKeyReInRotateOk);
        host.advance(1000);
        panel(host, R.id.lytKeyReOut);
        // a step back from any key step goes to the key-in step
        host.click(R.id.btnNavBack);
        panel(host, R.id.lytKeyIn);
        // A second step back leaves the key steps altogether and returns to the lock-check panel,
        // so the key run starts again from key-in.
        host.click(R.id.btnNavBack);
        panel(host, R.id.lytTestLockCheck);
        host.click(R.id.btnTestLockCheckOk);
        host.advance(2000);
        host.click(R.id.btnKeyIn);
        host.advance(3000);
        host.click(R.id.btnKeyOutAndRotateOk);
        host.advance(12000);
        // Answering that the lock is not locked ends on the error panel, and the link must still
        // be up.
        host.click(R.id.btnKeyAskForLockedWrong);
        host.advance(1000);
        panel(host, R.id.lytTestResultError);
        assertTrue(CommunicationManager.getInstance().isConnected());
    }

    @Test
    public void wizardStepsBackRestartsAndStops() {
        Host host = openWizard(false);
        // Cancelling on the mounting panel returns to settings; opening the wizard again starts at
        // mounting.
        host.click(R.id.btnMontageCancel);
        assertTrue(host.current() instanceof SettingsNavigationActivity);
        host.click(R.id.action_knob_settings);
        host.click(R.id.lytSetupWizard);

        host.click(R.id.btnMontageOk);
        host.advance(1000);
        // Back from the locking-direction panel returns to mounting.
        host.click(R.id.btnNavBack);
        panel(host, R.id.lytMontage);
        toTestLock(host);
        // the timed panel ignores a step back
        host.click(R.id.btnNavBack);
        panel(host, R.id.lytOpenDoor);
        // Back from the test-lock start went to the open-door panel, so the rotations are learnt
        // again, and a back press on that timed panel leaves it in place.
        host.click(R.id.btnOpenDoor);
        host.click(R.id.btnNavBack);
        panel(host, R.id.lytAdjustingNumberOfRotation);
        host.advance(17500);
        host.click(R.id.btnTestLockStart);
        host.advance(5000);
        int from = host.lock.heard.size();
        host.click(R.id.btnTestLockCheckWrong);
        host.advance(1000);
        panel(host, R.id.lytTestResultError);
        // A wrong answer on the lock check sends three frames of one op and shows the error panel.
        assertEquals("<op 0>,<op 0>,<op 0>", heard(host, from));
        // Restart returns to mounting, and this time the left-hand door is chosen.
        host.click(R.id.btnRestartTest);
        host.advance(1000);
        panel(host, R.id.lytMontage);
        host.click(R.id.btnMontageOk);
        host.advance(1000);
        host.click(R.id.btnSetLockingDirectionLeft);
        host.advance(1000);
        assertEquals(R.drawable.qs_left_open, icon(host.current().findViewById(R.id.imgOpenDoor)));
        // For a left-hand door bit 0x2 of the flags is clear.
        assertEquals(0, host.lock.flags & 0x2);
        host.click(R.id.btnOpenDoor);
        host.advance(17500);
        host.click(R.id.btnTestLockStart);
        host.advance(5000);
        host.click(R.id.btnTestLockCheckWrong);
        host.advance(1000);
        // The error button leaves the wizard for settings, and the link stays up.
        host.click(R.id.btnTestResultError);
        assertTrue(host.current() instanceof SettingsNavigationActivity);
        assertTrue(CommunicationManager.getInstance().isConnected());
    }
}
