/*
 * Builds the byte frames sent to the selected lock device for each Operation, and also builds
 * temporary access codes, by handing the work to DeviceManager. Operations from GET_KEY onward in
 * the dispatch return before any device state is read. All other operations first load the
 * selected device's stored key, counter and settings, then increment and save the counter, and
 * pass a colon-free local identifier along with them. The local identifier is read from shared
 * preferences under "MAC_ID" and is created and saved on first use. Callers must set
 * UtopicDevice.SelectedUtopicDevice and Globals.APP_CONTEXT before calling.
 */
package com.mireria.utopicstandart.Utility;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.Database.SecurityModule;
import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.UtopicApi.DeviceManager;
import com.mireria.utopicstandart.UtopicApi.DeviceSettings;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtopicApiMessageAdapter {

    public static enum Operation {
        LOCK_FULL,
        LOCK_ONE,
        LOCK_NIGHT_MODE,
        UNLOCK,

        GET_REPORT,
        ADJUST_NUMBER_OF_ROTATION,
        START_LEARNING_MODE,
        DELETE_ALL_CONTROLLERS,
        GET_READY_FOR_DELETE_USER,
        BUZZER_REPORT,
        GET_USERS,
        GET_INFORMATION,
        START_UPDATE_MODE,

        /**
         * GET_KEY and every constant after it are dispatched before the counter is read, so frames
         * for them leave the stored counter unchanged.
         */
        GET_KEY,

        WAIT,
        DISCONNECT,
        GET_CHECK_IN_OUT_TIMES,
        GET_AUTO_LOCK_DAY_TIMES,
        SET_TIME,
        DELETE_USER,
        GET_TIME_LIMIT_FOR_USER,
        SET_KEYPAD_CHECK_IN_OUT_TIME,
        SET_AUTOLOCK_DAY_TIMES,
        SET_TIME_LIMIT_FOR_USER,
        SET_KEY_OUT_ROTATION,
    }

    /**
     * Passes null as the whole varargs array, so param is null; only operations that never read
     * param may use this overload, the others throw NullPointerException at param[0].
     */
    public static byte[] createOperation(Operation operation)
    {
        return createOperation(operation, null);
    }

    /**
     * Parameters are read by position and cast, so a missing entry throws
     * ArrayIndexOutOfBoundsException and a wrong type throws ClassCastException.
     */
    public static byte[] createOperation(Operation operation, Object... param)
    {
        if (operation == Operation.GET_KEY)
            return DeviceManager.getKey();

        if (operation == Operation.WAIT)
            return DeviceManager.waitt();

        if (operation == Operation.DISCONNECT)
            return DeviceManager.disconnect();

        if (operation == Operation.GET_CHECK_IN_OUT_TIMES)
            return DeviceManager.getCheckInOutTimes();

        if (operation == Operation.GET_AUTO_LOCK_DAY_TIMES)
            return DeviceManager.getAutoLockDayTimes();

        if (operation == Operation.SET_TIME)
            return DeviceManager.setTime();

        if (operation == Operation.DELETE_USER) {
            return DeviceManager.deleteUser((String) param[0]);
        }

        if (operation == Operation.GET_TIME_LIMIT_FOR_USER)
            return DeviceManager.getTimeLimit((String) param[0]);

        if (operation == Operation.SET_KEYPAD_CHECK_IN_OUT_TIME) {
            return DeviceManager.setKeypadCheckInOut((String) param[0],
                    (String) param[1]);
        }

        // Expects four Strings followed by an Integer at index 4; a null there fails when it is
        // unboxed by the int cast.
        if (operation == Operation.SET_AUTOLOCK_DAY_TIMES) {
            return DeviceManager.setAutoLockDayTimes((String) param[0],
                    (String) param[1],
                    (String) param[2],
                    (String) param[3],
                    (int) param[4]);
        }

        // Expects seven values in this order: String, Boolean, four Strings, then Integer.
        if (operation == Operation.SET_TIME_LIMIT_FOR_USER) {
            return DeviceManager.setTimeLimit((String) param[0],
                    (boolean) param[1],
                    (String) param[2],
                    (String) param[3],
                    (String) param[4],
                    (String) param[5],
                    (int) param[6]);
        }

        if (operation == Operation.SET_KEY_OUT_ROTATION)
            return DeviceManager.setKeyOutRotation();

        // From here on each operation needs the selected device's id, its key from SecurityModule
        // and its counter, so these are looked up once for every remaining branch.
        String selectedBarrelId = UtopicDevice.SelectedUtopicDevice.getMacId();
        String userKey = GetMacAdress();
        String utopicKey = SecurityModule.getdata(selectedBarrelId);
        // The counter is stored as text under "counter"; a missing or non-numeric value throws
        // NumberFormatException before anything is sent.
        int counter = Integer.parseInt(Database.getInstance().getBarrelDetailsBLUID(selectedBarrelId).get("counter"));
        counter = ++counter;
        // counter is kept to 16 bits
        counter &= 0b1111_1111_1111_1111;
        // The new value is saved before the frame is built, so the next call continues from it;
        // for example a stored 65535 becomes 65536, is masked to 0, and 0 is saved and used.
        Database.getInstance().updateCounter(selectedBarrelId, Integer.toString(counter));

        // Removes colons from the local identifier; for example "AA:0B:CC:11:22:33" becomes
        // "AA0BCC112233", while an identifier without colons passes through unchanged.
        String userKeyHex="";
        String[] userKeyParts = userKey.split(":");
        for (int i=0; i<userKeyParts.length; i++)
        {
            userKeyHex += userKeyParts[i];
        }
        DebugUtility.log("userKey:"+userKeyHex);
        DeviceSettings settings = Database.getInstance().getBarrelSettings(selectedBarrelId);
        if (operation == Operation.LOCK_FULL)
            return DeviceManager.lock(DeviceManager.LockType.FULL, userKeyHex, utopicKey, counter, settings);

        if (operation == Operation.LOCK_ONE)
            return DeviceManager.lock(DeviceManager.LockType.ONE, userKeyHex, utopicKey, counter, settings);

        if (operation == Operation.LOCK_NIGHT_MODE)
            return DeviceManager.lock(DeviceManager.LockType.NIGHT_MODE, userKeyHex, utopicKey, counter, settings);

        if (operation == Operation.UNLOCK)
            return DeviceManager.unlock(userKeyHex, utopicKey, counter, settings);

        if (operation == Operation.GET_REPORT)
            return DeviceManager.getReport(userKeyHex, utopicKey, counter, settings, (int) param[0]);

        if (operation == Operation.ADJUST_NUMBER_OF_ROTATION)
            return DeviceManager.adjustNumberOfRotation(userKeyHex, utopicKey, counter, settings);

        if (operation == Operation.START_LEARNING_MODE)
            return DeviceManager.startLearningMode(userKeyHex, utopicKey, counter, settings);

        if (operation == Operation.DELETE_ALL_CONTROLLERS)
            return DeviceManager.deleteAllControllers(userKeyHex, utopicKey, counter, settings);

        if (operation == Operation.GET_READY_FOR_DELETE_USER)
            return DeviceManager.getReadyForDeleteUser(userKeyHex, utopicKey, counter, settings);

        if (operation == Operation.BUZZER_REPORT)
            return DeviceManager.getReadyForDeleteUser(userKeyHex, utopicKey, counter, settings);

        if (operation == Operation.GET_USERS)
            return DeviceManager.getUsers(userKeyHex, utopicKey, counter, settings);

        if (operation == Operation.GET_INFORMATION)
            return DeviceManager.getInformations(userKeyHex, utopicKey, counter, settings);

        if (operation == Operation.START_UPDATE_MODE)
            return DeviceManager.startUpdateMode(userKeyHex, utopicKey, counter, settings);


        // Every Operation constant is handled above, so null is returned only for a null
        // operation, and that happens after the counter has already been advanced.
        return null;
    }

    /**
     * Builds an unlock frame from the caller's userKey and counter instead of the local identifier
     * and stored counter, so the stored counter is not changed; the log masks the key and
     * settings.
     */
    public static byte[] createMobileTemproraryAccessCode(String userKey, int counter)
    {
        String barrelId = UtopicDevice.SelectedUtopicDevice.getMacId();


        String utopicKey = SecurityModule.getdata(barrelId);

        DeviceSettings settings = Database.getInstance().getBarrelSettings(barrelId);


        System.out.println("");
        System.out.println(" OTP " +
                "UserKey: ***" +
                " OTP Counter: " + counter +
                " OTP Settings: ***");

        System.out.println();
        return DeviceManager.unlock(userKey, utopicKey, counter, settings);
    }

    /**
     * The device key is looked up here and passed first, ahead of the caller's userKey; the result
     * is a String code, not a byte frame.
     */
    public static String createKeypadTemproraryAccessCode(String userKey,
                                                          int templateId,
                                                          boolean multi,
                                                          int dayCount,
                                                          int year,
                                                          int month,
                                                          int day)
    {
        String barrelId = UtopicDevice.SelectedUtopicDevice.getMacId();
        String utopicKey = SecurityModule.getdata(barrelId);

        return DeviceManager.createKeypadTemproraryAccessCode(
                utopicKey,
                userKey,
                templateId,
                multi,
                dayCount,
                year,
                month,
                day);
    }

    /**
     * The first call finds no stored value, generates one, saves it and reads it back; later calls
     * return the saved value, which keeps the random identifier used on API 30 and above stable.
     */
    static String GetMacAdress(){
        String deviceMacId=  SharedPreferencesControl.getDefaultS("MAC_ID",Globals.APP_CONTEXT);
        if(deviceMacId==null) {
            SaveMacToPref();
            deviceMacId =  SharedPreferencesControl.getDefaultS("MAC_ID",Globals.APP_CONTEXT);
        }
        return deviceMacId;
    }
    static void SaveMacToPref(){
        // The SDK level picks the source: 30 and above get a random 12-hex-digit id, 23 to 29 read
        // the wlan0 hardware address, and older versions enable Wi-Fi and read the connection
        // info's address.
        if (Build.VERSION.SDK_INT >= 30) {
            SharedPreferencesControl.setDefaults("MAC_ID",getMacAddrForApi30(),Globals.APP_CONTEXT);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferencesControl.setDefaults("MAC_ID",getMacAddrForApi23(),Globals.APP_CONTEXT);
        }else{
            WifiManager mainWifiObj = (WifiManager) Globals.APP_CONTEXT.getSystemService(Context.WIFI_SERVICE);
            mainWifiObj.setWifiEnabled(true);
            WifiManager wifiMan = (WifiManager) Globals.APP_CONTEXT.getSystemService(
                    Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            SharedPreferencesControl.setDefaults("MAC_ID",wifiInf.getMacAddress(),Globals.APP_CONTEXT);
        }

    }

    /**
     * Returns the first interface named wlan0 (ignoring case) as colon-separated uppercase hex,
     * and returns "" when there is no such interface, no hardware address, or any exception.
     */
    static String getMacAddrForApi23() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                Log.d("", nif.toString());
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder macString = new StringBuilder();
                for (byte b : macBytes) {
                    // Formatter treats a negative Byte as unsigned, so the byte 0xAB gives "AB:"
                    // rather than a signed value.
                    macString.append(String.format("%02X:", b));
                }

                // Removes the trailing colon left by the loop, so six bytes give 17 characters.
                if (macString.length() > 0) {
                    macString.deleteCharAt(macString.length() - 1);
                }
                Log.d("res1", macString.toString());
                return macString.toString();

            }
        } catch (Exception ex) {

        }
        return "";
    }
    // Derives a 12-character id from a random UUID
    static String getMacAddrForApi30() {
        String id = UUID.randomUUID().toString();
        Log.d("uuid ", id);
        // Removing the four hyphens leaves 32 lowercase hex digits, so the pattern always matches
        // the whole string and the first 12 digits are kept; for example "123e4567-e89b-..." gives
        // "123e4567e89b", with no colons, unlike the API 23 form.
        String uuid = id.replaceAll("-", "");
        Pattern pattern = Pattern.compile("[0-9a-fA-F]{12,}");
        Matcher matcher = pattern.matcher(uuid);
        if (matcher.find()) {
            System.out.println("Found value0: " + matcher.group(0));
        }
        else {
            System.out.println("NO MATCH");
        }

        String finalString = matcher.group(0);

        for (int i = 2; i < finalString.length(); i=i+2) {
            if(i%2==0) {
            }
        }

        finalString = matcher.group(0);
        finalString = finalString.substring(0, 12);
        return finalString;
    }
}
