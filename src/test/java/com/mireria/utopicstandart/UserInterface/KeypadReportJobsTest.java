/*
 * Robolectric tests that drive the app from learning a lock through Users to the keypad user and
 * its five code templates, then through creating, sharing, renaming and deleting keypad codes and
 * paging through the reports tab. Each test builds its own Host with AppSteps, taps views by id,
 * advances the fake clock so posted work runs, and then checks three things: the screen, the
 * Database singleton for the selected device's MAC, and the commands and state recorded on
 * host.lock. The private steps at the end chain in a fixed order: toKeypadUser ends on the
 * template list, open picks a template, create taps Create and closes the dialog, and toRecords
 * steps back to the records list.
 */
package com.mireria.utopicstandart.UserInterface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;
import com.mireria.utopicstandart.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import static com.mireria.utopicstandart.UserInterface.AppSteps.heard;
import static com.mireria.utopicstandart.UserInterface.AppSteps.icon;
import static com.mireria.utopicstandart.UserInterface.AppSteps.text;
import static com.mireria.utopicstandart.UserInterface.AppSteps.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Keypad codes, their templates and records, and the reports tab. */
@RunWith(RobolectricTestRunner.class)
public class KeypadReportJobsTest {

    @Test
    public void keypadUserOpensTheFiveTranslatedTemplates() {
        Host host = toKeypadUser();
        ListView types = host.current().findViewById(R.id.lstOtpUserTypes);
        // The template list shows the five translated names in this order, so the index given to
        // open is a position in it: 0 is the guest and 4 is the runner.
        assertEquals(words("actGuest", "actAdministrator", "actRoomService", "actMaintenance", "actRunner"), texts(types, R.id.text1));
        open(host, 4);
        assertEquals(word("actRunner"), text(host, R.id.txtInfoDeviceName));
        // The runner's code screen hides the check-in/out row. The guest test below shows it and
        // fills it from the lock.
        assertEquals(View.GONE, host.current().findViewById(R.id.lytCheckInOut).getVisibility());
    }

    @Test
    public void renamedTemplateIsStoredAndListed() {
        Host host = toKeypadUser();
        open(host, 1);
        host.click(R.id.txtInfoDeviceName);
        // The rename dialog opened by the tap on the name is the latest dialog, so its edit box
        // and OK button are read from it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtTagChange)).setText("Night porter");
        dialog.findViewById(R.id.btnOk).performClick();
        host.advance(100);
        assertEquals("Night porter", text(host, R.id.txtInfoDeviceName));
        // The new name is stored under the template's key "actAdministrator", which is the key at
        // list position 1.
        assertEquals("Night porter", templates().get("actAdministrator"));
        host.pressBack();
        // Back on the template list, row 1 shows the stored name in place of the translated one.
        assertEquals("Night porter", texts(host.current().findViewById(R.id.lstOtpUserTypes), R.id.text1).get(1));
    }

    @Test
    public void guestCheckTimesComeFromTheLockAndGoToItAtCreate() {
        Host host = toKeypadUser();
        open(host, 0);
        // Opening the guest template asks the lock with "[GZ]". The times shown come from its
        // reply: the lock holds "1411", which appears as "14:00 - 11:00".
        assertTrue(host.lock.heard.contains("[GZ]"));
        assertEquals("14:00 - 11:00", text(host, R.id.txtCheckInOut));
        host.click(R.id.lytCheckInOut);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TimePicker) dialog.findViewById(R.id.tpCheckInTime)).setHour(15);
        ((TimePicker) dialog.findViewById(R.id.tpCheckOutTime)).setHour(10);
        dialog.findViewById(R.id.btnApply).performClick();
        host.advance(100);
        assertEquals("15:00 - 10:00", text(host, R.id.txtCheckInOut));
        // Applying the picker changes only the screen. The lock keeps "1411" until Create is
        // tapped.
        assertEquals("1411", host.lock.checkInOut);
        host.click(R.id.btnCreate);
        // Create sends the new hours as "[SZ1510]". The lock then holds "1510", and the database
        // keeps "Z1510" for this MAC.
        assertTrue(host.lock.heard.contains("[SZ1510]"));
        assertEquals("1510", host.lock.checkInOut);
        assertEquals("Z1510", Database.getInstance().getCheckTimes(mac()));
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtInfo)).getText().toString();
        // The info text of the code dialog ends with the check-in and check-out lines, separated
        // by CRLF.
        assertTrue(info, info.endsWith(word("actCheckIn") + " 15:00\r\n" + word("actCheckOut") + " 10:00"));
    }

    @Test
    public void createMakesAStoredSharedCodeFromTheTemplate() {
        Host host = toKeypadUser();
        open(host, 3);
        ((RadioButton) host.current().findViewById(R.id.rbUsageTypeSingle)).setChecked(true);
        host.click(R.id.btnCreate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String code = ((TextView) dialog.findViewById(R.id.txtCode)).getText().toString();
        Calendar today = Calendar.getInstance();
        // The expected code comes from the same generator with the lock's keypad key, template
        // index 3, false for single use, a one-day span and today as a two-digit year with a
        // 1-based month. The app must therefore pass exactly these arguments.
        assertEquals(UtopicApiMessageAdapter.createKeypadTemproraryAccessCode(keypadKey(host), 3, false, 1,
                today.get(Calendar.YEAR) - 2000, today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)), code);
        assertTrue(code.matches("\\d{8}"));
        assertEquals(word("actGeneratedPasswordForGuest"), ((TextView) dialog.findViewById(R.id.txtHeader)).getText().toString());
        List<HashMap<String, String>> records = Database.getInstance().getOtpRecords(mac());
        assertEquals(1, records.size());
        // The one stored record holds the template key, the code, and today and tomorrow in
        // dd.MM.yyyy as start and end.
        assertEquals(Arrays.asList("actMaintenance", code, day(0), day(1)), Arrays.asList(records.get(0).get("user_tag"),
                records.get(0).get("otp_code"), records.get(0).get("user_start"), records.get(0).get("user_end")));
        assertTrue(records.get(0).get("creation_date").startsWith(day(0) + " "));
        dialog.findViewById(R.id.btnShare).performClick();
        host.advance(100);
        // Share sends a chooser: its EXTRA_INTENT carries the real send intent, and the message is
        // in that intent's EXTRA_TEXT.
        String shared = host.outsideIntents.get(0).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith(word("actDear") + " " + word("actMaintenance") + ", " + word("actYouCanUseFollowing") + ": " + code));
        assertTrue(shared.contains(word("actYouCanOnlyUseOneTime")) && shared.endsWith(word("actAfterEightDigit")));
        // Creating again with unchanged inputs gives the same code and adds no second record.
        assertEquals(code, create(host));
        assertEquals(1, Database.getInstance().getOtpRecords(mac()).size());
        ((RadioButton) host.current().findViewById(R.id.rbUsageTypeMulti)).setChecked(true);
        // Switching to multi use changes the code, and the new code is stored as a second record.
        assertNotEquals(code, create(host));
        assertEquals(2, Database.getInstance().getOtpRecords(mac()).size());
    }

    @Test
    public void deletingTheKeypadUserRemovesItOnTheLockAndInTheList() {
        Host host = toKeypadUser();
        host.setInFront(false);
        host.setInFront(true);
        host.click(R.id.btnDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.advance(1500);
        // 0x27 is user 39, so the lock drops that user, the stored name for "39" reads "NAN" and
        // only the via-app row stays in the list.
        assertTrue(host.lock.heard.contains("[DU27]"));
        assertEquals(null, host.lock.user(0x27));
        assertEquals(word("actUserDeleted"), ShadowToast.getTextOfLatestToast());
        assertEquals("NAN", Database.getInstance().getDeviceUserName(mac(), "39"));
        assertEquals(words("actViaApp"), texts(host.current().findViewById(R.id.lstUsers), R.id.txtName));
    }

    @Test
    public void recordsListShowsTheCodesNewestFirst() throws InterruptedException {
        Host host = toKeypadUser();
        open(host, 0);
        String guest = create(host);
        // Creation times are kept to the second, as the HH:mm:ss check below shows. The sleep
        // gives the two codes different times, so the newest-first order is fixed.
        Thread.sleep(1100);
        host.pressBack();
        open(host, 4);
        String runner = create(host);
        ListView list = toRecords(host);
        assertEquals(words("actRunner", "actGuest"), texts(list, R.id.txtLabel));
        assertEquals(Arrays.asList(runner, guest), texts(list, R.id.txtCode));
        // The guest record carries the check-in and check-out hours after its dates, and the
        // runner record carries bare dates.
        assertEquals(Arrays.asList(word("actTimeStart") + ": " + day(0), word("actTimeStart") + ": " + day(0) + " 14:00"), texts(list, R.id.txtStartDate));
        assertEquals(Arrays.asList(word("actTimeEnd") + ": " + day(1), word("actTimeEnd") + ": " + day(1) + " 11:00"), texts(list, R.id.txtEndDate));
        assertTrue(texts(list, R.id.txtCreationDate).get(0).matches(day(0).replace(".", "\\.") + " \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void renamingARecordStoresTheNewLabel() {
        Host host = toKeypadUser();
        open(host, 2);
        String code = create(host);
        ListView list = toRecords(host);
        List<String> labels = texts(list, R.id.txtLabel);
        // A long press opens the row's menu dialog, and the label entry in it opens the tag
        // dialog.
        longPress(list).findViewById(R.id.txtLabelUpdate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        // cancelled: the record keeps its label, and the next Edit shows it as the hint
        assertEquals(labels, texts(list, R.id.txtLabel));
        longPress(list).findViewById(R.id.txtLabelUpdate).performClick();
        Dialog tag = ShadowDialog.getLatestDialog();
        // After the cancel, the edit box hint still shows the unchanged label.
        assertEquals(labels.get(0), ((EditText) tag.findViewById(R.id.edtTagChange)).getHint().toString());
        ((EditText) tag.findViewById(R.id.edtTagChange)).setText("Room 12");
        tag.findViewById(R.id.btnOk).performClick();
        host.advance(500);
        // The records list is read again from the current screen, which is showing the renamed
        // label.
        assertEquals(Arrays.asList("Room 12"), texts(host.current().findViewById(R.id.listOtpRecord), R.id.txtLabel));
        assertEquals("Room 12", Database.getInstance().getOtpRecords(mac()).get(0).get("user_tag"));
        assertEquals(code, Database.getInstance().getOtpRecords(mac()).get(0).get("otp_code"));
    }

    @Test
    public void deletingARecordAfterTheWarningRemovesIt() {
        Host host = toKeypadUser();
        open(host, 2);
        create(host);
        ListView list = toRecords(host);
        longPress(list).findViewById(R.id.txtRecordDelete).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // Here the positive button leaves the record in place, as the count of 1 shows.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.advance(100);
        assertEquals(1, list.getAdapter().getCount());
        longPress(list).findViewById(R.id.txtRecordDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.advance(100);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(Database.getInstance().getOtpRecords(mac()).isEmpty());
    }

    @Test
    public void reportsTabListsWhatTheLockDidAndAsksTheNextPage() throws Exception {
        Host host = AppSteps.startToScan();
        for (int i = 13; i >= 0; i--)
            host.lock.reports.add(String.format("%s:%02d30%02d0324", i == 0 ? "OT02" : i % 2 == 0 ? "CR02" : "OR02", 10 + i % 10, 1 + i));
        AppSteps.learnLock(host, "Front");
        Database.getInstance().addDeviceUser(mac(), "A1B2C3", "2", "Anna", "0");
        host.click(R.id.btnSettings);
        tab(host, R.id.action_knob_settings);
        host.click(R.id.swAutoLockMode);
        host.pressBack();
        host.click(R.id.btnOpen);
        // Advancing 46 s passes the 45 s factory auto-lock delay, so the lock locks itself and
        // reports it.
        host.advance(46000);
        host.click(R.id.btnLockFull);
        host.advance(2000);
        host.click(R.id.btnSettings);
        tab(host, R.id.action_reports);
        // Opening the tab asks for the first page exactly once.
        assertEquals(1, heard(host, "<op 8 "));
        ListView list = host.current().findViewById(R.id.lstReports);
        // The first page has 16 rows: the three actions of this test plus the reports for i = 13
        // down to 1.
        assertEquals(16, list.getAdapter().getCount());
        String today = new SimpleDateFormat("dd.MM.yy").format(Calendar.getInstance().getTime());
        // The newest rows come first: the full lock, the auto-lock and the open.
        assertEquals(words("actAdmin", "actAutoLockHeader", "actAdmin"), texts(list, R.id.txtUserName).subList(0, 3));
        assertEquals(Arrays.asList(R.drawable.lock_36, R.drawable.lock_36, R.drawable.lock_open_36), icons(list).subList(0, 3));
        assertTrue(texts(list, R.id.txtTime).get(0).matches("\\d\\d:\\d\\d"));
        assertEquals(today, texts(list, R.id.txtTimeDate).get(0));
        // Row 15 is the i = 1 report. Its user 2 is the one added as Anna, and its number is the
        // position plus one.
        View anna = row(list, 15);
        assertEquals(Arrays.asList("16", "Anna", "11:30", "02.03.24"), Arrays.asList(text(anna, R.id.txtUserNumb),
                text(anna, R.id.txtUserName), text(anna, R.id.txtTime), text(anna, R.id.txtTimeDate)));
        // The screen goes to the background and comes back. The scroll that follows must still ask
        // for exactly one next page.
        host.setInFront(false);
        host.setInFront(true);
        scrollToEnd(host, list);
        assertEquals(1, heard(host, "<op 9 "));
        // The next page adds only the i = 0 report. Its "OT02" is shown as the keypad's guest
        // template.
        assertEquals(17, list.getAdapter().getCount());
        assertEquals(word("actViaKeypad") + "(" + word("actGuest") + ")", text(row(list, 16), R.id.txtUserName));
        scrollToEnd(host, list);
        // At the end of all reports, a further scroll asks for nothing more.
        assertEquals(0, heard(host, "<op A "));
        assertNotEquals("no page asked, no spinner", View.VISIBLE, host.current().findViewById(R.id.pbTop).getVisibility());
    }

    @Test
    public void aRecordLeftOutOfTheListDoesNotStopTheNextPage() throws Exception {
        Host host = AppSteps.startToScan();
        for (int i = 0; i < 20; i++)
            host.lock.reports.add(String.format("OR%02d:0905010124", i == 3 ? 0 : 1 + i % 5));
        AppSteps.learnLock(host, "Front");
        host.click(R.id.btnSettings);
        tab(host, R.id.action_reports);
        ListView list = host.current().findViewById(R.id.lstReports);
        // The first page shows 15 rows. After the next page there are 19, so one of the twenty is
        // left out and the paging still goes on.
        assertEquals(15, list.getAdapter().getCount());
        scrollToEnd(host, list);
        assertEquals(1, heard(host, "<op 9 "));
        assertEquals(19, list.getAdapter().getCount());
    }

    @Test
    public void nonAdminPhoneGetsNoReports() {
        Host host = AppSteps.startToScan();
        // A paired remote with learning on makes the phone learn the lock without admin rights.
        host.lock.pairRemote();
        host.lock.learning = true;
        AppSteps.learnLock(host, "Front");
        host.click(R.id.btnSettings);
        tab(host, R.id.action_reports);
        // Without admin rights the tab has no reports list at all and never asks for reports.
        assertEquals(null, host.current().findViewById(R.id.lstReports));
        assertEquals(0, heard(host, "<op 8 "));
    }

    @Test
    public void reportRecordsAreParsedByTypeNumberAndTime() throws Exception {
        Host host = AppSteps.startToScan();
        host.lock.reports.addAll(Arrays.asList("OT04:0905010124", "OT06:0905010124", "OT01:0905010124", "OR25:0905010124",
                "OR20:0905010124", "CR20:0905010124", "OF03:0905010124", "CM01:0905010124", "OR00:0905010124",
                "CA05:0905010124", "OR01:14301503AB", "OR05:14301503"));
        AppSteps.learnLock(host, "Front");
        // Renaming the room-service template to "Spa" makes that template's keypad rows show
        // "Spa".
        Database.getInstance().updateOtpTemplates("actRoomService", "Spa", mac());
        Database.getInstance().addDeviceUser(mac(), "A1B2C3", "1", "Boss", "0");
        host.click(R.id.btnSettings);
        tab(host, R.id.action_reports);
        ListView list = host.current().findViewById(R.id.lstReports);
        String keypad = word("actViaKeypad");
        // Twelve records give ten rows, one name for each row in this order.
        assertEquals(Arrays.asList(keypad + "(Spa)", keypad + "(" + word("actRunner") + ")", word("actViaApp"),
                word("actUser") + " 5(RF)", word("actUser") + " 0(RF)", word("actAutoLockHeader"), word("actUser") + " 3(RF)",
                word("actManuel"), "Boss (" + word("actAdmin") + ")", word("actUser") + " 5"), texts(list, R.id.txtUserName));
        // The last two rows, whose records have a time field of twelve and eight characters, show
        // no time.
        assertEquals(Arrays.asList("09:05", "09:05", "09:05", "09:05", "09:05", "09:05", "09:05", "09:05", "", ""), texts(list, R.id.txtTime));
        // Row 5, the auto-lock row, uses the closed-lock icon.
        assertEquals(R.drawable.lock_36, (int) icons(list).get(5));
        scrollToEnd(host, list);
        // With these ten rows, the end-of-list scroll asks for no second page.
        assertEquals(Arrays.asList(1, 0), Arrays.asList(heard(host, "<op 8 "), heard(host, "<op 9 ")));
    }

    @Test
    public void codeScreenKeepsItsDateRules() {
        Host host = toKeypadUser();
        open(host, 3);
        // A new code screen starts with today and tomorrow.
        assertEquals(Arrays.asList(day(0), day(1)), Arrays.asList(text(host, R.id.txtTimeSpanStart), text(host, R.id.txtTimeSpanEnd)));
        String oneDay = create(host);
        // An end date before the start date is refused, and the end stays tomorrow.
        pickDate(host, R.id.txtTimeSpanEnd, -1);
        assertEquals(day(1), text(host, R.id.txtTimeSpanEnd));
        // An end 31 days out is refused. The test goes on to show that 30 days out and the start
        // day itself are both accepted.
        pickDate(host, R.id.txtTimeSpanEnd, 31);
        assertEquals(day(1), text(host, R.id.txtTimeSpanEnd));
        pickDate(host, R.id.txtTimeSpanEnd, 30);
        assertEquals(day(30), text(host, R.id.txtTimeSpanEnd));
        pickDate(host, R.id.txtTimeSpanEnd, 0);
        assertEquals(day(0), text(host, R.id.txtTimeSpanEnd));
        // An end on the start day gives the same code as the default today-to-tomorrow span.
        assertEquals(oneDay, create(host));
        host.click(R.id.txtTimeSpanStart);
        // "Indefinite" in the start picker sets both fields to unlimited.
        ShadowDialog.getLatestDialog().findViewById(R.id.time_indefinite).performClick();
        host.advance(100);
        String unlimited = word("actSetUnlimited");
        assertEquals(Arrays.asList(unlimited, unlimited), Arrays.asList(text(host, R.id.txtTimeSpanStart), text(host, R.id.txtTimeSpanEnd)));
        Calendar today = Calendar.getInstance();
        String always = create(host);
        // An unlimited span is encoded with true and zero days.
        assertEquals(UtopicApiMessageAdapter.createKeypadTemproraryAccessCode(keypadKey(host), 3, true, 0,
                today.get(Calendar.YEAR) - 2000, today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)), always);
        // stored without the dates of the code before it
        assertEquals(Arrays.asList("", ""), Arrays.asList(record(always).get("user_start"), record(always).get("user_end")));
        // Picking a start while unlimited sets the end to the day after it.
        pickDate(host, R.id.txtTimeSpanStart, 2);
        assertEquals(Arrays.asList(day(2), day(3)), Arrays.asList(text(host, R.id.txtTimeSpanStart), text(host, R.id.txtTimeSpanEnd)));
        host.click(R.id.txtTimeSpanStart);
        ShadowDialog.getLatestDialog().findViewById(R.id.time_indefinite).performClick();
        // With the start unlimited, picking an end sets the start to that same day.
        pickDate(host, R.id.txtTimeSpanEnd, 5);
        assertEquals(Arrays.asList(day(5), day(5)), Arrays.asList(text(host, R.id.txtTimeSpanStart), text(host, R.id.txtTimeSpanEnd)));
        // 27.03.2027 to 30.03.2027 are three days, though clocks go forward on the 28th
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to Berlin for the clock-change cases, and the finally block
        // restores it so later tests see the old zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            AppSteps.pickDate(host, R.id.txtTimeSpanStart, 2027, 3, 27);
            AppSteps.pickDate(host, R.id.txtTimeSpanEnd, 2027, 3, 30);
            // 27 to 30 March is encoded as three days from year 27, month 3, day 27.
            assertEquals(UtopicApiMessageAdapter.createKeypadTemproraryAccessCode(keypadKey(host), 3, true, 3, 27, 3, 27), create(host));
            // 10.10.2027 to 09.11.2027 are thirty days, though clocks go back on 31.10
            AppSteps.pickDate(host, R.id.txtTimeSpanStart, 2027, 10, 10);
            AppSteps.pickDate(host, R.id.txtTimeSpanEnd, 2027, 11, 9);
            // The 30-day span across the clock change is accepted as the end date.
            assertEquals("09.11.2027", text(host, R.id.txtTimeSpanEnd));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // ---- steps ----

    /** Learns a lock, opens Users > guest codes and taps the keypad user (#39): ends on the template list. */
    private static Host toKeypadUser() {
        Host host = AppSteps.startToScan();
        AppSteps.learnLock(host, "Front");
        host.click(R.id.btnSettings);
        tab(host, R.id.action_users);
        host.click(R.id.lytOTP);
        host.advance(1500);
        ListView users = host.current().findViewById(R.id.lstUsers);
        // The keypad row is found by its translated name, not by a fixed position.
        int keypad = texts(users, R.id.txtName).indexOf(word("actViaKeypad"));
        // The click goes through the list's item listener with a freshly built row view.
        users.performItemClick(row(users, keypad), keypad, keypad);
        host.advance(500);
        return host;
    }

    private static void tab(Host host, int item) {
        ((BottomNavigationView) host.current().findViewById(R.id.navigation)).setSelectedItemId(item);
        host.advance(500);
    }

    private static void open(Host host, int template) {
        ListView types = host.current().findViewById(R.id.lstOtpUserTypes);
        types.performItemClick(row(types, template), template, template);
        host.advance(500);
    }

    /** Taps Create; returns the code of the dialog and closes it. */
    private static String create(Host host) {
        host.click(R.id.btnCreate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String code = ((TextView) dialog.findViewById(R.id.txtCode)).getText().toString();
        // Closing the dialog makes the next Create open a new one, which getLatestDialog then
        // returns.
        dialog.findViewById(R.id.btnClose).performClick();
        return code;
    }

    /** From the code screen back to Users, then the records row. */
    private static ListView toRecords(Host host) {
        host.pressBack();
        host.pressBack();
        host.pressBack();
        host.click(R.id.lytOtpRecords);
        return host.current().findViewById(R.id.listOtpRecord);
    }

    private static Dialog longPress(ListView list) {
        // The long-click listener is called directly for row 0, and the dialog it opens is
        // returned.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        return ShadowDialog.getLatestDialog();
    }

    private static void pickDate(Host host, int field, int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        // Calendar months start at 0, and the picker step takes 1-based months.
        AppSteps.pickDate(host, field, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** The user flings the list to its last row and it comes to rest. */
    private static void scrollToEnd(Host host, ListView list) throws ReflectiveOperationException {
        // Selecting the last row alone does not change the scroll state. The private
        // reportScrollStateChange hands the scroll listener a fling and then idle, the sequence an
        // actual fling ends with.
        list.setSelection(list.getAdapter().getCount() - 1);
        host.advance(100);
        Method report = AbsListView.class.getDeclaredMethod("reportScrollStateChange", int.class);
        report.setAccessible(true);
        report.invoke(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        report.invoke(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        host.advance(500);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so rows that are off screen can
        // be read as well.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(text(row(list, i), id));
        return texts;
    }

    private static List<Integer> icons(ListView list) {
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            icons.add(icon(row(list, i).findViewById(R.id.imgLockType)));
        return icons;
    }

    private static String keypadKey(Host host) {
        // The keypad user's id as six uppercase hex digits, zero-padded, so 0xA1B2 gives "00A1B2".
        return String.format("%06X", host.lock.user(0x27).cid);
    }

    private static HashMap<String, String> record(String code) {
        for (HashMap<String, String> record : Database.getInstance().getOtpRecords(mac()))
            if (record.get("otp_code").equals(code))
                return record;
        // Returns null when no stored record has that code.
        return null;
    }

    private static HashMap<String, String> templates() {
        // Returns the first map of the device's templates, which maps each template key to its
        // shown name.
        return Database.getInstance().getOtpTemplates(mac()).get(0);
    }

    private static String mac() {
        return UtopicDevice.SelectedUtopicDevice.getMacId();
    }

    private static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        // dd.MM.yyyy matches the code screen and the stored records. Report rows use dd.MM.yy.
        return new SimpleDateFormat("dd.MM.yyyy").format(c.getTime());
    }

    private static List<String> words(String... keys) {
        List<String> words = new ArrayList<>();
        for (String key : keys)
            words.add(word(key));
        return words;
    }
}
