/*
 * Checks frames built by UtopicApiMessageAdapter for the selected device against
 * DeviceManagerTest.decode. It covers the per-device counter kept in Database, the cid taken from
 * the stored phone id, and a guest code cut out of a frame. Host.newProcess resets static state
 * and Globals.APP_CONTEXT is set by hand. The barrel, its stored key and the selected device must
 * all exist before any frame is built.
 */
package com.mireria.utopicstandart.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.Database.SecurityModule;
import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.UtopicApi.DeviceManagerTest;
import com.mireria.utopicstandart.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtopicApiMessageAdapterTest {

    @Test
    public void countersPhoneIdAndGuestCode() {
        Host.newProcess();
        Globals.APP_CONTEXT = RuntimeEnvironment.getApplication();
        String mac = "AA:BB:CC:DD:EE:FF";
        Database.getInstance().addNewBarrel(mac, "UTOPIC", "");
        SecurityModule.storedata("XK5A5B791F3DD3F197B5", mac);
        UtopicDevice.SelectedUtopicDevice = new UtopicDevice(mac);

        // counter: stored + 1, masked to 16 bits, saved before the frame is built
        byte[] first = UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.UNLOCK);
        assertEquals("1", Database.getInstance().getBarrelDetailsBLUID(mac).get("counter"));
        // Worked wrap: 65535 + 1 is 65536, which masked to 16 bits gives 0, so 0 is stored and the
        // frame carries 0.
        Database.getInstance().updateCounter(mac, "65535");
        byte[] wrapped = UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_REPORT, 2);
        assertEquals("0", Database.getInstance().getBarrelDetailsBLUID(mac).get("counter"));

        // the phone id (API >= 30: 12 hex digits of a UUID) gives the cid
        String phoneId = SharedPreferencesControl.getDefaultS("MAC_ID", Globals.APP_CONTEXT);
        assertTrue(phoneId.matches("[0-9a-f]{12}"));
        // The cid is the last six hex digits of the phone id, the 24 bits that decode returns.
        long cid = Long.parseLong(phoneId.substring(6), 16);
        long[] d = DeviceManagerTest.decode(first, "0123456789ABCDEF");
        assertEquals(0x0, d[0]);
        assertEquals(1, d[1]);
        assertEquals(cid, d[2]);
        d = DeviceManagerTest.decode(wrapped, "0123456789ABCDEF");
        assertEquals(0xA, d[0]);
        assertEquals(0, d[1]);

        // guest code, cut as UserFragment cuts it
        byte[] bytes = UtopicApiMessageAdapter.createMobileTemproraryAccessCode("123456", 5);
        // Byte 17 becomes ASCII 50, the character 2, which ends the 17-character code.
        bytes[17] = (byte) 50;
        String text = new String(bytes);
        // The text between < and > is kept: the 16 encrypted characters plus that final digit.
        String code = text.substring(text.indexOf("<") + 1, text.indexOf(">"));
        assertEquals(17, code.length());
        d = DeviceManagerTest.decode(("<" + code + ">").getBytes(), "0123456789ABCDEF");
        assertEquals(0x0, d[0]);
        assertEquals(5, d[1]);
        // The user key 123456, read as hex, comes back as the cid, with option 0 and counter 5.
        assertEquals(0x123456, d[2]);
    }
}
