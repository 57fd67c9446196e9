package com.mireria.utopicstandart.UserInterface;

import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.Control.ControlNavigationActivity;
import com.mireria.utopicstandart.UserInterface.Scan.ScanActivity;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.stubs.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The steps a user takes to reach the screens the job tests start from. */
public final class AppSteps {
    private AppSteps() {
    }

    /** A returning user (language chosen, no password) starts the app and waits for the scan to end. */
    public static Host startToScan() {
        SharedPreferencesControl.setDefaultsB("FIRST_USE_APP", false, RuntimeEnvironment.getApplication());
        SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 1, RuntimeEnvironment.getApplication());
        Host host = Host.launch();
        host.advance(7000);
        assertTrue(host.current() instanceof ScanActivity);
        return host;
    }

    /** Taps the field, sets the date (month 1-12) in the picker dialog it opens and applies it. */
    public static void pickDate(Host host, int field, int year, int month, int day) {
        host.click(field);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(year, month - 1, day);
        dialog.findViewById(R.id.btnApply).performClick();
        host.advance(100);
    }

    /** Taps the field, sets the time picker of the given id in the dialog it opens (minutes as the picker's index) and applies it. */
    public static void pickTime(Host host, int field, int picker, int hour, int minuteIndex) {
        host.click(field);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker time = dialog.findViewById(picker);
        time.setHour(hour);
        time.setMinute(minuteIndex);
        dialog.findViewById(R.id.btnApply).performClick();
        host.advance(100);
    }

    /** The word of a key in the language chosen now. */
    public static String word(String key) {
        return TranslationManager.getInstance().getWord(key);
    }

    /** The trimmed text of a text view under view (a screen, a list row, a dialog). */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }

    /** The trimmed text of a text view of the screen in front. */
    public static String text(Host host, int id) {
        return text(host.current().getWindow().getDecorView(), id);
    }

    /** How many frames the lock heard that begin with prefix. */
    public static int heard(Host host, String prefix) {
        int n = 0;
        for (String frame : host.lock.heard)
            if (frame.startsWith(prefix))
                n++;
        return n;
    }

    /** What the lock heard from index from on, encrypted frames by their operation only. */
    public static String heard(Host host, int from) {
        List<String> heard = host.lock.heard;
        return String.join(",", heard.subList(from, heard.size())).replaceAll(" cid \\w+ n \\d+", "");
    }

    /** The drawable resource an image view shows, 0 for none. */
    public static int icon(ImageView view) {
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Taps the row of the lock in the scan list. */
    public static void tapLock(Host host) {
        ListView list = host.current().findViewById(R.id.lstDevices);
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.advance(200);
    }

    /** From the scan screen: shows the new locks, names the new lock and lets the app learn it; ends on the connected control screen. */
    public static void learnLock(Host host, String name) {
        host.click(R.id.btnRecognized);
        tapLock(host);
        ((EditText) host.current().findViewById(R.id.edtDeviceName)).setText(name);
        host.current().findViewById(R.id.btnConfirm).performClick();
        host.advance(15000);
        assertTrue(host.current() instanceof ControlNavigationActivity);
    }
}
