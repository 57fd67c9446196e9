package com.mireria.utopicstandart.UtopicApi;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds the frames the app sends to a lock.
 * <p>Encrypted operations: {@code new Encryption(cid, Decryption.decryptDeviceKey(utopicKey)).encrypt(counter,
 * option, settings)}, a 20-byte frame '&lt;' + 16 hex + settings byte + '&gt;' + 0. cid = the last 6 hex digits of
 * userKey (phone key: 12 digits, guest key: 6). Option codes: UNLOCK 0x0, LOCK FULL 0x1, ONE 0x2, NIGHT_MODE 0x3,
 * GET_INFORMATION 0x4, GET_USERS 0x5, ADJUST_NUMBER_OF_ROTATION 0x6, START_LEARNING_MODE 0x7, GET_REPORT page p
 * 0x8 + p, DELETE_ALL_CONTROLLERS 0xC, GET_READY_FOR_DELETE_USER 0xD, START_UPDATE_MODE 0xE. A guest code is the
 * UNLOCK frame built with the guest user's key and counter.
 * <p>Plain commands: ASCII '[' + 2-letter code + parameters + ']': GK, WT, DC, KO, EN, GZ, GL; RF + L|S;
 * BM + 0..2; ST + yyMMddHHmmss + weekday (1 Monday .. 7 Sunday); SZ + in(2) + out(2); GS + numb; DU + numb
 * (numb as given); SL + the 10 characters of the lock's L reply: per "HH:MM" hour tens (+4 for :30) and units,
 * then the day mask as 2 hex; SS + numb + the 14 characters of the lock's S: reply: day mask 2 hex, start and end
 * as days since 01.01.2000 in 16-bit little-endian hex (0000 when !hasTimeSpan), recurring start and end as hour
 * tens (+8 for :30, hex) and units, "00" for a text without ':' (unlimited).
 * <p>Keypad code: {@code OtpAlgorithm(v, s).encrypt(fields)} printed as 8 decimal digits. s = the 8 device-key
 * bytes; v = the 3 bytes of the keypad user's key, then device-key bytes 0..3. fields, 24 bits from the top:
 * template id (3) | multi (1) | day count (5) | year - 2000 (6) | month (4) | day (5).
 */
public class DeviceManager {

    public enum LockType {FULL, ONE, NIGHT_MODE}

    public enum BluetoothChipType {MICROCHIP_RN420, NORDIC_53382, TI_CC2541}

    public DeviceManager() {
    }

    private static byte[] plain(String command) {
        return ("[" + command + "]").getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] encrypted(String userKey, String utopicKey, int counter, DeviceSettings settings, int option) {
        long cid = Long.parseLong(userKey.substring(userKey.length() - 6), 16);
        return new Encryption(cid, Decryption.decryptDeviceKey(utopicKey)).encrypt(counter, option, settings);
    }

    // "HH:MM" -> hour tens (+halfHourFlag for :30, as a hex digit) and hour units; no ':' -> "00"
    private static String timeCode(String time, int halfHourFlag) {
        if (!time.contains(":"))
            return "00";
        int hour = Integer.parseInt(time.substring(0, 2));
        int tens = hour / 10 + (time.substring(3, 5).equals("30") ? halfHourFlag : 0);
        return Integer.toHexString(tens).toUpperCase(Locale.US) + hour % 10;
    }

    // "dd.MM.yyyy" -> days since 01.01.2000 as 16-bit little-endian hex
    private static String dayCode(String date) {
        String[] parts = date.split("\\.");
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0]));
        int days = (int) (calendar.getTimeInMillis() / 86400000L) - 10957;
        return String.format(Locale.US, "%02X%02X", days & 0xFF, (days >> 8) & 0xFF);
    }

    public static byte[] getKey() { return plain("GK"); }

    public static byte[] waitt() { return plain("WT"); }

    public static byte[] disconnect() { return plain("DC"); }

    public static byte[] getCheckInOutTimes() { return plain("GZ"); }

    public static byte[] getAutoLockDayTimes() { return plain("GL"); }

    public static byte[] setKeyOutRotation() { return plain("KO"); }

    public static byte[] setEncoderEnable() { return plain("EN"); }

    public static byte[] setRfLongTime(boolean longTime) { return plain("RF" + (longTime ? "L" : "S")); }

    public static byte[] setButtonsMode(int mode) { return plain("BM" + mode); }

    public static byte[] setTime() {
        Calendar now = Calendar.getInstance();
        int weekday = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        return plain("ST" + new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(now.getTime()) + weekday);
    }

    public static byte[] deleteUser(String userNumb) { return plain("DU" + userNumb); }

    public static byte[] getTimeLimit(String userNumb) { return plain("GS" + userNumb); }

    public static byte[] setKeypadCheckInOut(String checkIn, String checkOut) {
        return plain("SZ" + checkIn + checkOut);
    }

    public static byte[] setAutoLockDayTimes(String firstStart, String firstEnd, String secondStart,
                                             String secondEnd, int days) {
        return plain("SL" + timeCode(firstStart, 4) + timeCode(firstEnd, 4) + timeCode(secondStart, 4)
                + timeCode(secondEnd, 4) + String.format(Locale.US, "%02X", days));
    }

    public static byte[] setTimeLimit(String userNumb, boolean hasTimeSpan, String spanStart, String spanEnd,
                                      String recurringStart, String recurringEnd, int days) {
        String span = hasTimeSpan ? dayCode(spanStart) + dayCode(spanEnd) : "00000000";
        return plain("SS" + userNumb + String.format(Locale.US, "%02X", days) + span
                + timeCode(recurringStart, 8) + timeCode(recurringEnd, 8));
    }

    public static byte[] lock(LockType type, String userKey, String utopicKey, int counter, DeviceSettings settings) {
        return encrypted(userKey, utopicKey, counter, settings, type.ordinal() + 1);
    }

    public static byte[] unlock(String userKey, String utopicKey, int counter, DeviceSettings settings) {
        return encrypted(userKey, utopicKey, counter, settings, 0x0);
    }

    public static byte[] getInformations(String userKey, String utopicKey, int counter, DeviceSettings settings) {
        return encrypted(userKey, utopicKey, counter, settings, 0x4);
    }

    public static byte[] getUsers(String userKey, String utopicKey, int counter, DeviceSettings settings) {
        return encrypted(userKey, utopicKey, counter, settings, 0x5);
    }

    public static byte[] adjustNumberOfRotation(String userKey, String utopicKey, int counter, DeviceSettings settings) {
        return encrypted(userKey, utopicKey, counter, settings, 0x6);
    }

    public static byte[] startLearningMode(String userKey, String utopicKey, int counter, DeviceSettings settings) {
        return encrypted(userKey, utopicKey, counter, settings, 0x7);
    }

    public static byte[] getReport(String userKey, String utopicKey, int counter, DeviceSettings settings, int page) {
        return encrypted(userKey, utopicKey, counter, settings, 0x8 + page);
    }

    public static byte[] deleteAllControllers(String userKey, String utopicKey, int counter, DeviceSettings settings) {
        return encrypted(userKey, utopicKey, counter, settings, 0xC);
    }

    public static byte[] getReadyForDeleteUser(String userKey, String utopicKey, int counter, DeviceSettings settings) {
        return encrypted(userKey, utopicKey, counter, settings, 0xD);
    }

    public static byte[] startUpdateMode(String userKey, String utopicKey, int counter, DeviceSettings settings) {
        return encrypted(userKey, utopicKey, counter, settings, 0xE);
    }

    public static String createKeypadTemproraryAccessCode(String utopicKey, String userKey, int templateId,
                                                          boolean multi, int dayCount, int year, int month, int day) {
        String deviceKey = Decryption.decryptDeviceKey(utopicKey);
        long[] v = new long[7];
        long[] s = new long[8];
        for (int i = 0; i < 8; i++)
            s[i] = Long.parseLong(deviceKey.substring(2 * i, 2 * i + 2), 16);
        for (int i = 0; i < 3; i++)
            v[i] = Long.parseLong(userKey.substring(2 * i, 2 * i + 2), 16);
        System.arraycopy(s, 0, v, 3, 4);
        long fields = (long) (templateId & 0x7) << 21 | (multi ? 1L : 0L) << 20 | (long) (dayCount & 0x1F) << 15
                | (long) (year & 0x3F) << 9 | (long) (month & 0xF) << 5 | (day & 0x1F);
        return String.format(Locale.US, "%08d", new OtpAlgorithm(v, s).encrypt(fields));
    }
}
