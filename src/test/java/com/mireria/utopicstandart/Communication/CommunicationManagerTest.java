/*
 * Exercises the singleton CommunicationManager under Robolectric against LockStandIn, a simulated
 * lock. The tests check connect and disconnect events, the order in which frames are delivered,
 * the reconnection rules and the periodic wait frame. Each test starts a new Host process and a
 * fresh LockStandIn, then registers an observer that records every callback in events as a string.
 * Time moves only when idle advances the main looper's clock, so every delayed action in the
 * manager runs inside those calls. tearDown disconnects, drains the looper and restores the
 * reconnect flag, so state on the shared singleton does not carry into the next test.
 */
package com.mireria.utopicstandart.Communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter.Operation;
import com.mireria.utopicstandart.UtopicApi.DeviceManager;
import com.mireria.utopicstandart.UtopicApi.DeviceSettings;
import com.mireria.utopicstandart.UtopicApi.DeviceUpdater;
import com.mireria.utopicstandart.stubs.Host;
import com.mireria.utopicstandart.stubs.LockStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommunicationManagerTest {

    private static final String PHONE = "A1B2C3D4E5F6";

    private final Context context = RuntimeEnvironment.getApplication();
    private CommunicationManager link;
    private final List<String> events = new ArrayList<>();
    private LockStandIn lock;

    private final ICommunicationObserver observer = new ICommunicationObserver() {
        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onDisconnected() {
            events.add("disconnected");
        }

        @Override
        public void onDataReceived(byte[] data) {
            // Fails the test if any reply is delivered from a thread other than the main looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            // Replies that begin with 0x0F are binary firmware-update frames, so they are recorded
            // with Arrays.toString, for example [15, 2, 0, 8, 4], and all other replies are
            // recorded as text.
            events.add(data[0] == 0x0F ? Arrays.toString(data) : new String(data));
        }
    };

    @Before
    public void setUp() {
        Host.newProcess();
        link = CommunicationManager.getInstance();
        lock = LockStandIn.setUpRun();
        link.addObserver(observer);
        // The observer is added twice on purpose. Every expected list below holds each event once,
        // so the tests also prove that the manager ignores a duplicate observer.
        link.addObserver(observer);
    }

    @After
    public void tearDown() {
        link.disconnect();
        idle(0);
        link.removeObserver(observer);
        // The lost-link test turns this flag off, and the singleton outlives the test, so it is
        // set back to true here.
        link.setReconnectOnUnintentionalDisconnection(true);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void connect() {
        link.connect(context, LockStandIn.ADDRESS);
        idle(0);
    }

    @Test
    public void lockIsConnectedAndDisconnected_sendingWithoutLinkDoesNothing() {
        // This frame is sent before any connect. After two idle seconds events is still empty, so
        // a send without a link is dropped without raising an error.
        link.sendData(DeviceManager.getKey());
        idle(2000);
        assertEquals(List.of(), events);

        connect();
        assertTrue(link.isConnected());
        assertEquals(DeviceManager.BluetoothChipType.NORDIC_53382, link.getBleType());
        assertEquals(List.of("connected"), events);

        link.disconnect();
        assertFalse(link.isConnected());
        idle(0);
        // A send and a second disconnect after the link is down must add nothing; only one
        // disconnected entry is expected.
        link.sendData(DeviceManager.getKey());
        link.disconnect();
        idle(2000);
        assertEquals(List.of("connected", "disconnected"), events);
    }

    @Test
    public void framesReachTheLockInOrderAndRepliesReachObserversOnTheMainLooper() throws InterruptedException {
        connect();
        link.sendData(UtopicApiMessageAdapter.createOperation(Operation.GET_KEY));
        idle(0);
        // Entry 0 is connected, so entry 1 is the lock's reply to GET_KEY. A length of 28 means 8
        // characters for DEV_KEY: and 20 for the key that is cut out next.
        String devKey = events.get(1);
        assertTrue(devKey.startsWith("DEV_KEY:") && devKey.length() == 28);

        String utopicKey = devKey.substring(8);
        // The frames are sent from a second thread, and that thread is joined before idle runs. So
        // sendData must accept calls made off the main looper and must keep their order, because
        // the replies are expected in the same order.
        Thread timer = new Thread(() -> {
            link.sendData(DeviceManager.unlock(PHONE, utopicKey, 1, new DeviceSettings()));
            link.sendData(UtopicApiMessageAdapter.createOperation(Operation.SET_KEYPAD_CHECK_IN_OUT_TIME, new Object[]{"10", "12"}));
            link.sendData(UtopicApiMessageAdapter.createOperation(Operation.GET_CHECK_IN_OUT_TIMES));
            link.sendData(UtopicApiMessageAdapter.createOperation(Operation.SET_KEYPAD_CHECK_IN_OUT_TIME, new Object[]{"08", "09"}));
            link.sendData(UtopicApiMessageAdapter.createOperation(Operation.GET_CHECK_IN_OUT_TIMES));
            link.sendData(DeviceManager.startUpdateMode(PHONE, utopicKey, 2, new DeviceSettings()));
        });
        timer.start();
        timer.join();
        idle(0);
        // the 70-byte frame goes in 20-byte pieces that the lock puts together again
        link.sendData(DeviceUpdater.writeFlashMemory(0x0800, 1, new byte[64]));
        idle(0);
        // subList(2, ...) skips connected and the DEV_KEY reply. The last entry is the write
        // acknowledgement, where address 0x0800 gives low byte 0 and high byte 8.
        assertEquals(List.of("*", "Z1012", "Z0809", "UPLD", "[15, 2, 0, 8, 4]"), events.subList(2, events.size()));
    }

    @Test
    public void lostLinkIsReconnectedOnlyWhileBothSettingsAllowIt() {
        connect();
        // dropLink loses the link without any disconnect call. While both settings allow it, the
        // manager reconnects within one idle second, adding a second connected entry and no
        // disconnected entry.
        lock.dropLink();
        idle(0);
        assertFalse(link.isConnected());
        idle(1000);
        assertTrue(link.isConnected());
        assertEquals(List.of("connected", "connected"), events);

        // Turning AUTO_CONNECTION off is enough on its own to stop reconnection, so the next drop
        // reports disconnected.
        SharedPreferencesControl.setDefaultsB(SharedPreferencesControl.AUTO_CONNECTION, false, context);
        lock.dropLink();
        idle(2000);
        assertEquals(List.of("connected", "connected", "disconnected"), events);

        SharedPreferencesControl.setDefaultsB(SharedPreferencesControl.AUTO_CONNECTION, true, context);
        // Auto connection is on again but the manager flag is off, and the drop still ends in
        // disconnected. So either setting alone blocks reconnection.
        link.setReconnectOnUnintentionalDisconnection(false);
        connect();
        lock.dropLink();
        idle(2000);
        assertFalse(link.isConnected());
        assertEquals(List.of("connected", "connected", "disconnected", "connected", "disconnected"), events);
    }

    @Test
    public void waitRoutineSendsWaitWhileConnectedInNormalModeOnly() {
        connect();
        link.startWaitRoutine();
        // Exactly one [WT] frame arrives within the first 3100 ms. The lines below add one more
        // frame during the 3000 ms back in NORMAL mode, none during FIRMWARE_UPDATE and none in
        // the 9000 ms after disconnect, so the total stays at two.
        idle(3100);
        assertEquals(List.of("[WT]"), lock.heard);

        link.setCommunicationMode(CommunicationManager.eComMode.FIRMWARE_UPDATE);
        idle(3000);
        link.setCommunicationMode(CommunicationManager.eComMode.NORMAL);
        idle(3000);
        link.disconnect();
        idle(9000);
        assertEquals(List.of("[WT]", "[WT]"), lock.heard);
    }
}
