/*
 * Checks that SecurityModule.storedata and getdata round-trip a long text for one MAC address, and
 * that getdata returns an empty string when the mac plus .ser file or the myappkey file exists but
 * is empty.
 */
package com.mireria.utopicstandart.Database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mireria.utopicstandart.Utility.Globals;
import com.mireria.utopicstandart.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityModuleTest {

    @Test
    public void longTextReadsBackWholeAndEmptyFilesReadAsNothing() throws Exception {
        Host.newProcess();
        Globals.APP_CONTEXT = RuntimeEnvironment.getApplication();
        String mac = "AA:BB:CC:DD:EE:FF";
        StringBuilder text = new StringBuilder("XK");
        // The loop stops at the first length of at least 6000; starting from 2 and adding 18 per
        // pass, that is 6014 characters after 334 passes.
        while (text.length() < 6000)
            text.append("5A5B791F3DD3F197B5");
        SecurityModule.storedata(text.toString(), mac);
        assertEquals(text.toString(), SecurityModule.getdata(mac));

        // a write that failed after truncating the file
        Globals.APP_CONTEXT.openFileOutput(mac + ".ser", Context.MODE_PRIVATE).close();
        assertEquals("", SecurityModule.getdata(mac));
        // Storing again first makes the data file valid, so the second empty result comes from the
        // empty myappkey file alone.
        SecurityModule.storedata("XK5A5B791F3DD3F197B5", mac);
        Globals.APP_CONTEXT.openFileOutput("myappkey", Context.MODE_PRIVATE).close();
        assertEquals("", SecurityModule.getdata(mac));
    }
}
