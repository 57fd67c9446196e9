package com.mireria.utopicstandart.stubs;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mireria.utopicstandart.UtopicApi.BleServicesAndChracteristicsChars;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

/**
 * STAND-IN, not app code: one Bluetooth LE door lock played over Robolectric's Bluetooth shadows, for the tests
 * and the start runner. It advertises (name containing "UTOPIC", a stable address), accepts the app's GATT
 * connection on the Nordic UART slot of BleServicesAndChracteristicsChars, and answers every frame the app writes
 * from its own state, in the formats the app parses. Wire formats as DeviceManager and DeviceUpdater write them
 * down: encrypted frames '<' 16 hex, settings byte '>' (KeeLoq, decoded here with its own code), plain
 * "[XX...]" commands, 0x0F update frames reassembled from 20-byte writes; one reply per notification.
 * <p>Its rules: a fresh lock is in learning mode; GET_KEY then gets its key once per learning session, and the
 * first UNLOCK of an unknown phone enrols that phone ('*'; the first phone is the admin, number 1). Otherwise an
 * unknown id, a wrong key or an old counter get NOID, a user outside its time limit gets DND, and non-admins get
 * DND for admin operations. Guest codes are UNLOCK frames of a guest user (numbers 0x27 keypad and 0x28 app,
 * created with the lock) whose counter must be new. DELETE_ALL_CONTROLLERS forgets every phone but the admin
 * (guest users are not controllers). DELETE_USER works once after GET_READY_FOR_DELETE_USER.
 */
public class LockStandIn {

    public static final String ADDRESS = "D4:3E:7A:19:5C:B2";
    private static final int SLOT = 1;
    private static final long MOTOR_MS = 1500;
    private static final int NLF = 0x3A5C742E;
    private static final DateTimeFormatter REPORT_TIME = DateTimeFormatter.ofPattern("HHmmddMMyy");

    /** A phone ('U') or guest ('O') user as the lock keeps it. */
    public static class User {
        public final int numb;
        public final int cid;
        public final char type;
        /** The last counter accepted from this user. */
        public int counter;
        /** The 14 characters of the S: reply: days mask, span start and end (LE days since 2000), hour codes. */
        public String limit = "7F000000000000";

        User(int numb, int cid, char type, int counter) {
            this.numb = numb;
            this.cid = cid;
            this.type = type;
            this.counter = counter;
        }
    }

    public final String address;
    public String name = "UTOPIC-5CB2";
    public int rssi = -52;
    public int battery = 85;
    public String type = "NA";
    public int version = 90;
    public int operationCount;
    public boolean encoder;
    public boolean onKey;
    public boolean rfLong;
    public char buttonMode = '0';
    public String dayTimes = "0000000000";
    public String checkInOut = "1411";
    /** "OP", "C1" or "CL". */
    public String lockState = "CL";
    /** While true every phone is unknown to the lock and gets NOID. */
    public boolean unknownPhones;
    public boolean learning = true;
    public boolean updateMode;
    /** While true the lock hears every frame and answers none. */
    public boolean silent;
    /** Taken from each accepted encrypted frame: flags nibble (CID bits 24-27), latch bits, settings byte. */
    public int flags = -1, latch = -1, settingsByte = -1;
    /** Report records, newest first (at most 64). */
    public final List<String> reports = new ArrayList<>();
    /** Every complete frame it received, as text. */
    public final List<String> heard = new ArrayList<>();
    public final byte[] flash = new byte[0x8000];

    private final byte[] deviceKey = new byte[8];
    private final TreeMap<Integer, User> users = new TreeMap<>();
    private final Random random = new Random();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private boolean keySent;
    private boolean deleteArmed;
    private long clockOffsetSeconds;
    private long movedAt = -MOTOR_MS;
    private Runnable pendingReady;
    // Auto-lock as the settings kept from the last accepted frame say: on (flags bit 3 clear, or
    // for a "2" type settings bit 3), after 15/30/45/60 s (settings bits 0-1), full or once (settings bit 2).
    private final Runnable autoLock = () -> move((settingsByte & 4) != 0 ? "CL" : "C1", 'R', 0x20);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifier;

    public LockStandIn(String address) {
        this.address = address;
        random.nextBytes(deviceKey);
        Arrays.fill(flash, (byte) 0xFF);
        users.put(0x27, new User(0x27, newCid(), 'O', 0));
        users.put(0x28, new User(0x28, newCid(), 'O', 0));
    }

    /**
     * Does the host's part of a Robolectric run as a phone would report it (Bluetooth LE present and on, the runtime
     * permissions granted; Host reports the app's task) and switches on one lock at ADDRESS.
     */
    public static LockStandIn setUpRun() {
        Application application = RuntimeEnvironment.getApplication();
        ((ShadowApplication) Shadow.extract(application)).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(true);
        ((ShadowPackageManager) Shadow.extract(application.getPackageManager())).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LockStandIn lock = new LockStandIn(ADDRESS);
        lock.switchOn();
        return lock;
    }

    /** Advertises (name, rssi as set now) and accepts GATT connections. */
    public void switchOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::accept);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream advertisement = new ByteArrayOutputStream();
        advertisement.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        advertisement.write(nameBytes.length + 1);
        advertisement.write(0x09);
        advertisement.write(nameBytes, 0, nameBytes.length);
        advertisement.write(new byte[]{5, (byte) 0xFF, 0x59, 0x00, (byte) battery, (byte) version}, 0, 6);
        try {
            ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
                    .invoke(null, (Object) advertisement.toByteArray());
            ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
            scanner.addScanResult(new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops advertising (out of range or off): later scans no longer see it. */
    public void switchOff() {
        try {
            java.lang.reflect.Field results = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
            results.setAccessible(true);
            ((java.util.Set<ScanResult>) results.get(Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())))
                    .removeIf(result -> result.getDevice().getAddress().equals(address));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lock ends the link as if it had gone out of range. */
    public void dropLink() {
        if (gatt != null)
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(address);
    }

    public User user(int numb) {
        return users.get(numb);
    }

    /** Someone presses a new remote's button at the lock: in learning mode the lock enrols it as a controller. */
    public void pairRemote() {
        if (learning)
            enrol(newCid(), 0);
    }

    // ---- the GATT side ----

    private void accept(final BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(BleServicesAndChracteristicsChars.BLE_SERVICES[SLOT]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(
                UUID.fromString(BleServicesAndChracteristicsChars.BLE_WRITE_CHARACTERISTICS[SLOT]),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(
                UUID.fromString(BleServicesAndChracteristicsChars.BLE_READ_CHARACTERISTICS[SLOT]),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleServicesAndChracteristicsChars.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            private boolean writing;

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt = g;
                    app = appCallback;
                    notifier = tx;
                    buffer.reset();
                }
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                appCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                appCallback.onMtuChanged(g, mtu, status);
            }

            // Like a real link: one write at a time (a write before the previous one's onCharacteristicWrite is
            // lost) and at most 20 bytes per write (default ATT MTU).
            @Override
            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
                if (writing)
                    return;
                writing = true;
                byte[] piece = characteristic.getValue().clone();
                main.post(() -> {
                    writing = false;
                    appCallback.onCharacteristicWrite(g, characteristic, status);
                });
                if (g == gatt && piece.length <= 20 && characteristic.getUuid().equals(rx.getUuid()))
                    received(piece);
            }
        });
        main.post(newGatt::connect);
    }

    private Runnable reply(long delay, final byte[] value) {
        final BluetoothGatt to = gatt;
        final BluetoothGattCallback callback = app;
        final BluetoothGattCharacteristic characteristic = notifier;
        Runnable send = () -> {
            ShadowBluetoothGatt shadow = Shadow.extract(to);
            if (to != gatt || !shadow.isConnected() || shadow.isClosed())
                return;
            characteristic.setValue(value);
            callback.onCharacteristicChanged(to, characteristic, value);
        };
        if (!silent)
            main.postDelayed(send, delay);
        return send;
    }

    private void reply(String text) {
        reply(0, text.getBytes(StandardCharsets.US_ASCII));
    }

    // Reassembly: '<' and '[' frames come in one write, a 0x0F frame is complete at its length.
    private void received(byte[] piece) {
        if (buffer.size() == 0 && piece.length > 0 && (piece[0] == '<' || piece[0] == '[')) {
            frame(piece);
            return;
        }
        buffer.write(piece, 0, piece.length);
        byte[] data = buffer.toByteArray();
        if (data.length == 0 || data[0] != 0x0F) {
            buffer.reset();
            return;
        }
        if (data.length < 2)
            return;
        int length = data[1] == 0x02 ? 70 : data[1] == 0x05 ? 3 : 6;
        if (data.length < length)
            return;
        buffer.reset();
        firmware(Arrays.copyOf(data, length));
    }

    private void frame(byte[] frame) {
        String text = new String(frame, StandardCharsets.US_ASCII);
        if (frame[0] == '[' && text.endsWith("]")) {
            heard.add(text);
            plain(text.substring(1, 3), text.substring(3, text.length() - 1));
        } else if (frame[0] == '<' && frame.length >= 19 && frame[18] == '>') {
            encrypted(text.substring(1, 17), frame[17] & 0xFF);
        }
    }

    // ---- plain commands ----

    private void plain(String code, String arg) {
        switch (code) {
            case "GK":
                if (!learning) {
                    reply("NOID");
                } else if (!keySent) {
                    keySent = true;
                    int mask = 1 + random.nextInt(255);
                    StringBuilder key = new StringBuilder("DEV_KEY:XK").append(String.format("%02X", mask));
                    for (byte b : deviceKey)
                        key.append(String.format("%02X", (b & 0xFF) ^ mask));
                    reply(key.toString());
                }
                break;
            case "ST":
                LocalDateTime set = LocalDateTime.parse(arg.substring(0, 12), DateTimeFormatter.ofPattern("yyMMddHHmmss"));
                clockOffsetSeconds = ChronoUnit.SECONDS.between(LocalDateTime.now(), set);
                break;
            case "EN":
                encoder = true;
                break;
            case "RF":
                rfLong = arg.equals("L");
                break;
            case "BM":
                buttonMode = arg.charAt(0);
                break;
            case "GZ":
                reply("Z" + checkInOut);
                break;
            case "SZ":
                checkInOut = arg;
                break;
            case "GL":
                reply("L" + dayTimes);
                break;
            case "SL":
                dayTimes = arg;
                break;
            case "GS": {
                User user = users.get(Integer.parseInt(arg, 16));
                reply(user == null ? "NOID" : "S:" + user.limit);
                break;
            }
            case "SS": {
                User user = users.get(Integer.parseInt(arg.substring(0, 2), 16));
                if (user != null)
                    user.limit = arg.substring(2);
                break;
            }
            case "DU":
                if (!deleteArmed) {
                    reply("DND");
                } else if (users.remove(Integer.parseInt(arg, 16)) == null) {
                    reply("NOID");
                } else {
                    deleteArmed = false;
                    reply("DOK");
                }
                break;
            default: // WT, DC, KO: nothing to answer
                break;
        }
    }

    // ---- encrypted frames ----

    private void encrypted(String payload, int settings) {
        int[] frame = decode(payload);
        heard.add(frame == null ? "<?>" : String.format("<op %X cid %06X n %d>", frame[1], frame[0] & 0xFFFFFF, frame[2] & 0xFFFF));
        if (frame == null) {
            reply("NOID");
            return;
        }
        int cid = frame[0] & 0xFFFFFF;
        int option = frame[1];
        int counter = frame[2] & 0xFFFF;
        User user = null;
        for (User u : users.values())
            if (u.cid == cid)
                user = u;
        if (user == null || (unknownPhones && user.type == 'U')) {
            if (user == null && learning && keySent && option == 0) {
                enrol(cid, counter);
                keep(frame, settings);
                reply("*");
            } else {
                reply("NOID");
            }
            return;
        }
        if (user.type == 'O' ? option != 0 || counter <= user.counter : counter < user.counter) {
            reply("NOID");
            return;
        }
        if (!allowedNow(user.limit)) {
            reply("DND");
            return;
        }
        user.counter = counter;
        keep(frame, settings);
        if (user.type == 'O') {
            move("OP", 'T', 1);
            return;
        }
        boolean admin = user.numb == 1;
        if (option >= 0x5 && option != 0x6 && !admin) {
            reply("DND");
            return;
        }
        switch (option) {
            case 0x0:
                move("OP", 'R', user.numb);
                break;
            case 0x1:
            case 0x3:
                move("CL", 'R', user.numb);
                break;
            case 0x2:
                move("C1", 'R', user.numb);
                break;
            case 0x4:
                if (admin)
                    reply("ADM");
                reply("%" + battery);
                reply(String.format("U%02X", phones()));
                reply(String.format("C%04X", operationCount & 0xFFFF));
                reply("V:" + type + "," + version);
                reply("H:" + (encoder ? 'E' : 'D') + buttonMode + (onKey ? 'K' : '0') + (rfLong ? 'L' : 'S'));
                break;
            case 0x5:
                for (User u : users.values()) {
                    String id = idOf(u.cid);
                    reply(u.type == 'U' ? String.format("U%02X:%s", u.numb, id)
                            : String.format("O%02X:%s:%02X%02X", u.numb, id, u.counter & 0xFF, (u.counter >> 8) & 0xFF));
                }
                break;
            case 0x7:
                learning = true;
                keySent = false;
                reply("LRN");
                break;
            case 0x8:
            case 0x9:
            case 0xA:
            case 0xB:
                int page = option - 0x8;
                for (String record : reports.subList(Math.min(reports.size(), 16 * page), Math.min(reports.size(), 16 * page + 16)))
                    reply(record);
                break;
            case 0xC:
                users.values().removeIf(u -> u.type == 'U' && u.numb != 1);
                break;
            case 0xD:
                deleteArmed = true;
                reply("DELS");
                break;
            case 0xE:
                updateMode = true;
                reply("UPLD");
                break;
            default: // 0x6 adjust number of rotation: nothing to answer
                break;
        }
    }

    private void keep(int[] frame, int settings) {
        flags = (frame[0] >>> 24) & 0x0F;
        latch = (frame[2] >>> 26) & 0x3;
        settingsByte = settings;
    }

    private void enrol(int cid, int counter) {
        int numb = 1;
        while (users.containsKey(numb))
            numb++;
        users.put(numb, new User(numb, cid, 'U', counter));
        learning = false;
        keySent = false;
    }

    private int phones() {
        int count = 0;
        for (User u : users.values())
            if (u.type == 'U')
                count++;
        return count;
    }

    private void move(String target, char userType, int numb) {
        String ready = target + "R";
        if (target.equals(lockState)) {
            if (SystemClock.uptimeMillis() >= movedAt + MOTOR_MS)
                reply(ready);
            return;
        }
        lockState = target;
        operationCount++;
        main.removeCallbacks(autoLock);
        if (target.equals("OP") && settingsByte >= 0 && (type.contains("2") ? (settingsByte & 8) != 0 : (flags & 8) == 0))
            main.postDelayed(autoLock, 15000L * (1 + (settingsByte & 3)));
        movedAt = SystemClock.uptimeMillis();
        reports.add(0, String.format("%c%c%02X:%s", target.equals("OP") ? 'O' : 'C', userType, numb, now().format(REPORT_TIME)));
        if (reports.size() > 64)
            reports.remove(64);
        if (pendingReady != null)
            main.removeCallbacks(pendingReady);
        reply(target + "B");
        pendingReady = reply(MOTOR_MS, ready.getBytes(StandardCharsets.US_ASCII));
    }

    private LocalDateTime now() {
        return LocalDateTime.now().plusSeconds(clockOffsetSeconds);
    }

    // The S: limit: days mask (bit 0 Monday), span in days since 01.01.2000 (0 = open), hour window ("00","00" = none;
    // tens digit 8..A means :30).
    private boolean allowedNow(String limit) {
        LocalDateTime now = now();
        int days = Integer.parseInt(limit.substring(0, 2), 16);
        int start = Integer.parseInt(limit.substring(4, 6) + limit.substring(2, 4), 16);
        int end = Integer.parseInt(limit.substring(8, 10) + limit.substring(6, 8), 16);
        long today = ChronoUnit.DAYS.between(LocalDate.of(2000, 1, 1), now.toLocalDate());
        if ((days >> (now.getDayOfWeek().getValue() - 1) & 1) == 0 || (start != 0 && today < start) || (end != 0 && today > end))
            return false;
        String from = limit.substring(10, 12), to = limit.substring(12, 14);
        if (from.equals("00") && to.equals("00"))
            return true;
        int minute = now.getHour() * 60 + now.getMinute(), fromMinute = minutes(from), toMinute = minutes(to);
        return fromMinute <= toMinute ? minute >= fromMinute && minute < toMinute : minute >= fromMinute || minute < toMinute;
    }

    private static int minutes(String code) {
        int tens = Character.digit(code.charAt(0), 16);
        return ((tens & 7) * 10 + Character.digit(code.charAt(1), 10)) * 60 + (tens >= 8 ? 30 : 0);
    }

    /** Decodes the 16 characters of an encrypted frame: {cid with flags (28 bits), option, CSR}, or null. */
    private int[] decode(String payload) {
        try {
            char[] chars = payload.toCharArray();
            for (int i = 0; i < 16; i += 2) {
                char c = chars[i];
                chars[i] = chars[i + 1];
                chars[i + 1] = c;
            }
            String swapped = new String(chars);
            int cwordH = (int) Long.parseLong(swapped.substring(6, 8) + swapped.substring(4, 6) + swapped.substring(2, 4) + swapped.substring(0, 2), 16);
            int cwordL = (int) Long.parseLong(swapped.substring(8, 16), 16);
            int b0 = cwordL & 0xFF;
            int cid = (cwordL >>> 24) | (cwordL >>> 8 & 0xFF00) | (cwordL << 8 & 0xFF0000) | (b0 & 0x0F) << 24;
            int option = (b0 >> 5 & 1) | (b0 >> 6 & 2) | (b0 >> 2 & 4) | (b0 >> 3 & 8);
            long master = 0;
            for (byte b : deviceKey)
                master = master << 8 | (b & 0xFF);
            long keyLow = keeloqDecrypt(cid | 0x20000000, master) & 0xFFFFFFFFL;
            long keyHigh = keeloqDecrypt(cid | 0x60000000, master) & 0xFFFFFFFFL;
            int csr = keeloqDecrypt(cwordH, keyHigh << 32 | keyLow);
            int optionBits = (option & 1) << 1 | (option & 2) << 2 | (option & 4) >> 2 | (option & 8) >> 1;
            if ((csr >>> 16 & 0x3FF) != (cid & 0x3FF) || csr >>> 28 != optionBits)
                return null;
            return new int[]{cid, option, csr};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int keeloqDecrypt(int data, long key) {
        for (int round = 0; round < 528; round++) {
            int keyBit = (int) (key >>> ((15 - round) & 63)) & 1;
            int f = (data & 1) | (data >>> 7 & 2) | (data >>> 17 & 4) | (data >>> 22 & 8) | (data >>> 26 & 16);
            int bit = (data >>> 31) ^ (data >>> 15 & 1) ^ (NLF >>> f & 1) ^ keyBit;
            data = data << 1 | bit;
        }
        return data;
    }

    // ---- firmware update (only in update mode) ----

    private void firmware(byte[] frame) {
        heard.add(String.format("0F %02X", frame[1]));
        if (!updateMode || frame[1] == 0x05) {
            updateMode = false;
            return;
        }
        int address = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8;
        switch (frame[1]) {
            case 0x03:
                for (int row = 0; row < (frame[4] & 0xFF) && address - 64 * row >= 0; row++)
                    Arrays.fill(flash, address - 64 * row, address - 64 * row + 64, (byte) 0xFF);
                reply(0, new byte[]{0x0F, 0x03, frame[2], frame[3], 0x04});
                break;
            case 0x02:
                System.arraycopy(frame, 5, flash, address, 64);
                reply(0, new byte[]{0x0F, 0x02, frame[2], frame[3], 0x04});
                break;
            case 0x01:
                int crc = crc16(flash, address, 64);
                reply(0, new byte[]{0x0F, (byte) crc, (byte) (crc >> 8), 0x04});
                break;
            default:
                break;
        }
    }

    // CRC-16/XMODEM: polynomial 0x1021, MSB first, init 0, no final XOR.
    private static int crc16(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    private int newCid() {
        int cid;
        do {
            cid = 1 + random.nextInt(0xFFFFFF);
        } while ((cid & 0xFF) == 0 || (cid & 0xFF00) == 0 || (cid & 0xFF0000) == 0);
        return cid;
    }

    private static String idOf(int cid) {
        return String.format("%02X%02X%02X", cid & 0xFF, (cid >> 8) & 0xFF, (cid >> 16) & 0xFF);
    }
}
