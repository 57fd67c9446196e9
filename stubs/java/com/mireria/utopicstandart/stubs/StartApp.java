package com.mireria.utopicstandart.stubs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app under Robolectric (the host here) from LogoActivity, with the lock stand-in advertising and
 * answering, lets it run for the seconds of the system property start.seconds (default 10) and prints what each
 * screen in front shows.
 * Not a test: JUnit only hands the run to Robolectric's runner.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Host host = Host.launch();
        String shown = "";
        for (int second = 0; second <= Integer.getInteger("start.seconds", 10); second++) {
            List<String> texts = host.visibleTexts();
            String screen = host.current().getClass().getSimpleName() + ": " + String.join(" | ", texts);
            if (!screen.equals(shown))
                System.out.println("[" + second + " s] " + screen);
            shown = screen;
            host.advance(1000);
        }
    }
}
