/*
 * Robolectric tests of the lock settings tab, the day-mode schedule and the advanced settings.
 * Each one sets the type, version, key mode or stored values on host.lock before learning, taps
 * rows and switches, and checks what the lock ends up holding. Most settings are not sent when
 * they change: they reach the lock only with the next lock command, so lockFromControl goes back
 * to control, locks fully and then lets the flags and settings byte be compared. The day-mode
 * schedule is the exception and is sent when its screen is left. Other rows send their own
 * commands at once, seen as bracketed strings in host.lock.heard, and the selected device's H
 * value follows the RF and button modes.
 */
package com.mireria.utopicstandart.UserInterface;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.Control.ControlNavigationActivity;
import com.mireria.utopicstandart.UserInterface.Control.QuickSetupActivity;
import com.mireria.utopicstandart.UserInterface.Control.SettingsNavigationActivity;
import com.mireria.utopicstandart.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.mireria.utopicstandart.UserInterface.AppSteps.heard;
import static com.mireria.utopicstandart.UserInterface.AppSteps.pickTime;
import static com.mireria.utopicstandart.UserInterface.AppSteps.word;
import static com.mireria.utopicstandart.UserInterface.AppSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock settings tab, day mode and advanced settings, against the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockSettingsJobsTest {

    /** A lock of the given type and version, learnt, with its settings tab open. */
    private static Host openSettings(String type, int version, boolean onKey) {
        // The type, version and key mode are set before learning so the app reads them from the
        // lock during learning.
        Host host = AppSteps.startToScan();
        host.lock.type = type;
        host.lock.version = version;
        host.lock.onKey = onKey;
        AppSteps.learnLock(host, "Door");
        host.click(R.id.btnSettings);
        host.click(R.id.action_knob_settings);
        return host;
    }

    private static View view(Host host, int id) {
        return host.current().findViewById(id);
    }

    private static boolean shown(Host host, int id) {
        return view(host, id).getVisibility() == View.VISIBLE;
    }

    private static int color(Host host, int colorId) {
        // Resolves the colour resource the app uses to grey out a button that has reached its
        // limit.
        return host.current().getResources().getColor(colorId);
    }

    /** Back to the control screen, then "lock fully": the settings ride in that frame. */
    private static void lockFromControl(Host host) {
        host.click(R.id.btnNavBack);
        assertTrue(host.current() instanceof ControlNavigationActivity);
        // Counts what the lock heard before the tap, so heard(host, from) returns only the
        // messages sent after it.
        int from = host.lock.heard.size();
        host.click(R.id.btnLockFull);
        host.advance(1000);
        // The first message after the tap must be the lock command that carries the settings.
        assertTrue(heard(host, from).startsWith("<op 1>"));
    }

    @Test
    public void settingsTabRowsReachTheLockInTheNextLockCommand() {
        // the version's digits are no type: a version with a '2' keeps the ND lock's packing
        Host host = openSettings("ND", 92, false);
        assertEquals(word("actLockWithDelayHeader"), text(host, R.id.swNightMode));
        assertTrue(shown(host, R.id.lytLockingType) && shown(host, R.id.lytSetupWizard) && !shown(host, R.id.lytSemiAuto));
        assertFalse(shown(host, R.id.lytAutoDetails));
        // Turning auto-lock on reveals its duration controls.
        host.click(R.id.swAutoLockMode);
        assertTrue(shown(host, R.id.lytAutoDetails));
        // The duration moves in 15 s steps between 15 and 60 s from the 45 s default. Four
        // increases stop at 60 and grey out Increase, four decreases stop at 15 and grey out
        // Decrease, and one more increase gives 30.
        for (int i = 0; i < 4; i++)
            host.click(R.id.btnIncrease);
        assertEquals("60 " + word("actSecondShort"), text(host, R.id.txtAutoLockingDuration));
        assertEquals(color(host, R.color.actionbar_opacity), ((Button) view(host, R.id.btnIncrease)).getCurrentTextColor());
        for (int i = 0; i < 4; i++)
            host.click(R.id.btnDecrease);
        assertEquals("15 " + word("actSecondShort"), text(host, R.id.txtAutoLockingDuration));
        assertEquals(color(host, R.color.actionbar_opacity), ((Button) view(host, R.id.btnDecrease)).getCurrentTextColor());
        assertEquals(color(host, R.color.buttonTextColor), ((Button) view(host, R.id.btnIncrease)).getCurrentTextColor());
        host.click(R.id.btnIncrease);
        assertEquals("30 " + word("actSecondShort"), text(host, R.id.txtAutoLockingDuration));
        host.click(R.id.rbFull);
        host.click(R.id.swNightMode);

        lockFromControl(host);
        // buzzer (factory default) + delayed lock; autolock on clears bit 3 on a UT_R lock
        assertEquals(0x5, host.lock.flags);
        // 30 s, FULL, motor power HIGH (factory default)
        assertEquals(0x35, host.lock.settingsByte);
    }

    @Test
    public void dayModeScheduleIsShownEditedAndSentOnBack() {
        Host host = AppSteps.startToScan();
        // The lock's stored schedule before learning. The asserts show it as 08:00 to 12:30 on
        // Fridays, with no second interval.
        host.lock.dayTimes = "085200001F";
        AppSteps.learnLock(host, "Door");
        host.click(R.id.btnSettings);
        host.click(R.id.action_knob_settings);
        assertEquals(word("actEnabled"), text(host, R.id.txtDayModeStatus));
        host.click(R.id.lytDayModes);
        assertEquals("08:00", text(host, R.id.txtFirstIntervalStart));
        assertEquals("12:30", text(host, R.id.txtFirstIntervalEnd));
        assertFalse(shown(host, R.id.lytSecondInterval));
        assertTrue(view(host, R.id.btnFriday).isSelected() && !view(host, R.id.btnSaturday).isSelected());
        assertNull("no tint covers the selected and unselected backgrounds", view(host, R.id.btnFriday).getBackgroundTintList());

        // pickTime's last argument 1 gives :30 minutes, as the later "23:30" and "07:30" show.
        pickTime(host, R.id.lytFirstIntervalStart, R.id.tpDayMode, 7, 1);
        host.click(R.id.lytSecondIntervalHeader);
        pickTime(host, R.id.lytSecondIntervalStart, R.id.tpDayMode, 20, 0);
        pickTime(host, R.id.lytSecondIntervalEnd, R.id.tpDayMode, 23, 1);
        host.click(R.id.btnSaturday);
        assertEquals("23:30", text(host, R.id.txtSecondIntervalEnd));
        host.pressBack();
        // Leaving the screen sends the whole schedule once as "[SL…]", and the lock stores it.
        assertTrue(host.lock.heard.contains("[SL475220633F]"));
        assertEquals("475220633F", host.lock.dayTimes);

        // back on the tab, which asks again: reopening shows what the lock now holds
        assertEquals(word("actEnabled"), text(host, R.id.txtDayModeStatus));
        // The screen opens again with the times now held by the lock.
        host.click(R.id.lytDayModes);
        assertEquals("07:30", text(host, R.id.txtFirstIntervalStart));
        assertEquals("20:00", text(host, R.id.txtSecondIntervalStart));
        assertTrue(shown(host, R.id.lytSecondInterval) && view(host, R.id.btnSaturday).isSelected());
    }

    @Test
    public void dayModeOffAndCollapsedIntervalSendZeros() {
        Host host = AppSteps.startToScan();
        host.lock.dayTimes = "0852630001";
        AppSteps.learnLock(host, "Door");
        host.click(R.id.btnSettings);
        host.click(R.id.action_knob_settings);
        host.click(R.id.lytDayModes);
        // a leading 6 is hour 2x and :30; a second interval is shown when it is not all zero
        assertEquals("23:30", text(host, R.id.txtSecondIntervalStart));
        assertTrue(shown(host, R.id.lytSecondInterval) && ((CompoundButton) view(host, R.id.swDayMode)).isChecked());
        // Collapsing the second interval clears it, so the schedule sent on back has zeros in its
        // place.
        host.click(R.id.lytSecondIntervalHeader);
        host.pressBack();
        assertEquals("0852000001", host.lock.dayTimes);

        host.click(R.id.lytDayModes);
        // Switching day mode off zeroes every time field. Only the trailing "01" is kept.
        host.click(R.id.swDayMode);
        host.pressBack();
        assertEquals("0000000001", host.lock.dayTimes);
        assertEquals(word("actDisabled"), text(host, R.id.txtDayModeStatus));
        host.click(R.id.lytDayModes);
        assertFalse(((CompoundButton) view(host, R.id.swDayMode)).isChecked());
        assertFalse(shown(host, R.id.lytDayModeDetails));

        // the lock locking itself while the tab is open reports its state, which is no day-times reply
        host.pressBack();
        // Auto-lock on and full locking. After the 46 s wait this lets the lock lock itself while
        // the settings tab is open.
        host.click(R.id.swAutoLockMode);
        host.click(R.id.rbFull);
        lockFromControl(host);
        host.click(R.id.btnOpen);
        host.click(R.id.btnSettings);
        host.click(R.id.action_knob_settings);
        host.advance(46000);
        // The lock is now closed. Its state report must not be read as a day-mode reply, so the
        // status stays disabled.
        assertEquals("CL", host.lock.lockState);
        assertEquals(word("actDisabled"), text(host, R.id.txtDayModeStatus));
        host.click(R.id.lytDayModes);
        assertFalse(((CompoundButton) view(host, R.id.swDayMode)).isChecked());
    }

    @Test
    public void wizardAndAdvancedRowsOpenTheirScreensAndBackReturns() {
        Host host = openSettings("NA", 90, false);
        host.click(R.id.lytSetupWizard);
        // The wizard row opens the quick setup screen, and its back button returns to the settings
        // screen.
        assertTrue(host.current() instanceof QuickSetupActivity);
        host.click(R.id.btnNavBack);
        assertTrue(host.current() instanceof SettingsNavigationActivity);

        host.click(R.id.action_knob_settings);
        // The advanced header swaps the tab's content for the advanced rows. Back returns to the
        // normal rows.
        host.click(R.id.lytAdvancedSettingsHeader);
        assertEquals(word("actBuzzerSwitch"), text(host, R.id.swBuzzer));
        host.pressBack();
        assertEquals(word("actAutoLockHeader"), text(host, R.id.swAutoLockMode));
        assertTrue(shown(host, R.id.lytAdvancedSettingsHeader));
    }

    @Test
    public void advancedRowsReachTheLockInTheNextLockCommand() {
        Host host = openSettings("ND", 90, false);
        host.click(R.id.lytAdvancedSettingsHeader);
        host.click(R.id.swBuzzer);
        host.click(R.id.swMotorDirection);

        // Four decreases reach the lowest power, "very low", and grey out the button. One increase
        // gives "low".
        for (int i = 0; i < 4; i++)
            host.click(R.id.btnPwmDecrease);
        assertEquals(word("actVeryLow"), text(host, R.id.txtPwmDuration));
        assertEquals(color(host, R.color.actionbar_opacity), ((Button) view(host, R.id.btnPwmDecrease)).getCurrentTextColor());
        host.click(R.id.btnPwmIncrease);
        assertEquals(word("actLow"), text(host, R.id.txtPwmDuration));
        assertFalse(shown(host, R.id.lytPowerHolder));
        // Power hold is offered only for the coreless motor type.
        host.click(R.id.rbMotorTypeCoreless);
        assertTrue(shown(host, R.id.lytPowerHolder));
        host.click(R.id.swPowerHolder);
        // the latch time is saved when the finger lifts
        SeekBar latch = (SeekBar) view(host, R.id.sbLatchHoldTime);
        SeekBar.OnSeekBarChangeListener finger = shadowOf(latch).getOnSeekBarChangeListener();
        // The latch time is saved only between the start and stop of a touch. Progress 2 shows as
        // 6 s and is stored on the lock as 2.
        finger.onStartTrackingTouch(latch);
        latch.setProgress(2);
        assertEquals("6 " + word("actSecondShort"), text(host, R.id.txtLatchTimeValue));
        finger.onStopTrackingTouch(latch);

        host.pressBack();
        lockFromControl(host);
        // buzzer off, CCW, no delayed lock, autolock off (bit 3); latch 6 s
        assertEquals(0xA, host.lock.flags);
        assertEquals(2, host.lock.latch);
        // 45 s single (factory default), power LOW, power hold, coreless
        assertEquals(0xD2, host.lock.settingsByte);

        // a normal motor hides and clears power hold
        host.click(R.id.btnSettings);
        host.click(R.id.action_knob_settings);
        host.click(R.id.lytAdvancedSettingsHeader);
        assertTrue(((CompoundButton) view(host, R.id.swPowerHolder)).isChecked());
        // Going back to a normal motor both hides power hold and clears it, so the next lock
        // command sends 0x12 in place of 0xD2.
        host.click(R.id.rbMotorTypeNormal);
        assertFalse(shown(host, R.id.lytPowerHolder) || ((CompoundButton) view(host, R.id.swPowerHolder)).isChecked());
        host.pressBack();
        lockFromControl(host);
        assertEquals(0x12, host.lock.settingsByte);
    }

    @Test
    public void adjustTurnsAndKeyOutRotationSendTheirCommands() {
        Host host = openSettings("ND", 90, true);
        host.click(R.id.lytAdvancedSettingsHeader);
        int from = host.lock.heard.size();
        host.click(R.id.btnAdjustTurnNumber);
        // The adjust dialog shows and "<op 0>" goes out at once. After 7.5 s two "<op 6>" follow
        // and the dialog has closed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("<op 0>", heard(host, from));
        host.advance(7500);
        assertEquals("<op 0>,<op 6>,<op 6>", heard(host, from));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertTrue(shown(host, R.id.lytKeyOutRotationSettings));
        from = host.lock.heard.size();
        // Setting key-out rotation sends "[KO]" twice.
        host.click(R.id.btnSetKeyOutRotation);
        assertEquals("[KO],[KO]", heard(host, from));
    }

    @Test
    public void rfAndButtonModesChangeTheLockAndTheKeptHValue() {
        Host host = openSettings("ND", 90, true);
        host.click(R.id.lytAdvancedSettingsHeader);
        assertEquals("D0KS", UtopicDevice.SelectedUtopicDevice.getHvalue());
        assertTrue(shown(host, R.id.lytRfMode) && shown(host, R.id.lytButtonMode));
        int from = host.lock.heard.size();
        host.click(R.id.swRfMode);
        // Switching the RF mode sends "[RFL]" and turns the H value's last letter from S to L.
        assertEquals("D0KL", UtopicDevice.SelectedUtopicDevice.getHvalue());
        host.click(R.id.rbButtonModeB02);
        assertEquals("[RFL],[BM2]", heard(host, from));
        // Button mode B02 sends "[BM2]" and puts 2 in the H value's second character.
        assertEquals("D2KL", UtopicDevice.SelectedUtopicDevice.getHvalue());
        // The B2 text's first two lines, joined without the break, are what this radio text is
        // expected to show.
        String[] b2 = word("actSmartLockKeySettingB2").split("\n");
        assertEquals(b2[0] + b2[1], text(host, R.id.rbTextModeB00));
        assertTrue(host.lock.rfLong);
        assertEquals('2', host.lock.buttonMode);

        host.click(R.id.action_device_info);
        // The device info tab shows the button mode now held, "B02".
        assertEquals("B02", text(host, R.id.txtButtonMode));
    }

    @Test
    public void rfAndButtonModesWorkOnAnOnKeyLockOfAnotherType() {
        // A "UA" lock with on-key set also shows the RF and button mode rows. Mode B01 gives
        // "[BM1]" and "D1KL".
        Host host = openSettings("UA", 90, true);
        host.click(R.id.lytAdvancedSettingsHeader);
        assertTrue(shown(host, R.id.lytRfMode) && shown(host, R.id.lytButtonMode));
        int from = host.lock.heard.size();
        host.click(R.id.swRfMode);
        host.click(R.id.rbButtonModeB01);
        assertEquals("[RFL],[BM1]", heard(host, from));
        assertEquals("D1KL", UtopicDevice.SelectedUtopicDevice.getHvalue());
    }

    @Test
    public void lockTypeDecidesTheRowsAndHowSettingsArePacked() {
        Host host = openSettings("N2", 90, false);
        // "N2" shows the semi-auto and auto rows and hides the wizard.
        assertTrue(shown(host, R.id.lytSemiAuto) && shown(host, R.id.lytAuto) && !shown(host, R.id.lytSetupWizard));
        host.click(R.id.swSemiAuto);
        host.click(R.id.swAutoLockMode);
        host.click(R.id.lytAdvancedSettingsHeader);
        assertTrue(shown(host, R.id.lytPwm) && shown(host, R.id.lytMotorType) && !shown(host, R.id.lytRfMode));
        host.pressBack();
        lockFromControl(host);
        // a type with a '2': semi-auto on clears flag bit 3, autolock on sets settings bit 3
        assertEquals(0x1, host.lock.flags);
        assertEquals(0x3A, host.lock.settingsByte);

        // A lower version, read again when the tab opens anew, hides the auto row and the power,
        // motor type and waiting time rows.
        host.lock.version = 80;
        host.click(R.id.btnSettings);
        host.click(R.id.action_knob_settings);
        assertFalse(shown(host, R.id.lytAuto));
        host.click(R.id.lytAdvancedSettingsHeader);
        assertFalse(shown(host, R.id.lytPwm) || shown(host, R.id.lytMotorType) || shown(host, R.id.lytWaitingTime));

        host.lock.type = "UR";
        // A type change takes effect only after leaving the tab and opening it again. "UR" hides
        // night mode and semi-auto.
        host.click(R.id.action_device_info);
        host.click(R.id.action_knob_settings);
        assertFalse(shown(host, R.id.lytNightMode) || shown(host, R.id.lytSemiAuto));
        host.lock.type = "UA";
        host.click(R.id.action_device_info);
        host.click(R.id.action_knob_settings);
        // "UA" shows the delayed-lock label, hides the locking type, and keeps only power among
        // the advanced rows checked here.
        assertEquals(word("actLockWithDelayHeader"), text(host, R.id.swNightMode));
        assertFalse(shown(host, R.id.lytLockingType));
        host.click(R.id.lytAdvancedSettingsHeader);
        assertFalse(shown(host, R.id.lytMotorType) || shown(host, R.id.lytWaitingTime) || shown(host, R.id.lytRfMode));
        assertTrue(shown(host, R.id.lytPwm));
    }
}
