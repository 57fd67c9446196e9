package com.mireria.utopicstandart.UserInterface;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.Control.ControlNavigationActivity;
import com.mireria.utopicstandart.UserInterface.Scan.DeviceNamingActivity;
import com.mireria.utopicstandart.UserInterface.Scan.ScanActivity;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.stubs.Host;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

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

    /** The word of a key in the language chosen now. */
    public static String word(String key) {
        return TranslationManager.getInstance().getWord(key);
    }

    /** The text of a text view of the screen in front. */
    public static String text(Host host, int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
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
        DeviceNamingActivity naming = (DeviceNamingActivity) host.current();
        View screen = naming.getWindow().getDecorView();
        find(screen, EditText.class).setText(name);
        find(screen, Button.class).performClick();
        host.advance(15000);
        assertTrue(host.current() instanceof ControlNavigationActivity);
    }

    /** The first view of the given type in the tree under view. */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
