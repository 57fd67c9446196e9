/*
 * Drives the app's start through Host under Robolectric: each test seeds SharedPreferences, starts
 * a new process with Host.launch, lets the main looper run, and checks which activity and which
 * panel is in front. returningUser marks the first use as done, with language id 1, and turns the
 * password gate on or off. That gate decides whether the start stops at the login panel or goes
 * straight on to ScanActivity. The language and password tests read the visible texts and the
 * latest toast. The biometric test makes the shadowed BiometricManager report that it can
 * authenticate, then completes the prompt through ShadowBiometricPrompt.
 */
package com.mireria.utopicstandart.UserInterface;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.widget.EditText;

import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.Login.LoginActivity;
import com.mireria.utopicstandart.UserInterface.Scan.ScanActivity;
import com.mireria.utopicstandart.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start, the language panel, the password login and the biometric prompt. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Looks the id up in the activity now in front, so it throws a NullPointerException if that
     * screen has no such view. INVISIBLE and GONE both count as not shown.
     */
    private static boolean shown(Host host, int id) {
        return host.current().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Writes the three preferences the start reads, so the next Host.launch behaves as a later
     * start and not as the first one. Id 1 is the language that TranslationManagerTest also
     * returns to after each test.
     */
    private static void returningUser(boolean password) {
        SharedPreferencesControl.setDefaultsB("FIRST_USE_APP", false, app());
        SharedPreferencesControl.setDefaultsI("LANGUAGE_ID", 1, app());
        SharedPreferencesControl.setDefaultsB("ENABLE_PASSWORD", password, app());
    }

    @Test
    public void startRoutesToLanguagePanelLoginOrScan() {
        Host host = Host.launch();
        // With no preferences written, the start gets 1200 ms and ends on the language panel, not
        // on the login panel. The later starts need only 700 ms.
        host.advance(1200);
        assertTrue(host.current() instanceof LoginActivity);
        assertTrue(shown(host, R.id.lytSelectLanguage));
        assertFalse(shown(host, R.id.lytLogin));

        // Host.launch resets static fields but keeps preferences, so this second launch sees the
        // returning user.
        returningUser(true);
        host = Host.launch();
        host.advance(700);
        assertTrue(host.current() instanceof LoginActivity);
        assertTrue(shown(host, R.id.lytLogin));
        assertFalse(shown(host, R.id.lytSelectLanguage));

        returningUser(false);
        host = Host.launch();
        host.advance(700);
        assertTrue(host.current() instanceof ScanActivity);
    }

    @Test
    public void languageChoiceTranslatesAtOnceAndIsStored() {
        Host host = Host.launch();
        host.advance(1200);
        assertTrue(host.visibleTexts().contains("Select your language"));

        // Choosing the radio button retranslates the open panel at once, before Apply is pressed.
        host.click(R.id.rbTur);
        assertTrue(host.visibleTexts().contains("Dilinizi seçin"));
        assertTrue(host.visibleTexts().contains("Uygula"));
        host.click(R.id.btnSelectLanguage);
        assertTrue(host.current() instanceof ScanActivity);
        assertTrue(host.visibleTexts().contains("Erişim kodu kullan"));
        // The default of true makes this fail if the flag was never written. Choosing rbTur stores
        // language id 0.
        assertFalse(SharedPreferencesControl.getDefaultsB("FIRST_USE_APP", app(), true));
        assertEquals(0, SharedPreferencesControl.getDefaultsI("LANGUAGE_ID", app()));

        // A new process keeps the stored language, so the scan screen comes up in it directly,
        // without the panel.
        host = Host.launch();
        host.advance(700);
        assertTrue(host.current() instanceof ScanActivity);
        assertTrue(host.visibleTexts().contains("Erişim kodu kullan"));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneOpensScan() {
        returningUser(true);
        SharedPreferencesControl.setDefaults("PASSWORD", "4321", app());
        Host host = Host.launch();
        host.advance(700);
        EditText field = host.current().findViewById(R.id.edtPasswordLogin);

        // A wrong code only raises a toast, and pressing back afterwards still leaves the login
        // screen in front.
        field.setText("1234");
        host.click(R.id.btnLogin);
        assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
        host.pressBack();
        assertTrue(host.current() instanceof LoginActivity);

        // The same field object is reused because the login activity is still the one looked up
        // before.
        field.setText("4321");
        host.click(R.id.btnLogin);
        assertTrue(host.current() instanceof ScanActivity);
    }

    @Test
    public void biometricPromptIsOfferedAndSuccessOpensScan() {
        returningUser(true);
        SharedPreferencesControl.setDefaults("PASSWORD", "4321", app());
        SharedPreferencesControl.setDefaultPass("IS_THERE_PASSWORD", true, app());
        ((ShadowBiometricManager) Shadow.extract(app().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        Host host = Host.launch();
        host.advance(700);
        assertTrue(host.current() instanceof LoginActivity);
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Biometric login", prompt.getTitle());
        assertEquals("Cancel", prompt.getNegativeButtonText());

        // The success callback needs a short looper run before ScanActivity is started.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        host.advance(100);
        assertTrue(host.current() instanceof ScanActivity);
    }
}
