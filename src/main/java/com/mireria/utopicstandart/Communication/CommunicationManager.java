package com.mireria.utopicstandart.Communication;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;
import com.mireria.utopicstandart.UtopicApi.BleServicesAndChracteristicsChars;
import com.mireria.utopicstandart.UtopicApi.DeviceManager;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The Bluetooth LE link to one lock: a GATT client on Android's own API.
 * <ul>
 * <li>Threads: every method may be called from any thread. The link's work runs on the main looper (GATT
 * callbacks are posted there), and so does every observer call.</li>
 * <li>Chip: after service discovery, the first slot of BleServicesAndChracteristicsChars whose service the lock
 * offers gives getBleType() (slot 0 MICROCHIP_RN420, 1 NORDIC_53382, 2 TI_CC2541) and the write and notify
 * characteristics. onConnected is reported once notifications are enabled through the CCCD (at once when the
 * notify characteristic has none); by then isConnected() is true. A device with none of the services is
 * disconnected.</li>
 * <li>Send: frames are queued and written one piece at a time, the next after onCharacteristicWrite; a frame of
 * more than 20 bytes goes in consecutive 20-byte pieces. Without a link sendData does nothing.</li>
 * <li>Receive: each notification goes as one byte[] to every observer. Observers are a set, told over a snapshot,
 * so they may remove themselves while being told.</li>
 * <li>Reconnect: a link lost without disconnect() is connected again (1 s later, and again after each failed
 * attempt) while setReconnectOnUnintentionalDisconnection (default true) and the user's AUTO_CONNECTION
 * preference (default true) allow it. onDisconnected is not reported then, because screens leave for the scan on
 * it; onConnected comes again once the link is back. Otherwise the loss is reported with onDisconnected.
 * disconnect() ends the link or the reconnection for good and reports onDisconnected, once per connect().</li>
 * <li>startWaitRoutine(): sends WAIT every 3 s while connected; any loss of the link stops it. The
 * FIRMWARE_UPDATE mode holds WAIT back so that it cannot come between the update frames.</li>
 * </ul>
 */
public class CommunicationManager {

    public enum eComMode {NORMAL, FIRMWARE_UPDATE}

    public static boolean isFirstConnection = true;

    private static final int PIECE = 20;
    private static final long RECONNECT_DELAY = 1000;
    private static final long WAIT_PERIOD = 3000;
    private static final DeviceManager.BluetoothChipType[] SLOT_TYPES = {
            DeviceManager.BluetoothChipType.MICROCHIP_RN420,
            DeviceManager.BluetoothChipType.NORDIC_53382,
            DeviceManager.BluetoothChipType.TI_CC2541};

    private static CommunicationManager instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<ICommunicationObserver> observers = new CopyOnWriteArraySet<>();
    private final ArrayDeque<byte[]> pieces = new ArrayDeque<>();
    private Context context;
    private String macAddress;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean wanted;
    private boolean writing;
    private volatile boolean connected;
    private volatile boolean reconnect = true;
    private volatile eComMode mode = eComMode.NORMAL;
    private volatile DeviceManager.BluetoothChipType bleType;

    public static synchronized CommunicationManager getInstance() {
        if (instance == null)
            instance = new CommunicationManager();
        return instance;
    }

    public void addObserver(ICommunicationObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(ICommunicationObserver observer) {
        observers.remove(observer);
    }

    public boolean isConnected() {
        return connected;
    }

    public DeviceManager.BluetoothChipType getBleType() {
        return bleType;
    }

    public void setCommunicationMode(eComMode comMode) {
        mode = comMode;
    }

    public void setReconnectOnUnintentionalDisconnection(boolean enable) {
        reconnect = enable;
    }

    public void connect(final Context ctx, final String mac) {
        main.post(new Runnable() {
            @Override
            public void run() {
                close();
                context = ctx.getApplicationContext();
                macAddress = mac;
                wanted = true;
                open();
            }
        });
    }

    public void disconnect() {
        connected = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                close();
                if (wanted) {
                    wanted = false;
                    tell(false);
                }
            }
        });
    }

    public void sendData(String data) {
        sendData(data.getBytes());
    }

    public void sendData(byte[] data) {
        final byte[] frame = data.clone();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!connected)
                    return;
                for (int i = 0; i < frame.length; i += PIECE)
                    pieces.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + PIECE)));
                writeNext();
            }
        });
    }

    public void startWaitRoutine() {
        main.post(new Runnable() {
            @Override
            public void run() {
                main.removeCallbacks(waitTask);
                if (connected)
                    main.postDelayed(waitTask, WAIT_PERIOD);
            }
        });
    }

    private final Runnable waitTask = new Runnable() {
        @Override
        public void run() {
            if (mode == eComMode.NORMAL)
                sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.WAIT));
            main.postDelayed(this, WAIT_PERIOD);
        }
    };

    private final Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            open();
        }
    };

    private void open() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        gatt = manager.getAdapter().getRemoteDevice(macAddress).connectGatt(context, false, callback);
    }

    // Ends the current link or attempt without telling anyone.
    private void close() {
        connected = false;
        main.removeCallbacks(reconnectTask);
        main.removeCallbacks(waitTask);
        pieces.clear();
        writing = false;
        if (gatt != null) {
            BluetoothGatt old = gatt;
            gatt = null;
            old.disconnect();
            old.close();
        }
    }

    private void lost() {
        close();
        if (reconnect && SharedPreferencesControl.getDefaultsB(SharedPreferencesControl.AUTO_CONNECTION, context, true)) {
            main.postDelayed(reconnectTask, RECONNECT_DELAY);
        } else {
            wanted = false;
            tell(false);
        }
    }

    private void discovered() {
        for (int slot = 0; slot < SLOT_TYPES.length; slot++) {
            BluetoothGattService service = gatt.getService(UUID.fromString(BleServicesAndChracteristicsChars.BLE_SERVICES[slot]));
            if (service == null)
                continue;
            bleType = SLOT_TYPES[slot];
            writeCharacteristic = service.getCharacteristic(UUID.fromString(BleServicesAndChracteristicsChars.BLE_WRITE_CHARACTERISTICS[slot]));
            BluetoothGattCharacteristic read = service.getCharacteristic(UUID.fromString(BleServicesAndChracteristicsChars.BLE_READ_CHARACTERISTICS[slot]));
            gatt.setCharacteristicNotification(read, true);
            BluetoothGattDescriptor cccd = read.getDescriptor(UUID.fromString(BleServicesAndChracteristicsChars.CLIENT_CHARACTERISTIC_CONFIG));
            if (cccd == null) {
                ready();
            } else {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(cccd);
            }
            return;
        }
        disconnect();
    }

    private void ready() {
        connected = true;
        tell(true);
    }

    private void writeNext() {
        while (connected && !writing && !pieces.isEmpty()) {
            writeCharacteristic.setValue(pieces.poll());
            writing = gatt.writeCharacteristic(writeCharacteristic);
        }
    }

    private void tell(boolean up) {
        for (ICommunicationObserver observer : observers) {
            if (up)
                observer.onConnected();
            else
                observer.onDisconnected();
        }
    }

    private void received(final BluetoothGatt from, final byte[] value) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (from != gatt)
                    return;
                for (ICommunicationObserver observer : observers)
                    observer.onDataReceived(value);
            }
        });
    }

    // Runs on a binder thread: each event is posted to the main looper and dropped there if it belongs to a
    // link that has been closed since.
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt)
                        return;
                    if (newState == BluetoothProfile.STATE_CONNECTED)
                        g.discoverServices();
                    else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                        lost();
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt)
                        discovered();
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt)
                        ready();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt)
                        return;
                    writing = false;
                    writeNext();
                }
            });
        }

        // Android 13 and later call this one; its default would call the one below.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            received(g, value.clone());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            received(g, characteristic.getValue().clone());
        }
    };
}
