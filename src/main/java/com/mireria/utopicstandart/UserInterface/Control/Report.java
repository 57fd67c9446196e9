/*
 * Parses one lock event record sent by the device. Character 0 is the lock action, character 1 the
 * kind of user, characters 2–3 a hex user number and characters 5–14 a time stamp. The constructor
 * classifies the user once. The getters then slice RawData on every call to build the text of one
 * report row. getUserName uses getUserNumb both as the database key and in its fallback labels,
 * and it looks names up for the currently selected device.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.graphics.Color;

import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.Utility.MathUtility;
import com.mireria.utopicstandart.Utility.TranslationManager;

import java.util.ArrayList;
import java.util.HashMap;

class Report {

    /**
     * Kinds of user a record can come from. MANUEL is the fallback for any unrecognised second
     * character.
     */
    public enum eUserType {MANUEL, MOBILE, RFCON,AUTO, OTP}

    String RawData;
    eUserType UserType;

    /**
     * Data shorter than two characters throws StringIndexOutOfBoundsException. An 'R' record also
     * needs two valid hex characters at 2–3, or parseInt throws NumberFormatException.
     */
    public Report(String data) {
        RawData = data;
        String userType = RawData.substring(1, 2);
        // bit 5 of the user number marks an RF connector user
        if (userType.equals("R")) {
            String userNumbHex = RawData.substring(2, 4);
            int userNumbDec = Integer.parseInt(userNumbHex, 16);

            if (MathUtility.checkBit(userNumbDec, 5)) {
                // Among records with the bit set, only a closing record ('C') whose user field is
                // exactly "20" counts as auto-lock. The rest are RF connector users.
                if (RawData.substring(0, 1).equals("C") && userNumbHex.equals("20")) {
                    UserType = eUserType.AUTO;
                }
                else {
                    UserType = eUserType.RFCON;
                }
            } else {
                UserType = eUserType.MOBILE;
            }


        }
        else if (userType.equals("T")) {
            // 'T', 'F' and 'A' records are classified from the letter alone. Their user field is
            // not inspected here.
            UserType = eUserType.OTP;
        }
        else if (userType.equals("F")) {
            UserType = eUserType.RFCON;
        }
        else if (userType.equals("A")) {
            UserType = eUserType.AUTO;
        }
        else {
            UserType = eUserType.MANUEL;
        }
    }

    /**
     * MOBILE and RFCON look up a stored name by the selected device's MAC and getUserNumb(). The
     * database value "NAN" means no name was stored, so a generic label is built instead. AUTO
     * uses a fixed translated word, and MANUEL keeps the default.
     */
    public String getUserName() {
        String userName = TranslationManager.getInstance().getWord("actManuel");
        if ((UserType == eUserType.MOBILE) || (UserType == eUserType.RFCON)) {
            userName = Database.getInstance().getDeviceUserName(UtopicDevice.SelectedUtopicDevice.getMacId(), getUserNumb());
            if (userName.equals("NAN")) {
                if (getUserNumb().equals("01") || (getUserNumb().equals("1"))) {
                    userName = TranslationManager.getInstance().getWord("actAdmin");
                } else {
                    // Unnamed user: a MOBILE field "0C" gives number "12", so the label is the
                    // translated user word plus " 12". RF connector users get "(RF)" appended with
                    // no space.
                    userName = TranslationManager.getInstance().getWord("actUser") + " " + getUserNumb();
                    if (UserType == eUserType.RFCON) {
                        userName += "(RF)";
                    }
                }
            }
            else {
                if (getUserNumb().equals("01") || (getUserNumb().equals("1"))) {
                    userName += " (" + TranslationManager.getInstance().getWord("actAdmin") + ")";
                }
            }
        }

        else if (UserType == eUserType.AUTO)
                userName = TranslationManager.getInstance().getWord("actAutoLockHeader");

        else if (UserType == eUserType.OTP) {
            // OTP numbers are padded to two digits ("01", "02"…), unlike the unpadded MOBILE and
            // RFCON keys.
            userName = Database.getInstance().getDeviceUserName(UtopicDevice.SelectedUtopicDevice.getMacId(), getUserNumb());
            if (userName.equals("NAN")) {
                if (getUserNumb().equals("01")) {
                    userName = TranslationManager.getInstance().getWord("actViaApp");
                } else {

                    String guestName;
                    // Only the first template row is read. An empty list makes get(0) throw
                    // IndexOutOfBoundsException.
                    ArrayList<HashMap<String, String>> allOTPTemplates = Database.getInstance().getOtpTemplates(UtopicDevice.SelectedUtopicDevice.getMacId());
                    guestName = allOTPTemplates.get(0).get("actGuest");

                    // Users 02 to 06 map in turn to the guest, administrator, room service,
                    // maintenance and runner templates. A value containing "act" is translated as
                    // a key; anything else is shown as stored. For example, a stored "Pool" for 02
                    // gives the keypad word followed by "(Pool)". Any other number keeps the "NAN"
                    // from the lookup.
                    if (getUserNumb().equals("02")) {
                        if (allOTPTemplates.get(0).get("actGuest").contains("act"))
                            userName = TranslationManager.getInstance().getWord("actViaKeypad") + "(" + TranslationManager.getInstance().getWord(allOTPTemplates.get(0).get("actGuest")) + ")";
                        else
                            userName = TranslationManager.getInstance().getWord("actViaKeypad") + "(" + allOTPTemplates.get(0).get("actGuest") + ")";
                    }
                    else if (getUserNumb().equals("03"))
                        if (allOTPTemplates.get(0).get("actAdministrator").contains("act"))
                            userName = TranslationManager.getInstance().getWord("actViaKeypad") + "(" + TranslationManager.getInstance().getWord(allOTPTemplates.get(0).get("actAdministrator")) + ")";
                        else
                            userName = TranslationManager.getInstance().getWord("actViaKeypad") + "(" + allOTPTemplates.get(0).get("actAdministrator") + ")";
                    else if (getUserNumb().equals("04"))
                        if (allOTPTemplates.get(0).get("actRoomService").contains("act"))
                            userName = TranslationManager.getInstance().getWord("actViaKeypad") + "(" + TranslationManager.getInstance().getWord(allOTPTemplates.get(0).get("actRoomService")) + ")";
                        else
                            userName = TranslationManager.getInstance().getWord("actViaKeypad") + "(" + allOTPTemplates.get(0).get("actRoomService") + ")";
                    else if (getUserNumb().equals("05"))
                        if (allOTPTemplates.get(0).get("actMaintenance").contains("act"))
                            userName = TranslationManager.getInstance().getWord("actViaKeypad") + "(" + TranslationManager.getInstance().getWord(allOTPTemplates.get(0).get("actMaintenance")) + ")";
                        else
                            userName = TranslationManager.getInstance().getWord("actViaKeypad") + "(" + allOTPTemplates.get(0).get("actMaintenance") + ")";
                    else if (getUserNumb().equals("06"))
                        if (allOTPTemplates.get(0).get("actRunner").contains("act"))
                            userName = TranslationManager.getInstance().getWord("actViaKeypad") + "(" + TranslationManager.getInstance().getWord(allOTPTemplates.get(0).get("actRunner")) + ")";
                        else
                            userName = TranslationManager.getInstance().getWord("actViaKeypad") + "(" + allOTPTemplates.get(0).get("actRunner") + ")";
                }
            }
            else {
                // A stored OTP name gets the channel appended: app for 01, keypad for every other
                // number.
                if (getUserNumb().equals("01")) {
                    userName += "(" + TranslationManager.getInstance().getWord("actViaApp") + ")";
                }
                else
                    userName += "(" + TranslationManager.getInstance().getWord("actViaKeypad") + ")";
            }
        }
        return userName;
    }

    /**
     * MANUEL gives "M". MOBILE gives the decimal value of the hex field ("0C" gives "12"). RFCON
     * gives the same value with bit 5 cleared. AUTO gives the first letter of the translated
     * auto-lock word. OTP gives a two-digit decimal ("0A" gives "10").
     */
    public String getUserNumb() {
        String userNumb = "M";
        if (UserType == eUserType.MOBILE)
                userNumb = String.valueOf(Integer.parseInt(RawData.substring(2, 4), 16));

        else if (UserType == eUserType.RFCON)
            userNumb = String.valueOf(MathUtility.setBit(Integer.parseInt(RawData.substring(2, 4), 16), 5, false));

        else if (UserType == eUserType.AUTO)
                userNumb = TranslationManager.getInstance().getWord("actAutoLockHeader").substring(0, 1);

        else if (UserType == eUserType.OTP)
            userNumb = String.format("%02d", Integer.parseInt(RawData.substring(2, 4), 16));

        return userNumb;
    }


    /**
     * Returns a translation key, not translated text. Any first character other than 'O' or 'C'
     * gives an empty string.
     */
    public String getEventType() {
        String eventType = "";
        String lockType = RawData.substring(0, 1);

        if (lockType.equals("O"))
                eventType = "actUnlocked";

        else if (lockType.equals("C"))
            eventType = "actLocked";

        return eventType;
    }


    /**
     * Any first character other than 'O' or 'C' returns 0, which as an Android colour int is fully
     * transparent.
     */
    public int getEventColor() {
        int eventColor = 0;

        int eventColorUnlock = Color.parseColor("#96ae21");
        int eventColorLocked = Color.parseColor("#ae2220");


        String lockType = RawData.substring(0, 1);

        if (lockType.equals("O"))
            eventColor = eventColorUnlock;

        else if (lockType.equals("C"))
            eventColor = eventColorLocked;

        return eventColor;
    }


    /**
     * Joins the first two digit pairs of characters 5–14 with ':' and the last three with '.',
     * separated by three spaces. A record ending in "1430251223" gives "14:30   25.12.23".
     * Character 4 is not read. A record that is not exactly 15 characters, or that fails the
     * check, gives "".
     */
    public String getTime() {
        String reportTime = "";
        String hourTime = "";
        String dateTime = "";
        if (RawData.length() == 15 && isTimeFormatCorrect(RawData.substring(5, RawData.length()))) {
            hourTime = RawData.substring(5, 7) + ":" + RawData.substring(7, 9);
            dateTime = RawData.substring(9, 11) + "." + RawData.substring(11, 13) + "." + RawData.substring(13, 15);
            reportTime = hourTime + "   " + dateTime;
        }

        return reportTime;
    }

    /**
     * Rejects only the uppercase letters A–F. Lowercase letters, punctuation and other characters
     * still pass.
     */
    private boolean isTimeFormatCorrect(String rawTime){
        if(rawTime.contains("A") || rawTime.contains("B") || rawTime.contains("C") || rawTime.contains("D") || rawTime.contains("E") || rawTime.contains("F"))
            return false;

        return true;
    }
}
