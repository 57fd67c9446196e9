/*
 * Drives the app-settings screens end to end through Host, a simulated app process, and starts
 * each test from the scan screen reached by AppSteps.startToScan. Each test opens SettingsActivity
 * and may tap one row to reach SettingsDetailActivity with its fragment. It then acts through
 * clicks and text entry, and checks what the screen shows, what SharedPreferencesControl stored
 * and which outside intents Host captured. Some tests relaunch with Host.launch to show that a
 * stored choice changes the next start. startToScan stores LANGUAGE_ID 1, which the language test
 * shows as the English button, so the expected texts and links are English unless a test picks
 * another language.
 */
package com.mireria.utopicstandart.UserInterface;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.AppSettings.ApplicationFragment;
import com.mireria.utopicstandart.UserInterface.AppSettings.ContactFragment;
import com.mireria.utopicstandart.UserInterface.AppSettings.HelpFragment;
import com.mireria.utopicstandart.UserInterface.AppSettings.InfoFragment;
import com.mireria.utopicstandart.UserInterface.AppSettings.IntroSliderActivity;
import com.mireria.utopicstandart.UserInterface.AppSettings.LanguageFragment;
import com.mireria.utopicstandart.UserInterface.AppSettings.PasswordFragment;
import com.mireria.utopicstandart.UserInterface.AppSettings.SettingsActivity;
import com.mireria.utopicstandart.UserInterface.AppSettings.SettingsDetailActivity;
import com.mireria.utopicstandart.UserInterface.Login.LoginActivity;
import com.mireria.utopicstandart.UserInterface.Scan.ScanActivity;
import com.mireria.utopicstandart.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import static com.mireria.utopicstandart.UserInterface.AppSteps.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** App settings, from the scan screen, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsJobsTest {
    private static final String EN_VIDEOS = "https://www.youtube.com/playlist?list=PLzetQrmBzdo27hti_uoiMPOQclKTHzftz";
    private static final String EN_FAQ = "http://en.vendor.example/faqutopicr.pdf";

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** From the scan screen: app settings, then the given row (0 for none). */
    private static Host open(int row) {
        Host host = AppSteps.startToScan();
        host.click(R.id.btnSettings);
        if (row != 0)
            host.click(row);
        return host;
    }

    private static View view(Host host, int id) {
        return host.current().findViewById(id);
    }

    private static String lastLink(Host host) {
        // Only the newest captured intent is read, so this must be called right after the tap that
        // fires the intent. The action check fails if something other than a view request was
        // fired last.
        Intent intent = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static void enterPassword(Host host, String first, String second) {
        ((EditText) view(host, R.id.edtPassword_1)).setText(first);
        ((EditText) view(host, R.id.edtPassword_2)).setText(second);
        // Both fields are filled before confirming because the confirm step compares them after
        // trimming.
        host.click(R.id.btnConfirm);
    }

    @Test
    public void rowsOpenTheirFragmentAndBackReturns() {
        Host host = open(0);
        assertTrue(host.current() instanceof SettingsActivity);
        // rows and fragments are parallel arrays: entry i of one must match entry i of the other.
        int[] rows = {R.id.lytPassword, R.id.lytLanguage, R.id.lytApplication, R.id.lytInfo, R.id.lytHelp, R.id.lytContact};
        Class<?>[] fragments = {PasswordFragment.class, LanguageFragment.class, ApplicationFragment.class,
                InfoFragment.class, HelpFragment.class, ContactFragment.class};
        for (int i = 0; i < rows.length; i++) {
            host.click(rows[i]);
            SettingsDetailActivity detail = (SettingsDetailActivity) host.current();
            assertEquals(fragments[i], detail.getSupportFragmentManager().findFragmentById(R.id.frame_layout).getClass());
            // The system back press leaves the detail screen in front, so only the screen's own
            // btnNavBack returns to the list. The same holds one level up, after the loop.
            host.pressBack();
            assertTrue(host.current() instanceof SettingsDetailActivity);
            host.click(R.id.btnNavBack);
            assertTrue(host.current() instanceof SettingsActivity);
        }
        host.pressBack();
        assertTrue(host.current() instanceof SettingsActivity);
        host.click(R.id.btnNavBack);
        assertTrue(host.current() instanceof ScanActivity);

        // a name the detail screen does not know shows the password screen
        SettingsDetailActivity unknown = Robolectric.buildActivity(SettingsDetailActivity.class,
                new Intent(app(), SettingsDetailActivity.class).putExtra("FRAGMENT_NAME", "Other")).setup().get();
        // A detail screen is built directly with an unknown FRAGMENT_NAME, Other, and it falls
        // back to PasswordFragment.
        assertTrue(unknown.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof PasswordFragment);
    }

    @Test
    public void passwordSwitchStoresTheChoiceAndTheNextStartAsks() {
        Host host = open(R.id.lytPassword);
        assertTrue(host.visibleTexts().contains("Password protection"));
        // Protection starts off in a new process.
        assertFalse(((CompoundButton) view(host, R.id.swPasswordProtection)).isChecked());

        host.click(R.id.swPasswordProtection);
        // Each switch click toggles ENABLE_PASSWORD. The read default is the opposite of the
        // expected value, so the assertion fails if the key was never written.
        assertTrue(SharedPreferencesControl.getDefaultsB("ENABLE_PASSWORD", app(), false));
        host.click(R.id.swPasswordProtection);
        assertFalse(SharedPreferencesControl.getDefaultsB("ENABLE_PASSWORD", app(), true));
        // While protection is off, the change-password block is hidden and an explanation is
        // shown. The next click turns protection back on for the relaunch.
        assertEquals(View.GONE, view(host, R.id.lytPasswordChange).getVisibility());
        assertTrue(host.visibleTexts().contains("Password protection is turned off."));
        host.click(R.id.swPasswordProtection);
        assertEquals(View.VISIBLE, view(host, R.id.lytPasswordChange).getVisibility());

        host = Host.launch();
        host.advance(700);
        // With protection on, a new start shows LoginActivity after 700 ms instead of going on to
        // scan.
        assertTrue(host.current() instanceof LoginActivity);
        assertEquals(View.VISIBLE, view(host, R.id.lytLogin).getVisibility());
    }

    @Test
    public void newPasswordIsStoredAndTheNextStartOffersBiometrics() {
        Host host = open(R.id.lytPassword);
        // Saving a valid password also turns protection on and sets IS_THERE_PASSWORD, with no tap
        // on the switch needed.
        enterPassword(host, "2468", "2468");
        assertEquals("Password saved.", ShadowToast.getTextOfLatestToast());
        assertEquals("2468", SharedPreferencesControl.getDefaultS("PASSWORD", app()));
        assertTrue(SharedPreferencesControl.getDefaultsB("ENABLE_PASSWORD", app(), false));
        assertTrue(SharedPreferencesControl.getDefaultPass("IS_THERE_PASSWORD", app(), false));

        host = Host.launch();
        host.advance(700);
        // A stored password makes the next start open a biometric prompt, yet typing the same
        // password still reaches the scan screen.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ((EditText) view(host, R.id.edtPasswordLogin)).setText("2468");
        host.click(R.id.btnLogin);
        assertTrue(host.current() instanceof ScanActivity);
    }

    @Test
    public void chosenLanguageIsStoredAndTheNextScreensShowIt() {
        Host host = open(R.id.lytLanguage);
        assertTrue(((RadioButton) view(host, R.id.rbEng)).isChecked());
        host.click(R.id.rbGerman);
        // Tapping the German button stores language id 6 at once, replacing the 1 set by
        // startToScan.
        assertEquals(6, SharedPreferencesControl.getDefaultsI("LANGUAGE_ID", app()));
        host.click(R.id.btnNavBack);
        // Leaving the detail screen shows the settings list already in German, and one more back
        // shows the scan screen in German too.
        assertTrue(host.visibleTexts().contains("Passwort"));
        host.click(R.id.btnNavBack);
        assertTrue(host.visibleTexts().contains("Zugangscode verwenden"));
    }

    @Test
    public void autoConnectionOffLetsALostLinkEndOnTheScanScreen() {
        Host host = open(R.id.lytApplication);
        assertTrue(host.visibleTexts().contains("Automatic connection"));
        assertTrue(host.visibleTexts().contains("Reconnect to the lock automatically when the connection drops."));
        assertTrue(((CompoundButton) view(host, R.id.swAutoConnection)).isChecked());
        host.click(R.id.swAutoConnection);
        // The default true is read back as false, which shows that the switch wrote the key.
        assertFalse(SharedPreferencesControl.getDefaultsB("AUTO_CONNECTION", app(), true));

        host.click(R.id.btnNavBack);
        host.click(R.id.btnNavBack);
        // Two backs return to the scan screen, and a lock is then learned so there is a live link
        // to lose.
        AppSteps.learnLock(host, "Door");
        host.lock.dropLink();
        // With AUTO_CONNECTION off, the dropped link is not restored, and within 3000 ms the app
        // is back on the scan screen.
        host.advance(3000);
        assertTrue(host.current() instanceof ScanActivity);
        assertFalse(CommunicationManager.getInstance().isConnected());
    }

    @Test
    public void infoShowsTheAppVersion() {
        Host host = open(R.id.lytInfo);
        assertTrue(host.visibleTexts().contains("App version"));
        assertTrue(host.visibleTexts().contains("2.6.3"));
    }

    @Test
    public void helpOpensTheVideoAndTheQuickIntro() {
        Host host = open(R.id.lytHelp);
        host.click(R.id.lytYouTube);
        assertEquals("https://www.youtube.com/watch?v=0YGxPSq-_L8", lastLink(host));

        host.click(R.id.lytQuickIntro);
        assertTrue(host.current() instanceof IntroSliderActivity);
        // The intro has four pages. btnNext reads Continue on pages 1 to 3 and OK on page 4, and
        // pressing OK returns to the help detail screen.
        assertTrue(host.visibleTexts().contains("1 / 4"));
        for (int page = 2; page <= 4; page++) {
            assertEquals("Continue", text(host, R.id.btnNext));
            host.click(R.id.btnNext);
            assertTrue(host.visibleTexts().contains(page + " / 4"));
        }
        assertEquals("OK", text(host, R.id.btnNext));
        host.click(R.id.btnNext);
        assertTrue(host.current() instanceof SettingsDetailActivity);
    }

    @Test
    public void videosRowOpensThePlaylist() {
        // The videos and FAQ rows act straight from the settings list with no detail screen, so
        // the tap inside open already fires the intent.
        Host host = open(R.id.lytVideos);
        assertEquals(EN_VIDEOS, lastLink(host));
    }

    @Test
    public void faqRowOpensTheFaq() {
        Host host = open(R.id.lytFaq);
        assertEquals(EN_FAQ, lastLink(host));
    }

    @Test
    public void contactOpensTheMailChooserAndClosesTheDetail() {
        Host host = open(R.id.lytContact);
        host.click(R.id.lytMail);
        Intent chooser = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped as EXTRA_INTENT inside a chooser. After firing it, the detail
        // screen closes and SettingsActivity is left in front.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"contact@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(host.current() instanceof SettingsActivity);
    }

    @Test
    public void passwordEntriesMustBeNonEmptyAndEqual_afterTrimming() {
        Host host = open(R.id.lytPassword);
        // IS_THERE_PASSWORD is set true before each invalid try, so reading false afterwards shows
        // that a rejected entry clears it.
        SharedPreferencesControl.setDefaultPass("IS_THERE_PASSWORD", true, app());
        // Three spaces trim to empty, which triggers the empty-password message.
        enterPassword(host, "   ", "   ");
        assertEquals("Password cannot be empty.", ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPreferencesControl.getDefaultPass("IS_THERE_PASSWORD", app(), true));

        SharedPreferencesControl.setDefaultPass("IS_THERE_PASSWORD", true, app());
        // The two entries are non-empty but unequal after trimming, so nothing is stored and
        // PASSWORD stays null.
        enterPassword(host, "1357", "1375");
        assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPreferencesControl.getDefaultPass("IS_THERE_PASSWORD", app(), true));
        assertEquals(null, SharedPreferencesControl.getDefaultS("PASSWORD", app()));

        // Leading and trailing spaces are trimmed before comparing and saving, so both entries
        // become 1357.
        enterPassword(host, " 1357", "1357 ");
        assertEquals("1357", SharedPreferencesControl.getDefaultS("PASSWORD", app()));
    }

    @Test
    public void linksAreTurkishForLanguageZero() {
        Host host = open(R.id.lytLanguage);
        host.click(R.id.rbTur);
        host.click(R.id.btnNavBack);
        host.click(R.id.lytVideos);
        // After rbTur is picked and back is pressed, the videos and FAQ rows open links that
        // differ from the English ones used in the earlier tests.
        assertEquals("https://www.youtube.com/playlist?list=PLzetQrmBzdo21EUzg66FRZP-08jY5eGJd", lastLink(host));
        host.click(R.id.lytFaq);
        assertEquals("https://www.vendor.example/sssutor.pdf", lastLink(host));
    }
}
