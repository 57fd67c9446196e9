/*
 * Rebuilds the lock's side of the frame cipher to check DeviceManager. devKey builds a masked key
 * string from KEY, and keeloqDecrypt runs the KeeLoq decryption rounds. decode undoes the frame
 * layout, derives a per-cid key from the master key and decrypts the hopping word, returning
 * option, counter and cid. The tests build frames and codes with DeviceManager, decode them and
 * compare the fields, and also pin the plain command frames to fixed strings. decode is public so
 * UtopicApiMessageAdapterTest can reuse it.
 */
package com.mireria.utopicstandart.UtopicApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class DeviceManagerTest {

    static final String KEY = "0123456789ABCDEF";

    /** The lock's form of KEY: "XK" + mask + each key byte XOR mask. */
    static String devKey(int mask) {
        // Worked: with mask 0x5A, the first key byte 0x01 gives 0x01 ^ 0x5A = 0x5B, so the result
        // starts XK5A5B.
        StringBuilder sb = new StringBuilder(String.format("XK%02X", mask));
        for (int i = 0; i < 16; i += 2)
            sb.append(String.format("%02X", Integer.parseInt(KEY.substring(i, i + 2), 16) ^ mask));
        return sb.toString();
    }

    static long keeloqDecrypt(long data, long key) {
        // Each of the 528 rounds shifts the 32-bit state left and brings in one new bit. The key
        // bit used steps down from 15 and wraps modulo 64.
        for (int r = 0; r < 528; r++) {
            // Bits 0, 8, 19, 25 and 30 of the state form a 5-bit index into the constant
            // 0x3A5C742E.
            int f = (int) ((data & 1) | ((data >>> 8) & 1) << 1 | ((data >>> 19) & 1) << 2
                    | ((data >>> 25) & 1) << 3 | ((data >>> 30) & 1) << 4);
            long bit = ((data >>> 31) ^ (data >>> 15) ^ (0x3A5C742EL >>> f) ^ (key >>> ((15 - r) & 63))) & 1;
            data = ((data << 1) | bit) & 0xFFFFFFFFL;
        }
        return data;
    }

    /** Decodes a frame as the lock does (KeeLoq, key derived from the lock's key and the cid): returns {option, counter, cid bits 0-23}. */
    public static long[] decode(byte[] frame, String key16) {
        // The 16 characters after the leading < are the body; the two characters of each pair are
        // swapped before parsing.
        char[] s = new String(frame, 1, 16, StandardCharsets.US_ASCII).toCharArray();
        for (int i = 0; i < 16; i += 2) { char c = s[i]; s[i] = s[i + 1]; s[i + 1] = c; }
        String t = new String(s);
        // The first eight characters give the encrypted word with its four bytes reversed; the
        // last eight give the clear word.
        long cwordH = Long.parseLong(t.substring(6, 8) + t.substring(4, 6) + t.substring(2, 4) + t.substring(0, 2), 16);
        long cwordL = Long.parseLong(t.substring(8, 16), 16);
        long b0 = cwordL & 0xFF;
        // The cid is rebuilt from the clear word's bytes, top byte first, with the low nibble of
        // the bottom byte as bits 24 to 27.
        long cid = (cwordL >>> 24) | ((cwordL >>> 16) & 0xFF) << 8 | ((cwordL >>> 8) & 0xFF) << 16 | (b0 & 0x0F) << 24;
        // The option bits sit in the high nibble of byte 0: 0x20 is bit 0, 0x80 is bit 1, 0x10 is
        // bit 2 and 0x40 is bit 3.
        long option = ((b0 & 0x20) != 0 ? 1 : 0) | ((b0 & 0x80) != 0 ? 2 : 0) | ((b0 & 0x10) != 0 ? 4 : 0) | ((b0 & 0x40) != 0 ? 8 : 0);
        long master = Long.parseUnsignedLong(key16, 16);
        // The 64-bit derived key is two decryptions of the cid, marked with 0x60000000 for the
        // high half and 0x20000000 for the low half, under the master key.
        long derived = keeloqDecrypt(cid | 0x60000000L, master) << 32 | keeloqDecrypt(cid | 0x20000000L, master);
        long csr = keeloqDecrypt(cwordH, derived);
        long csrOption = (csr >>> 29 & 1) | (csr >>> 31 & 1) << 1 | (csr >>> 28 & 1) << 2 | (csr >>> 30 & 1) << 3;
        // The decrypted word repeats the option in bits 28 to 31 and cid bits 0 to 9 in bits 16 to
        // 25, so a wrong key or layout fails here. Bits 0 to 15 are the counter.
        assertEquals("option in clear and in CSR", option, csrOption);
        assertEquals("discrimination = cid bits 0-9", cid & 0x3FF, (csr >>> 16) & 0x3FF);
        return new long[]{option, csr & 0xFFFF, cid & 0xFFFFFF};
    }

    @Test
    public void encryptedFramesDecodeToTheirOperationCounterAndCid() {
        DeviceSettings settings = new DeviceSettings();
        String phone = "a1B2c3D4e5F6";
        String devKey = devKey(0x5A);
        byte[][] frames = {
                DeviceManager.unlock(phone, devKey, 1, settings),
                DeviceManager.lock(DeviceManager.LockType.ONE, phone, devKey, 2, settings),
                DeviceManager.getInformations(phone, devKey, 4, settings),
                DeviceManager.getReport(phone, devKey, 0xFFFF, settings, 3),
                DeviceManager.startUpdateMode(phone, devKey, 6, settings)};
        // Each pair is the expected option and counter. The report frame is built with counter
        // 0xFFFF and carries it unchanged.
        long[][] expected = {{0x0, 1}, {0x2, 2}, {0x4, 4}, {0xB, 0xFFFF}, {0xE, 6}};
        for (int i = 0; i < frames.length; i++) {
            assertEquals('<', frames[i][0]);
            assertEquals('2', frames[i][17]);
            assertEquals('>', frames[i][18]);
            long[] d = decode(frames[i], KEY);
            assertEquals(expected[i][0], d[0]);
            assertEquals(expected[i][1], d[1]);
            // The last six hex digits of the phone id a1B2c3D4e5F6 give the cid 0xD4E5F6; hex
            // parsing ignores case.
            assertEquals(0xD4E5F6, d[2]);
        }
        // a worked unlock frame: user key 123456, counter 1, the lock's key sent in plain
        assertEquals("<5FDBDD9B65432190", new String(DeviceManager.unlock("123456", "K" + KEY, 1, settings), 0, 17));
    }

    @Test
    public void decryptDeviceKeyHandlesEncodedAndPlainPayloads() {
        // The masked XK form and the K-prefixed plain form both yield KEY.
        assertEquals(KEY, Decryption.decryptDeviceKey(devKey(0x5A)));
        assertEquals(KEY, Decryption.decryptDeviceKey("K" + KEY));
    }

    @Test
    public void plainCommandsCarryWhatTheLockRepliesCarry() {
        // UserFragment's worked "S:7F0A00140008A1" and DayModeFragment's "L085200001F"
        assertEquals("[SS057F0A00140008A1]", text(DeviceManager.setTimeLimit("05", true, "11.01.2000",
                "21.01.2000", "08:00", "21:30", 127)));
        assertEquals("[SS287F00000000A000]", text(DeviceManager.setTimeLimit("28", false, "01.02.2024",
                "Unlimited", "20:30", "Unlimited", 127)));
        assertEquals("[SL085200001F]", text(DeviceManager.setAutoLockDayTimes("08:00", "12:30", "00:00", "00:00", 0x1F)));
        assertEquals("[RFL]", text(DeviceManager.setRfLongTime(true)));
        // The time depends on the clock, so only the form is checked: ST, twelve digits, then a
        // digit from 1 to 7.
        assertTrue(text(DeviceManager.setTime()).matches("\\[ST\\d{12}[1-7]]"));
    }

    @Test
    public void keypadCodeDecryptsWithTheLocksKeyToTheFieldsItWasMadeFrom() {
        String code = DeviceManager.createKeypadTemproraryAccessCode(devKey(0x33), "123456", 4, true, 30, 24, 5, 17);
        // The keypad code is eight decimal digits.
        assertTrue(code.matches("\\d{8}"));
        long[] s = new long[8];
        for (int i = 0; i < 8; i++)
            s[i] = Long.parseLong(KEY.substring(2 * i, 2 * i + 2), 16);
        // The code is decrypted with the user bytes 12 34 56 plus the first four key bytes as one
        // input, and all eight key bytes as the other.
        long f = new OtpAlgorithm(new long[]{0x12, 0x34, 0x56, s[0], s[1], s[2], s[3]}, s).decrypt(Long.parseLong(code));
        // template, multi, day count, year - 2000, month, day
        assertArrayEquals(new long[]{4, 1, 30, 24, 5, 17}, new long[]{f >> 21, f >> 20 & 1, f >> 15 & 0x1F, f >> 9 & 0x3F, f >> 5 & 0xF, f & 0x1F});
    }

    private static String text(byte[] frame) {
        return new String(frame, StandardCharsets.US_ASCII);
    }
}
