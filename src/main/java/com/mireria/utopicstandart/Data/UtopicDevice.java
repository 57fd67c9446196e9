/*
 * Models one Bluetooth device the app lists, either found by a scan or rebuilt from a stored MAC
 * address. Scan signal strength, battery, counts and status live on the object. Name, admin flag,
 * type/version, H value and whether the MAC is recorded are all read from and written to Database
 * under this device's MAC, so two objects with the same MAC share them. The static
 * SelectedUtopicDevice holds the device the rest of the app works with.
 */
package com.mireria.utopicstandart.Data;

import android.bluetooth.BluetoothDevice;

import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.Utility.TranslationManager;

public class UtopicDevice {
    public enum eStatus{SEARCHING, OFFLINE, ONLINE};

    /**
     * Volatile, so a device set here by one thread is seen by reads on other threads; null means
     * no device is selected.
     */
    public static volatile UtopicDevice SelectedUtopicDevice = null;

    private BluetoothDevice BleDevice;
    private String MacId;
    private String Battery;
    private int Rssi;
    private int UserCount;
    private int OperationCount;

    /**
     * ONLINE is the default, so devices built from a scan start as available; the MAC-only
     * constructor overrides it with SEARCHING.
     */
    private eStatus Status = eStatus.ONLINE;

    /**
     * Built from a scan hit: the MAC comes from the Bluetooth device, battery stays empty until
     * the first setBattery, and -1 marks both counts as unknown.
     */
    public UtopicDevice(BluetoothDevice device, int rssi){
        BleDevice = device;
        MacId = device.getAddress();
        Rssi = rssi;
        Battery = "";
        UserCount = -1;
        OperationCount = -1;
    }

    /**
     * Built from a stored MAC with no Bluetooth handle, so BleDevice stays null; Rssi is set to
     * 200 rather than a scanned value.
     */
    public UtopicDevice(String macId){
        Status = eStatus.SEARCHING;
        MacId = macId;
        Rssi = 200;
        Battery = "";
        UserCount = -1;
        OperationCount = -1;
    }

    public String getMacId(){
        return MacId;
    }

    /**
     * Uses the tag stored for this MAC once the MAC is recorded, otherwise the fixed name
     * "UTOPIC".
     */
    public String getName() {
        if (Database.getInstance().isBarrelIDRecorded(getMacId())){
            return Database.getInstance().getBarrelTagByID(getMacId());
        }
        else{
            return "UTOPIC";
        }
    }

    public int getRssi() {
        return Rssi;
    }

    public void setAdminity(boolean adminity) {
        Database.getInstance().setBarrelAdminityStatus(MacId, adminity);
    }

    public boolean getAdminity() {
        return Database.getInstance().isBarrelAdmin(MacId);
    }

    /**
     * Stores both values as one comma-joined string under the MAC, which the three getters below
     * split again; e.g. ("A", "12") stores "A,12", so getType gives "A", getVersion "12" and
     * getVersionNumber 12.
     */
    public void setType(String type, String version) {
        Database.getInstance().setBarrelTypeVersion(getMacId(), type + "," + version);
    }

    public String getType(){
        String typeVersion = Database.getInstance().getBarrelTypeVersion(getMacId());
        // A null or empty stored string means setType was never called for this MAC; getType and
        // getVersion then return "" and getVersionNumber returns 0.
        if (typeVersion != null && !typeVersion.equals("")){
            String type = typeVersion.split(",")[0];
            String version = typeVersion.split(",")[1];
            return type;
        }
        else{
            return "";
        }
    }

    public String getVersion(){
        String typeVersion = Database.getInstance().getBarrelTypeVersion(getMacId());
        if (typeVersion != null && !typeVersion.equals("")){
            String type = typeVersion.split(",")[0];
            String version = typeVersion.split(",")[1];
            return version;
        }
        else{
            return "";
        }
    }

    public int getVersionNumber(){
        String typeVersion = Database.getInstance().getBarrelTypeVersion(getMacId());
        if (typeVersion != null && !typeVersion.equals("")){
            String type = typeVersion.split(",")[0];
            String version = typeVersion.split(",")[1];
            return Integer.parseInt(version);
        }
        else{
            return 0;
        }
    }



    /**
     * True once setType has stored a non-empty type/version string for this MAC, meaning the
     * device has reported its type.
     */
    public boolean isResponsive(){
        return Database.getInstance().getBarrelTypeVersion(getMacId()) != null && !Database.getInstance().getBarrelTypeVersion(getMacId()).equals("");
    }

    public boolean isKnown() {
        return Database.getInstance().isBarrelIDRecorded(MacId);
    }

    /**
     * Keeps only the first battery value: once Battery is non-empty, later calls are ignored for
     * the life of this object.
     */
    public void setBattery(String battery) {
        if (Battery.isEmpty()){
            Battery = battery;
        }
    }

    public String getBattery(){
        return Battery;
    }

    public void setUserCount(int userCount) {
        UserCount = userCount;
    }

    /**
     * The -1 set by both constructors becomes "", so a count shows blank until setUserCount
     * supplies one; getOperationCount does the same.
     */
    public String getUserCount(){
        if (UserCount == -1){
            return "";
        }
        else {
            return String.valueOf(UserCount);
        }
    }

    public void setOperationCount(int operationCount) {
        OperationCount = operationCount;
    }

    public String getOperationCount(){
        if (OperationCount == -1){
            return "";
        }
        else {
            return String.valueOf(OperationCount);
        }
    }

    public eStatus getStatus(){
        return Status;
    }

    public String getStatusString(){
        // Each of the three statuses maps to its own TranslationManager key; the final "" is only
        // a fallback.
        return (Status == eStatus.ONLINE) ? TranslationManager.getInstance().getWord("actAvailable") : ((Status == eStatus.SEARCHING) ? TranslationManager.getInstance().getWord("actSearching") : ((Status == eStatus.OFFLINE) ? TranslationManager.getInstance().getWord("actOffline") : ""));
    }

    public void setStatus(eStatus status){
        Status = status;
    }

    public void setHvalue(String Hvalue){
        Database.getInstance().setHvalue(getMacId(),Hvalue);
    }

    public String getHvalue(){return Database.getInstance().getHvalue(getMacId());}

    /**
     * True when the H value stored for this MAC contains the letter K anywhere.
     */
    public boolean isOnKey(){
        if (Database.getInstance().getHvalue(getMacId()).contains("K"))
            return true;
        else
            return false;
    }

}
