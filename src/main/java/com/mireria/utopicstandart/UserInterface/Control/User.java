/*
 * Represents one controller entry of the selected device, built either by parsing a message string
 * from the device or from separate fields. The parsing constructor also writes the entry to the
 * Database under the selected device's MAC id; the field-based constructor does not. The slot is
 * kept as two hex digits and exposed in decimal, and the name, admin and OTP-slot lookups compare
 * that decimal form against fixed values.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.Utility.TranslationManager;

class User {

    public enum eOperationalType {
        NORMAL, OTP
    }

    private String Raw;
    private eOperationalType Type;
    private String Id;
    private String Numb;
    private int Counter;

    public User(String data) {

        // Message layout by index: 0 is the type letter, 1–2 the hex slot, 4–9 the six-character
        // id and, for OTP, 11–14 the counter. Any other first letter leaves Type null.
        String typeLetter=data.substring(0,1);
        if(typeLetter.equals("U"))
        {
            Type=eOperationalType.NORMAL;
        }else if(typeLetter.equals("O"))
        {
            Type=eOperationalType.OTP;
        }
        Id = data.substring(4, 10);
        Numb = data.substring(1, 3);
        if (Type == eOperationalType.NORMAL)
            Counter = 0;
        else {
            // counter is sent as little-endian hex
            String counterLowByte=data.substring(11,13);
            // The two byte pairs are swapped before parsing, e.g. characters "3412" give "12"+"34"
            // = 0x1234 = 4660.
            String counterHighByte=data.substring(13,15);
            Counter=Integer.parseInt(counterHighByte+counterLowByte,16);
        }
        // Stored with the name "NAN", which getName reads as no name set; the slot is passed in
        // decimal via getNumb.
        boolean isAdded=Database.getInstance().addDeviceUser(UtopicDevice.SelectedUtopicDevice.getMacId(),getId(),getNumb(),"NAN",String.valueOf(Counter));
        if(isAdded)
        {
            // getCounter reads the stored counter back, and when it is not Counter+1 the stored
            // value becomes Counter+1, e.g. a parsed 4660 stores 4661.
            if((Counter+1) != getCounter())
            {
                Database.getInstance().updateDeviceUserCounter(UtopicDevice.SelectedUtopicDevice.getMacId(),getId(),getNumb(),String.valueOf(Counter+1));
            }
        }
    }

    public User(String type, String id, String numb, int counter){
        if(type.equals("U"))
        {
            Type=eOperationalType.NORMAL;
        }else if(type.equals("O"))
        {
            Type=eOperationalType.OTP;
        }
        Id=id;
        Numb=numb;
        Counter=counter;

    }

    public String getId() {
        return Id;
    }

    public String getKey()
    {
        // Reverses the three byte pairs of Id, e.g. "A1B2C3" becomes "C3B2A1".
        return Id.substring(4,6)+Id.substring(2,4)+Id.substring(0,2);
    }

    public void setId(String id) {
        Id = id;
    }

    public String getNumb() {
        // Hex to decimal text, e.g. "27" gives "39"; callers compare against this decimal form.
        return String.valueOf(Integer.parseInt(Numb, 16));
    }

    public String getNumbAsTwoDigitsAndHex(){return Numb;}

    public String getNumbOfOtp() {
        // Decimal slot 39 maps to OTP slot "2" and 40 to "1"; any other slot gives "0".
        if (getNumb().equals("39")){
            return "2";
        }
        else if (getNumb().equals("40")){
            return "1";
        }
        else
        return "0";
    }

    public boolean getAdminity() {
        // Only hex slot 1 counts as admin.
        return Integer.parseInt(Numb, 16) == 1;
    }

    /**
     * Stored name "NAN" means none: NORMAL users then show the translated admin word for slot 1 or
     * "NONAME", and named slot-1 users get the admin word appended in parentheses. OTP users get
     * the keypad or app wording, appended straight after any stored name. A null Type yields an
     * empty string.
     */
    public String getName() {
        String res = "";
        if (Type == eOperationalType.NORMAL) {
            String name = Database.getInstance().getDeviceUserName(UtopicDevice.SelectedUtopicDevice.getMacId(), getNumb());
            if (name.equals("NAN")) {
                if (getNumb().equals("01") || getNumb().equals("1"))
                    name = TranslationManager.getInstance().getWord("actAdmin");
                else
                    name = "NONAME";

                res = name;
            } else {
                if (getNumb().equals("01") || getNumb().equals("1"))
                    name += " (" + TranslationManager.getInstance().getWord("actAdmin") + ")";
                res = name;
            }
        } else if (Type == eOperationalType.OTP) {
            String name = Database.getInstance().getDeviceUserName(UtopicDevice.SelectedUtopicDevice.getMacId(), getNumb());
            if (name.equals("NAN")) {
                if(isKeypadOtp())
                    res = TranslationManager.getInstance().getWord("actViaKeypad");
                else
                    res = TranslationManager.getInstance().getWord("actViaApp");
            }
            else{
                if(isKeypadOtp()){
                    res = name + TranslationManager.getInstance().getWord("actViaKeypad");
                }
                else{
                    res = name + TranslationManager.getInstance().getWord("actViaApp");
                }
            }
        }

        return res;

    }

    public boolean isKeypadOtp(){
        if (getNumb().equals("39"))
            return true;
        else
        return false;
    }

    public eOperationalType getType() {
        return Type;
    }

    public int getCounter() {
        // Read from the database on every call, keyed by MAC id and decimal slot, so it gives the
        // stored value, not the Counter field.
        return Integer.valueOf(Database.getInstance().getDeviceUserCounter(UtopicDevice.SelectedUtopicDevice.getMacId(),getNumb()));
    }
}
