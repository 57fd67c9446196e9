/*
 * Stores per-device records in one SQLite file through a single shared helper. The file holds
 * device rows (name, tag, counter, type version, admin flag), one settings row per device, users
 * per device, one-time codes and per-device template names, all linked by the blu_id text column.
 * Settings are packed on write and unpacked on read into a DeviceSettings object, with several
 * lock options folded into one hex byte. Each public method opens the database through the helper
 * and runs its query or update, and most close it again, so callers hold no handle between calls.
 * Three per-device values live in shared preferences instead, keyed by a prefix plus the device
 * id.
 */
package com.mireria.utopicstandart.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mireria.utopicstandart.Utility.DebugUtility;
import com.mireria.utopicstandart.Utility.Globals;
import com.mireria.utopicstandart.Utility.MathUtility;
import com.mireria.utopicstandart.UtopicApi.DeviceSettings;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extends SQLiteOpenHelper so the framework calls onCreate for a new file and onUpgrade when
 * DATABASE_VERSION is higher than the version stored in the file; every other method is a plain
 * query or update over the five tables declared below.
 */
public class Database extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs; onCreate runs
     * only for a new file, so any new table or column must also be added in onUpgrade to reach
     * older files.
     */
    private static final int DATABASE_VERSION = 8;
    public static final String DATABASE_NAME = "GENERAL_RECORDS";




    // table variables
    private static final String TABLE_NAME = "RECODED_BARRELS";
    /**
     * Autoincrement primary key used only by the device table and the settings table; the other
     * three tables have no key and are matched by blu_id plus other columns.
     */
    public static final String KEY_ID = "key_id";
    /**
     * Text device id that links rows across all five tables; deleteDevice relies on every table
     * having this column.
     */
    public static final String BARREL_ID = "blu_id";
    public static final String BARREL_NAME = "name";
    public static final String BARREL_TAG = "tag";
    /**
     * Kept as text; addNewBarrel starts it at "0" and updateCounter overwrites it.
     */
    public static final String BARREL_COUNTER = "counter";
    /**
     * Left NULL by addNewBarrel until setBarrelTypeVersion runs; getBarrelSettings tests the part
     * before the first comma for a "2".
     */
    public static final String BARREL_TYPE_VERSION = "type_version";
    /**
     * Holds "true" or "false" as text, read back with Boolean.valueOf in isBarrelAdmin.
     */
    public static final String BARREL_ADMINTY_STATUS = "admin_status";
    // ============================================


    // table variables
    private static final String TABLE_NAME_2 = "BARREL_SETTINGS";
    public static final String BUZZER = "buzzer_state";
    /**
     * Holds the DeviceSettings delayed-lock flag as "true" or "false".
     */
    public static final String NIGHT_MODE = "night_mode_state";
    /**
     * "true" means counter-clockwise motor direction; any other text reads back as clockwise.
     */
    public static final String TURNING_WAY = "turning_way";
    /**
     * Holds the DeviceSettings autolock on/off flag, while the AUTOLOCK column holds the semi-auto
     * flag; reads and writes use the same crossed mapping, so changing one side alone would swap
     * the two settings.
     */
    public static final String SEMI_AUTOMATIC = "semi_auto_state";
    /**
     * Holds a two-digit hex string packing autolock time, autolock type, motor power, power hold
     * and motor type into one byte; the bit layout is decoded in getBarrelSettings and built in
     * setBarrelSettings.
     */
    public static final String AUTO_CONNCETION_TIME = "auto_connection_time";
    /**
     * Holds an integer 0 to 3 as text, mapped to SEC1, SEC3, SEC6 and HOLD.
     */
    public static final String DOOR_LATCH_TIME = "door_latch_time";
    /**
     * Holds the semi-auto flag (see SEMI_AUTOMATIC for the crossed mapping).
     */
    public static final String AUTOLOCK = "autolock";
    // ============================================




    // table variables
    private static final String TABLE_NAME_3 = "USER_TAGS";
    public static final String USER_ID = "user_id";//uid
    /**
     * Together with blu_id this finds a user row in every lookup of the user table.
     */
    public static final String USER_NUMB = "user_numb";//utag
    public static final String USER_COUNTER = "user_counter";
    /**
     * Holds the user's display name: getDeviceUserName reads it and updateDeviceUserName writes
     * it.
     */
    public static final String USER_TAG = "user_tag";
    public static final String USER_TIME_SETTINGS = "user_time_settings";
    // ============================================


    // table variables
    private static final String TABLE_NAME_4 = "OTP_RECORDS";
    /**
     * Codes are matched across all devices by insertOtp, updateOtpRecordTag and deleteOtpRecord,
     * not per device.
     */
    public static final String OTPCODE = "otp_code";
    public static final String USERSTART = "user_start";
    public static final String USEREND = "user_end";
    /**
     * Stored and sorted as text by getOtpRecords, so newest-first order holds only for a date
     * format whose text order follows time order.
     */
    public static final String CREATIONDATE = "creation_date";
    /**
     * Same column name as USER_TAG, but in the code table.
     */
    public static final String TAGUSER = "user_tag";

    /**
     * Gets one row per setOtpTemplates call, with a column per template role plus blu_id;
     * updateOtpTemplates changes one of those columns for a device.
     */
    private static final String TABLE_NAME_5 = "TEMPLATE_NAMES";
    public static final String ACTGUEST = "actGuest";
    public static final String ACTADMINISTRATOR = "actAdministrator";
    public static final String ACTROOMSERVICE = "actRoomService";
    public static final String ACTMAINTENANCE = "actMaintenance";
    public static final String ACTRUNNER = "actRunner";

    // ============================================

    public static boolean APP_UPDATED = false;

    /**
     * Preference key prefixes; the device id is appended, so each device gets its own entry, e.g.
     * PREF_H_VALUE with id "AB12" gives the key "PREF_H_VALUEAB12".
     */
    public static final String PREF_CHECK_TIMES = "PREF_CHECK_TIMES";//app
    public static final String  PREF_GET_USER_ON_CONNECTION = "PREF_GET_USER_ON_CONNECTION";//app
    public static final String  PREF_H_VALUE = "PREF_H_VALUE";//app


    /**
     * Lazily built shared helper; Globals.APP_CONTEXT must be set before the first getInstance
     * call, since that context is handed to the constructor.
     */
    private static Database instance = null;
    public static Database getInstance(){
        if(instance==null)instance=new Database(Globals.APP_CONTEXT);
        return instance;
    }
    /**
     * Private so instances come only from getInstance; SQLiteOpenHelper opens or creates the file
     * on the first getReadableDatabase or getWritableDatabase call, not here.
     */
    private Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order in each statement fixes the indexes that getBarrelSettings,
        // getBarrelTypeVersion, isBarrelAdmin, getBarrelDetailsBLUID, getBarrelTagByID and the
        // user getters read by position, so reordering columns breaks those reads. Device table: 0
        // key, 1 blu_id, 2 name, 3 tag, 4 counter, 5 type version, 6 admin status.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + BARREL_ID + " TEXT,"
                + BARREL_NAME + " TEXT,"
                + BARREL_TAG + " TEXT,"
                + BARREL_COUNTER + " TEXT,"
                + BARREL_TYPE_VERSION + " TEXT,"
                + BARREL_ADMINTY_STATUS + " TEXT"
                + ")";
        db.execSQL(CREATE_TABLE);

        // Settings indexes: 0 key, 1 blu_id, 2 buzzer, 3 night mode, 4 turning way, 5 semi auto, 6
        // config byte, 7 latch time, 8 autolock.
        String CREATE_TABLE_2 = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_2 + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + BARREL_ID + " TEXT,"
                + BUZZER + " TEXT,"
                + NIGHT_MODE + " TEXT,"
                + TURNING_WAY + " TEXT,"
                + SEMI_AUTOMATIC + " TEXT,"
                + AUTO_CONNCETION_TIME + " TEXT,"
                + DOOR_LATCH_TIME + " TEXT,"
                + AUTOLOCK + " TEXT"
                + ")";
        db.execSQL(CREATE_TABLE_2);

        // No primary key; a user row is found by blu_id and user_numb, and the update methods add
        // user_id to the match. Index 3 is user_tag, index 4 user_counter.
        String CREATE_TABLE_3 = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_3 + "("
                + BARREL_ID + " TEXT,"
                + USER_ID + " TEXT,"
                + USER_NUMB + " TEXT,"
                + USER_TAG + " TEXT,"
                + USER_COUNTER + " TEXT,"
                + USER_TIME_SETTINGS + " TEXT"
                + ")";
        db.execSQL(CREATE_TABLE_3);

        // onUpgrade also creates this table for older files, so the two definitions must stay
        // identical.
        String CREATE_TABLE_4 = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_4 + "("
                + TAGUSER + " TEXT,"
                + OTPCODE + " TEXT,"
                + USERSTART + " TEXT,"
                + USEREND + " TEXT,"
                + CREATIONDATE + " TEXT,"
                + BARREL_ID + " TEXT"
                + ")";
        db.execSQL(CREATE_TABLE_4);
        // Duplicated in onUpgrade as well; a column added here must be added there too.
        String CREATE_TABLE_5 = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_5 + "("
                + ACTGUEST + " TEXT,"
                + ACTADMINISTRATOR + " TEXT,"
                + ACTROOMSERVICE + " TEXT,"
                + ACTMAINTENANCE + " TEXT,"
                + ACTRUNNER + " TEXT,"
                + BARREL_ID + " TEXT"
                + ")";
        db.execSQL(CREATE_TABLE_5);

    }

    /**
     * Inserts a row whose five template columns hold their own column names as starting values,
     * tied to bluId. Nothing checks for an existing row, so repeated calls add more rows, and
     * getOtpTemplates returns them all.
     */
    public  void  setOtpTemplates(String bluId){
        // Get the Data Repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
            values.put(ACTGUEST, ACTGUEST);
        values.put(ACTADMINISTRATOR, ACTADMINISTRATOR);
        values.put(ACTROOMSERVICE, ACTROOMSERVICE);
        values.put(ACTMAINTENANCE, ACTMAINTENANCE);
        values.put(ACTRUNNER, ACTRUNNER);
        values.put(BARREL_ID, bluId);
        db.insert(TABLE_NAME_5, null, values);
        return;
    }

    /**
     * Sets one template column on every template row of this device. actName is spliced into the
     * SQL, so it must be one of the ACT* constants or SQLite rejects the statement.
     */
    public  void  updateOtpTemplates(String actName,String actStatus,String bluId){
        SQLiteDatabase db = this.getWritableDatabase();
        // actName is a column name and cannot be bound as an argument
        String updateQuery = "UPDATE " + TABLE_NAME_5 + " SET "
                + actName + "=?"
                + " WHERE " + BARREL_ID + "=?";
        db.execSQL(updateQuery, new Object[]{String.valueOf(actStatus), String.valueOf(bluId)});
        db.close();
    }

    /**
     * Returns every template row for the device as a map from column name to value, blu_id
     * included; an unknown device gives an empty list.
     */
    public ArrayList<HashMap<String, String>> getOtpTemplates(String bluId){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_5 + " WHERE " + BARREL_ID +" = ?", new String[]{String.valueOf(bluId)});
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        // A new cursor starts before the first row, so moveToNext alone visits every row and the
        // loop is skipped on an empty result.
        while (cursor.moveToNext()){
            HashMap<String, String> map = new HashMap<>();
            for( int i =0; i<cursor.getColumnCount();i++){
                map.put(cursor.getColumnName(i),cursor.getString(i));
            }
            list.add(map);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Same shape as getOtpTemplates, for the code table, ordered by creation_date descending as
     * text. Rows that were in an older file before blu_id was added hold NULL there and never
     * match.
     */
    public ArrayList<HashMap<String, String>> getOtpRecords(String bluId){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_4 + " WHERE " + BARREL_ID +" = ? ORDER BY " +CREATIONDATE + " DESC", new String[]{String.valueOf(bluId)});
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        while (cursor.moveToNext()){
            HashMap<String, String> map = new HashMap<>();
            for( int i =0; i<cursor.getColumnCount();i++){
                map.put(cursor.getColumnName(i),cursor.getString(i));
            }
            list.add(map);
        }
        cursor.close();
        db.close();
        return list;
    }
    /**
     * @param bluId barrel id (not used by the query)
     * @param otpNum otp number
     * @param tag new tag of the otp record
     */
    public void updateOtpRecordTag(String bluId, String otpNum,String tag){
        // Matches on the code alone, so every row with this code, on any device, gets the new tag.
        SQLiteDatabase db = this.getWritableDatabase();
        String updateQuery = "UPDATE " + TABLE_NAME_4 + " SET "
                + TAGUSER + "=?"
                + " WHERE " + OTPCODE + "=?";
        db.execSQL(updateQuery, new Object[]{String.valueOf(tag), String.valueOf(otpNum)});
        db.close();
    }


    /**
     * Adds or refreshes a code for a device. When the device has no codes yet, the row is inserted
     * without looking for the code elsewhere. Otherwise the code is looked up across all devices:
     * if it is absent a row is inserted; if it is present only creation date and tag are
     * overwritten, leaving start, end and blu_id as they were.
     */
    public void insertOtp(String tag,String otpCode,String userStart,String userEnd,String creationDate,String bluId){
        SQLiteDatabase readDb = this.getReadableDatabase();
        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteDatabase otpCodeReadDb = this.getReadableDatabase();

        // Only tests whether any row exists for this device; the cursor's content is not read.
        Cursor cursor = readDb.rawQuery("SELECT * FROM " + TABLE_NAME_4 + " WHERE " + BARREL_ID +" = ?", new String[]{String.valueOf(bluId)});
        if (!cursor.moveToNext()) {
            // if no list for this barrel item is in the data
            ContentValues values = new ContentValues();
            values.put(TAGUSER,tag);
            values.put(OTPCODE,otpCode);
            values.put(USERSTART,userStart);
            values.put(USEREND,userEnd);
            values.put(CREATIONDATE,creationDate);
            values.put(BARREL_ID,bluId);
            db.insert(TABLE_NAME_4, null, values);
        }
        else{
           //check if otp NUmber exist
            Cursor otpCodeCursor = otpCodeReadDb.rawQuery("SELECT " + OTPCODE + " FROM " + TABLE_NAME_4 + " WHERE " + OTPCODE +" = ?", new String[]{String.valueOf(otpCode)});
            if (!otpCodeCursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put(TAGUSER,tag);
                values.put(OTPCODE,otpCode);
                values.put(USERSTART,userStart);
                values.put(USEREND,userEnd);
                values.put(CREATIONDATE,creationDate);
                values.put(BARREL_ID,bluId);
                db.insert(TABLE_NAME_4, null, values);
            }else{

                //Get values that you want to update
                ContentValues newValue = new ContentValues();
                newValue.put(CREATIONDATE, creationDate);
                newValue.put(TAGUSER, tag);
                //Create 'where' condition that you want to match to update that exact row
                String whereClause = "otp_code = ?";
                // Example: device A already has codes and code "4711" exists under device B; this
                // update changes B's row, and A gets no row for "4711".
                db.update(TABLE_NAME_4, newValue, whereClause, new String[]{String.valueOf(otpCode)});
            }
            otpCodeCursor.close();
        }
        cursor.close();

        db.close();
       otpCodeReadDb.close();
        readDb.close();
    }

    /**
     * Deletes by code alone, across all devices.
     */
    public void deleteOtpRecord(String otpNum){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from "+ TABLE_NAME_4 +" where " +OTPCODE+" =?", new Object[]{String.valueOf(otpNum)});
    }

    // ================================================================================================

    public void addNewBarrel(String bluID, String barrelName, String barrelTag) {
        // Get the Data Repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        // === 1
        ContentValues values = new ContentValues();
        // Nothing checks for an existing row with this id; isBarrelIDRecorded is the test for
        // that. The type version column stays NULL here.
        values.put(BARREL_ID, bluID);
        values.put(BARREL_NAME, barrelName);
        values.put(BARREL_TAG, barrelTag);
        // default counter for new added barrel
        values.put(BARREL_COUNTER, "0");
        // default admin status for new added barrel
        values.put(BARREL_ADMINTY_STATUS, "false");

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert(TABLE_NAME, null, values);


        // === 2
        values.clear();
        // The second insert writes the settings row with every column filled, which
        // getBarrelSettings needs because it parses each column without null checks.
        values.put(BARREL_ID, bluID);
        values.put(BUZZER, "true");
        values.put(NIGHT_MODE, "false");
        values.put(TURNING_WAY, "false");
        values.put(SEMI_AUTOMATIC, "false");
        values.put(AUTOLOCK, "false");

        // 50 formats as hex "32" (0011 0010): bits 0-1 = 2 gives SEC45, bit 2 = 0 SINGLE, bits 4-5
        // = 3 HIGH, bit 6 = 0 no power hold, bit 7 = 0 NORMAL, as decoded in getBarrelSettings.
        values.put(AUTO_CONNCETION_TIME, String.format("%02x", 50)); // default

        // 0 decodes as LatchHoldTime.SEC1.
        values.put(DOOR_LATCH_TIME, "0");

        // Insert the new row, returning the primary key value of the new row
        newRowId = db.insert(TABLE_NAME_2, null, values);

        // Close the database connection
        db.close();
    }

    /**
     * Read from shared preferences, not SQLite; "" when nothing was stored for this device.
     */
    public String getCheckTimes(String bluetoothID) {
        return SharedPreferencesControl.getDefaultS(PREF_CHECK_TIMES+bluetoothID, Globals.APP_CONTEXT, "");
    }

    public void setCheckTimes(String bluetoothID, String checkTimes) {
        SharedPreferencesControl.setDefaults(PREF_CHECK_TIMES+bluetoothID, checkTimes, Globals.APP_CONTEXT);
    }

    /**
     * false when nothing was stored for this device.
     */
    public Boolean getUserGetOnConnection(String bluetoothID) {
        return SharedPreferencesControl.getDefaultsB(PREF_GET_USER_ON_CONNECTION+bluetoothID, Globals.APP_CONTEXT, false);
    }

    public void setUserGetOnConnection(String bluetoothID, Boolean status) {
        SharedPreferencesControl.setDefaultsB(PREF_GET_USER_ON_CONNECTION+bluetoothID, status, Globals.APP_CONTEXT);
    }

    /**
     * Same per-device preference scheme as getCheckTimes, with "" as the default.
     */
    public String getHvalue(String bluetoothID) {
        return SharedPreferencesControl.getDefaultS(PREF_H_VALUE+bluetoothID, Globals.APP_CONTEXT, "");
    }

    public void setHvalue(String bluetoothID, String Hvalue) {
        SharedPreferencesControl.setDefaults(PREF_H_VALUE+bluetoothID, Hvalue, Globals.APP_CONTEXT);
    }

    /**
     * Builds a DeviceSettings from the device's type version and its settings row. The type is
     * read first through getBarrelTypeVersion, which opens and closes its own handle before this
     * method opens another. When no settings row exists, only the type is set and the other fields
     * keep whatever DeviceSettings starts with.
     */
    public DeviceSettings getBarrelSettings(String bluId) {

        // The type depends on whether the text before the first comma of the stored version
        // contains "2": "2,5" gives UT_2, "R,5" gives UT_R, and a device with no stored version
        // also gives UT_R.
        DeviceSettings barrelSettings = new DeviceSettings();

        // setting TYPE
        barrelSettings.setDeviceType(getBarrelTypeVersion(bluId).split(",")[0].contains("2") ? DeviceSettings.DeviceType.UT_2 : DeviceSettings.DeviceType.UT_R);

        HashMap<String, String> settingsMap = new HashMap<>();

        String selectQuery = "SELECT * FROM " + TABLE_NAME_2 + " WHERE " +
                BARREL_ID + " =?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(bluId)});
        if (cursor.moveToFirst()) {

            if (cursor.getCount() > 0) {

                // Columns are read by position (see onCreate); a null in any of them would throw
                // here, so the row must be complete, as addNewBarrel writes it.
                barrelSettings.setBuzzer(cursor.getString(2).contains("true"));
                // Index 3 is the night mode column, which carries the delayed-lock flag.
                barrelSettings.setDelayedLock(cursor.getString(3).contains("true"));
                if (cursor.getString(4).contains("true")) {
                    barrelSettings.setMotorDirection(DeviceSettings.MotorDirection.CCW); // ccw
                } else {
                    barrelSettings.setMotorDirection(DeviceSettings.MotorDirection.CW); // cw
                }
                // Index 5 is the semi-auto column, yet it feeds the autolock flag;
                // setBarrelSettings writes it from getAutolock, so the pair stays consistent.
                barrelSettings.setAutoLock(cursor.getString(5).contains("true"));
                // The config byte is stored as hex; "d5" parses to 213 = 1101 0101, giving time
                // bits 01 = SEC30, bit 2 set = FULL, bits 4-5 = 01 = LOW, bit 6 set = power hold,
                // bit 7 set = CORELESS. Bit 3 is not read. Non-hex text makes parseInt throw.
                int autoLockCfg = Integer.parseInt(cursor.getString(6), 16);

                // Set autolock time based on the first two LSB
                int autoLockTimeBits = autoLockCfg & 0x03;
                if (autoLockTimeBits == 0) {
                    barrelSettings.setAutolockTime(DeviceSettings.AutoLockTime.SEC15); // 15 sec
                } else if (autoLockTimeBits == 1) {
                    barrelSettings.setAutolockTime(DeviceSettings.AutoLockTime.SEC30); // 30 sec
                } else if (autoLockTimeBits == 2) {
                    barrelSettings.setAutolockTime(DeviceSettings.AutoLockTime.SEC45); // 45 sec
                } else if (autoLockTimeBits == 3) {
                    barrelSettings.setAutolockTime(DeviceSettings.AutoLockTime.SEC60); // 60 sec
                }

                // Bit 2 holds the autolock type (Single or Full)
                int autoLockType = (autoLockCfg >> 2) & 0x01;
                if (autoLockType == 0) {
                    barrelSettings.setAutolockType(DeviceSettings.AutoLockType.SINGLE); // Single
                } else {
                    barrelSettings.setAutolockType(DeviceSettings.AutoLockType.FULL); // Full
                }

                // Bits 4 and 5 hold the solenoid power
                int solenoidPowerBits = (autoLockCfg >> 4) & 0x03;
                if (solenoidPowerBits == 0) {
                    barrelSettings.setMotorPower(DeviceSettings.MotorPower.VERYLOW); // 00
                } else if (solenoidPowerBits == 1) {
                    barrelSettings.setMotorPower(DeviceSettings.MotorPower.LOW); // 01
                } else if (solenoidPowerBits == 2) {
                    barrelSettings.setMotorPower(DeviceSettings.MotorPower.MODERATE); // 10
                } else if (solenoidPowerBits == 3) {
                    barrelSettings.setMotorPower(DeviceSettings.MotorPower.HIGH); // 11
                }

                // Bit 6 holds the power hold flag
                int powerHoldBit = (autoLockCfg >> 6) & 0x01;
                barrelSettings.setPowerHold(powerHoldBit == 1); // Yes or No

                // Bit 7 holds the solenoid type
                int solenoidTypeBit = (autoLockCfg >> 7) & 0x01;
                if (solenoidTypeBit == 0) {
                    barrelSettings.setMotorType(DeviceSettings.MotorType.NORMAL); // Normal
                } else {
                    barrelSettings.setMotorType(DeviceSettings.MotorType.CORELESS); // Coreless
                }

                // Parsed as decimal text; values outside 0 to 3 match no branch and leave the
                // latch hold time unset by this method.
                int latchHoldTime = Integer.parseInt(cursor.getString(7));
                if (latchHoldTime == 0) {
                    barrelSettings.setLatchHoldTime(DeviceSettings.LatchHoldTime.SEC1);
                } else if (latchHoldTime == 1) {
                    barrelSettings.setLatchHoldTime(DeviceSettings.LatchHoldTime.SEC3);
                } else if (latchHoldTime == 2) {
                    barrelSettings.setLatchHoldTime(DeviceSettings.LatchHoldTime.SEC6);
                } else if (latchHoldTime == 3) {
                    barrelSettings.setLatchHoldTime(DeviceSettings.LatchHoldTime.HOLD);
                }

                // Index 8 is the autolock column, which carries the semi-auto flag.
                barrelSettings.setSemiAutoMode(cursor.getString(8).contains("true"));
            }
        }
        cursor.close();
        db.close();
        return barrelSettings;
    }


    /**
     * Writes every settings column for the device in one update and never inserts, so a device
     * with no settings row (one not added through addNewBarrel) is left unchanged.
     */
    public void setBarrelSettings(String bluId, DeviceSettings barrelSettings) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues updateValues = new ContentValues();

        updateValues.put(BARREL_ID, bluId);

        // Booleans are stored as lowercase "true"/"false" text, matching the contains("true")
        // tests on read.
        updateValues.put(BUZZER, String.valueOf(barrelSettings.getBuzzer()).toLowerCase());
        updateValues.put(NIGHT_MODE, String.valueOf(barrelSettings.getDelayedLock()).toLowerCase());
        updateValues.put(TURNING_WAY, String.valueOf(
                barrelSettings.getMotorDirection() == DeviceSettings.MotorDirection.CCW).toLowerCase());
        // Autolock goes to the semi-auto column and semi-auto to the autolock column, mirroring
        // the reads in getBarrelSettings.
        updateValues.put(SEMI_AUTOMATIC, String.valueOf(barrelSettings.getAutolock()).toLowerCase());
        updateValues.put(AUTOLOCK, String.valueOf(barrelSettings.getSemiAutoMode()).toLowerCase());

        int autoLockCfg = 0;
        int autoLockTimeBits;
        // Any autolock time other than the four listed, including null, falls back to 0, which
        // reads back as SEC15.
        if (barrelSettings.getAutolockTime() == DeviceSettings.AutoLockTime.SEC15) {
            autoLockTimeBits = 0;
        } else if (barrelSettings.getAutolockTime() == DeviceSettings.AutoLockTime.SEC30) {
            autoLockTimeBits = 1;
        } else if (barrelSettings.getAutolockTime() == DeviceSettings.AutoLockTime.SEC45) {
            autoLockTimeBits = 2;
        } else if (barrelSettings.getAutolockTime() == DeviceSettings.AutoLockTime.SEC60) {
            autoLockTimeBits = 3;
        } else {
            autoLockTimeBits = 0;
        }
        // The bit positions used below (2, 4-5, 6, 7) must match the shifts in getBarrelSettings;
        // bit 3 is never set.
        autoLockCfg = autoLockTimeBits;

        // Bit 2 holds the autolock type (Single or Full)
        autoLockCfg = MathUtility.setBit(autoLockCfg, 2, barrelSettings.getAutolockType() == DeviceSettings.AutoLockType.FULL);

        // Solenoid Power
        if (barrelSettings.getMotorPower() == DeviceSettings.MotorPower.VERYLOW) {
            // Bits 5 and 4 hold 00, 01, 10 and 11 for VERYLOW, LOW, MODERATE and HIGH; a power
            // outside these four sets neither bit here.
            autoLockCfg = MathUtility.setBit(autoLockCfg, 4, false);
            autoLockCfg = MathUtility.setBit(autoLockCfg, 5, false);
        } else if (barrelSettings.getMotorPower() == DeviceSettings.MotorPower.LOW) {
            autoLockCfg = MathUtility.setBit(autoLockCfg, 4, true);
            autoLockCfg = MathUtility.setBit(autoLockCfg, 5, false);
        } else if (barrelSettings.getMotorPower() == DeviceSettings.MotorPower.MODERATE) {
            autoLockCfg = MathUtility.setBit(autoLockCfg, 4, false);
            autoLockCfg = MathUtility.setBit(autoLockCfg, 5, true);
        } else if (barrelSettings.getMotorPower() == DeviceSettings.MotorPower.HIGH) {
            autoLockCfg = MathUtility.setBit(autoLockCfg, 4, true);
            autoLockCfg = MathUtility.setBit(autoLockCfg, 5, true);
        }

        // Set power hold
        autoLockCfg = MathUtility.setBit(autoLockCfg, 6, barrelSettings.getPowerHold());
        // set motor type
        autoLockCfg = MathUtility.setBit(autoLockCfg, 7, barrelSettings.getMotorType() == DeviceSettings.MotorType.CORELESS);
        // %02x gives two lowercase hex digits for 0 to 255, e.g. 213 becomes "d5", which
        // Integer.parseInt(..., 16) reads back on load.
        updateValues.put(AUTO_CONNCETION_TIME, String.format("%02x", autoLockCfg));

        // SEC1, or any value not listed, including null, is stored as 0.
        int latchTime = 0;
        DeviceSettings.LatchHoldTime latchHoldTime = barrelSettings.getLatchHoldTime();
        if (latchHoldTime == DeviceSettings.LatchHoldTime.SEC3) {
            latchTime = 1;
        } else if (latchHoldTime == DeviceSettings.LatchHoldTime.SEC6) {
            latchTime = 2;
        } else if (latchHoldTime == DeviceSettings.LatchHoldTime.HOLD) {
            latchTime = 3;
        }

        updateValues.put(DOOR_LATCH_TIME, String.valueOf(latchTime));

        // The literal column name equals BARREL_ID.
        String where = "blu_id = ?";
        db.update(TABLE_NAME_2, updateValues, where, new String[]{String.valueOf(bluId)});
        db.close();
    }

    /**
     * Overwrites the version text of the device's row; nothing changes when the device has no row.
     */
    public void setBarrelTypeVersion(String bluId, String version) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put(BARREL_TYPE_VERSION, version);
        String where = BARREL_ID + " = ?";
        db.update(TABLE_NAME, updateValues, where, new String[]{String.valueOf(bluId)});
        db.close();
    }

    /**
     * Returns "" when the device has no row or its version is still NULL, so getBarrelSettings can
     * split the result without a null check.
     */
    public String getBarrelTypeVersion(String bluId) {

        HashMap<String, String> barrelDetailsMap = new HashMap<>();

        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " +
                BARREL_ID + " =?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(bluId)});
        String value = "";
        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                // Index 5 is type_version.
                if (!cursor.isNull(5)) {
                    value = cursor.getString(5);
                }
            }
        }
        cursor.close();
        db.close();
        return value;
    }

    public boolean isBarrelAdmin(String bluId) {
        boolean isAdmin = false;
        HashMap<String, String> barrelDetailsMap = new HashMap<>();

        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " +
                BARREL_ID + " =?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(bluId)});
        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                try {
                    // Boolean.valueOf gives true only for "true" in any letter case and false for
                    // null or other text, so an unset status reads as not admin; a device with no
                    // row is also not admin.
                    isAdmin = Boolean.valueOf(cursor.getString(6));
                } catch (Exception e) {
                    DebugUtility.log("[Database.isBarrelAdmin] " + e.toString());
                }
            }
        }
        cursor.close();
        db.close();
        return isAdmin;
    }

    public void setBarrelAdminityStatus(String bluId, boolean isAdmin) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues updateValues = new ContentValues();
        // Stored as "true" or "false", the form isBarrelAdmin reads.
        updateValues.put(BARREL_ADMINTY_STATUS, String.valueOf(isAdmin));
        String where = BARREL_ID + " = ?";
        db.update(TABLE_NAME, updateValues, where, new String[]{String.valueOf(bluId)});
        db.close();
    }

    /**
     * Returns an empty map for an unknown device; type version and admin status are not included,
     * only id, name, tag and counter.
     */
    public HashMap<String, String> getBarrelDetailsBLUID(String bluId) {

        HashMap<String, String> barrelDetailsMap = new HashMap<>();

        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " +
                BARREL_ID + " =?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(bluId)});
        if (cursor.moveToFirst()) {

            if (cursor.getCount() > 0) {
                barrelDetailsMap.put(BARREL_ID, cursor.getString(1));
                barrelDetailsMap.put(BARREL_NAME, cursor.getString(2));
                barrelDetailsMap.put(BARREL_TAG, cursor.getString(3));
                barrelDetailsMap.put(BARREL_COUNTER, cursor.getString(4));
            }
        }
        cursor.close();
        db.close();
        return barrelDetailsMap;
    }

    /* ****************************************************************************************
     * @Function Description To test if any barrel is assigned with a certain tag number or not
     * @Parameter - tagNum Tag number tested
     * @return - check false if tag assigned, and check true if tag not assigned to any barrel
     * **************************************************************************************** */
    public boolean isBarrelTagFree(String tagNum) {

        HashMap<String, String> barrelDetailsMap = new HashMap<>();

        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " +
                BARREL_TAG + " =?";

        SQLiteDatabase db = this.getReadableDatabase();
        // The tag must match exactly; any device row holding it makes the tag taken.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(tagNum)});
        if (cursor.moveToFirst()) {

            if (cursor.getCount() > 0) {
                cursor.close();
                return false;
            }
        }
        cursor.close();
        db.close();
        return true;
    }

    /* ****************************************************************************************
     * @Function Description To check if the barrel BLU-ID is already found in the recorded barrel list
     * @Parameter - bluId Barrel ID to check
     * @return - true Exist, and false Not recorded yet
     * **************************************************************************************** */
    public boolean isBarrelIDRecorded(String bluId) {

        HashMap<String, String> barrelDetailsMap = new HashMap<>();

        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " +
                BARREL_ID + " =?";

        SQLiteDatabase db = this.getReadableDatabase();
        // Any row with this id counts, regardless of its other columns.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(bluId)});
        if (cursor.moveToFirst()) {

            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
        }
        cursor.close();
        db.close();
        return false;
    }

    /**
     * Returns "" for an unknown device; otherwise the tag column at index 3.
     */
    public String getBarrelTagByID(String bluId) {

        HashMap<String, String> barrelDetailsMap = new HashMap<>();

        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " +
                BARREL_ID + " =?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(bluId)});
        String value = "";
        if (cursor.moveToFirst()) {

            if (cursor.getCount() > 0) {
                value = cursor.getString(3);
            }
        }
        cursor.close();
        db.close();
        return value;
    }

    /**
     * Changes only the tag; isBarrelTagFree is the separate test for whether another device
     * already uses it.
     */
    public void updateBarrelTag(String bluId, String tagNum) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues updateValues = new ContentValues();

        updateValues.put(BARREL_TAG, tagNum);


        String where = "blu_id = ?";
        db.update(TABLE_NAME, updateValues, where, new String[]{String.valueOf(bluId)});
        db.close();
    }



    // ================= TABLE 3


    public String getDeviceUserName(String bluId, String userAdminTag) {
        // Reads the first row matching device and user number; index 3 is user_tag, which holds
        // the name. "NAN" is returned when no row matches.
        String selectQuery = "SELECT * FROM " + TABLE_NAME_3 + " WHERE " +
                BARREL_ID + "=?" + " AND " + USER_NUMB + "=?";
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(bluId), String.valueOf(userAdminTag)});
        String userName = "NAN";
        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                userName = cursor.getString(3);
            }
        }

        cursor.close();
        // close the database connection
        db.close();
        return userName;
    }

    public String getDeviceUserCounter(String bluId, String userAdminTag) {

        String selectQuery = "SELECT * FROM " + TABLE_NAME_3 + " WHERE " +
                BARREL_ID + "=?" + " AND " + USER_NUMB + "=?";


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(bluId), String.valueOf(userAdminTag)});
        // "0" when no row matches; index 4 is user_counter.
        String userCounter = "0";
        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                userCounter = cursor.getString(4);
            }
        }

        cursor.close();
        // close the database connection
        db.close();
        return userCounter;
    }


    /**
     * Returns true only when a new row was inserted. When the device already has a row for this
     * user number, the stored user id is replaced if it differs, tag and counter are left alone,
     * and false is returned.
     */
    public boolean addDeviceUser(String bluId, String userId, String userAdminTag, String tag, String counter) {


        String selectQuery = "SELECT * FROM " + TABLE_NAME_3 + " WHERE " +
                BARREL_ID + "=?" + " AND " + USER_NUMB + "=?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(bluId), String.valueOf(userAdminTag)});
        if (cursor.moveToFirst()) {
            DebugUtility.log("userId:" + userId + " userNumb:" + userAdminTag + " Already exist!");

            cursor.moveToFirst();
            // The stored id is found by column name rather than by position.
            if (!cursor.getString(cursor.getColumnIndex(USER_ID)).equals(userId)) {
                DebugUtility.log("userId:" + userId + " userNumb:" + userAdminTag + " UPDATING USER ID!");
                // Gets the data repository in write mode
                SQLiteDatabase writeDb = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(USER_ID, userId);
                long result = writeDb.update(TABLE_NAME_3,
                        values,
                        BARREL_ID + " =? AND " + USER_NUMB + " =?",
                        new String[]{bluId, userAdminTag});
                DebugUtility.log("result : " + String.valueOf(result));
                writeDb.close();
            }

            cursor.close();
            // close the database connection
            db.close();
            return false;
        } else {

            DebugUtility.log("New user added! userId:" + userId + " userNumb:" + userAdminTag);
            // Gets the data repository in write mode
            SQLiteDatabase writeDb = this.getWritableDatabase();
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            // user_time_settings is not set here and stays NULL on the new row.
            values.put(BARREL_ID, bluId);
            values.put(USER_ID, userId);
            values.put(USER_NUMB, userAdminTag);
            values.put(USER_TAG, tag);
            values.put(USER_COUNTER, counter);


            // Insert the new row, returning the primary key value of the new row
            long newRowId = writeDb.insert(TABLE_NAME_3, null, values);
            writeDb.close();
            return true;
        }

    }

    /**
     * Renames only when a row matches all three of device, user number and user id; the name goes
     * into user_tag.
     */
    public void updateDeviceUserName(String bluId, String userId, String userAdminTag, String newName) {
        String selectQuery = "SELECT * FROM " + TABLE_NAME_3 + " WHERE " +
                BARREL_ID + "=?" + " AND " + USER_NUMB + "=?" + " AND " + USER_ID + "=?";
        SQLiteDatabase readDb = this.getReadableDatabase();
        Cursor cursor = readDb.rawQuery(selectQuery, new String[]{String.valueOf(bluId), String.valueOf(userAdminTag), String.valueOf(userId)});
        cursor.moveToFirst();
        // The count decides, so a missing row skips the write and only the read handle is closed.
        if (cursor.getCount() > 0) {
            SQLiteDatabase db = this.getWritableDatabase();
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(USER_TAG, newName);
            long result = db.update(TABLE_NAME_3,
                    values,
                    BARREL_ID + " =? AND " + USER_NUMB + " =? AND " + USER_ID + " =?",
                    new String[]{bluId, userAdminTag, userId});
            DebugUtility.log("result : " + String.valueOf(result));
            db.close();
        }

        cursor.close();
        readDb.close();
    }

    /**
     * Same three-key match as updateDeviceUserName, writing user_counter instead.
     */
    public void updateDeviceUserCounter(String bluId, String userId, String userAdminTag, String newCounter) {
        String selectQuery = "SELECT * FROM " + TABLE_NAME_3 + " WHERE " +
                BARREL_ID + "=?" + " AND " + USER_NUMB + "=?" + " AND " + USER_ID + "=?";
        SQLiteDatabase readDb = this.getReadableDatabase();
        Cursor cursor = readDb.rawQuery(selectQuery, new String[]{String.valueOf(bluId), String.valueOf(userAdminTag), String.valueOf(userId)});
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {

            DebugUtility.log(">>>>>>>>>>>> updated");

            SQLiteDatabase db = this.getWritableDatabase();
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(USER_COUNTER, newCounter);
            long result = db.update(TABLE_NAME_3,
                    values,
                    BARREL_ID + " =? AND " + USER_NUMB + " =? AND " + USER_ID + " =?",
                    new String[]{bluId, userAdminTag, userId});
            DebugUtility.log("result : " + String.valueOf(result));
            db.close();
        }

        cursor.close();
        readDb.close();
    }

    /**
     * Each row becomes a map from column name to text, so callers read fields such as USER_NUMB by
     * key; the list is empty when the device has no users.
     */
    public ArrayList<HashMap<String, String>> getAllUsers(String bluId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_3 + " WHERE " +
                BARREL_ID + "=?", new String[]{String.valueOf(bluId)});
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    map.put(cursor.getColumnName(i), cursor.getString(i));
                }
                list.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * All three keys must match; a row with the same number but a different user id stays.
     */
    public void deleteUser(String bluId, String userId, String userAdminTag) {
        SQLiteDatabase db = this.getReadableDatabase();
        String clause = BARREL_ID + "=?" + " AND " + USER_NUMB + "=?" + " AND " + USER_ID + "=?";
        db.delete(TABLE_NAME_3, clause, new String[]{String.valueOf(bluId), String.valueOf(userAdminTag), String.valueOf(userId)});
    }

    /**
     * Removes every user row of the device, leaving its device, settings, code and template rows.
     */
    public void deleteAllUsers(String bluId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String clause = BARREL_ID + " =?";
        db.delete(TABLE_NAME_3, clause, new String[]{String.valueOf(bluId)});

    }

    /* ****************************************************************************************
     * @Function Description To update the record on database about the DU-UP counter
     * @Parameter bluId Barrel ID
     * @Parameters countValue New count value of barrel DU-UP to be stored
     * **************************************************************************************** */
    public void updateCounter(String bluId, String countValue) {
        // Overwrites the device row's counter text; unknown devices are left unchanged.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put(BARREL_COUNTER, countValue);
        String where = "blu_id = ?";
        db.update(TABLE_NAME, updateValues, where, new String[]{String.valueOf(bluId)});
        db.close();
    }

    /**
     * Every row of the device table, with all seven columns keyed by name, in the order SQLite
     * returns them.
     */
    public ArrayList<HashMap<String, String>> getAllUtopics() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    map.put(cursor.getColumnName(i), cursor.getString(i));
                }
                list.add(map);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return list;
    }

    /**
     * Removes the device from all five tables with one clause, which works because each table has
     * a blu_id column; values kept through setCheckTimes, setUserGetOnConnection and setHvalue
     * stay in shared preferences.
     */
    public void deleteDevice(String bluId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String clause = BARREL_ID + " =?";
        String[] clauseArgs = new String[]{String.valueOf(bluId)};
        db.delete(TABLE_NAME, clause, clauseArgs);
        db.delete(TABLE_NAME_2, clause, clauseArgs);
        db.delete(TABLE_NAME_3, clause, clauseArgs);
        db.delete(TABLE_NAME_4, clause, clauseArgs);
        db.delete(TABLE_NAME_5, clause, clauseArgs);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The steps test the actual schema instead of oldVersion, so they can run on any older
        // file and do nothing when already applied.
        if (!isTableExists(db, TABLE_NAME_4)) {
            String CREATE_TABLE_4 = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_4 + "("
                    + TAGUSER + " TEXT,"
                    + OTPCODE + " TEXT,"
                    + USERSTART + " TEXT,"
                    + USEREND + " TEXT,"
                    + CREATIONDATE + " TEXT,"
                    + BARREL_ID + " TEXT"
                    + ")";
            db.execSQL(CREATE_TABLE_4);
        }
        if (!isTableExists(db, TABLE_NAME_5)) {
            String CREATE_TABLE_5 = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_5 + "("
                    + ACTGUEST + " TEXT,"
                    + ACTADMINISTRATOR + " TEXT,"
                    + ACTROOMSERVICE + " TEXT,"
                    + ACTMAINTENANCE + " TEXT,"
                    + ACTRUNNER + " TEXT,"
                    + BARREL_ID + " TEXT"
                    + ")";
            db.execSQL(CREATE_TABLE_5);
        }
        // check if need to add new field to database
        boolean newFieldExist = existsColumnInTable(db, TABLE_NAME_4, BARREL_ID);
        // The code table is ensured first because existsColumnInTable returns false for a missing
        // table, and the ALTER would then fail. Rows already in the table get NULL blu_id, so
        // per-device code queries do not return them.
        if (!newFieldExist) {
            db.execSQL("ALTER TABLE " + TABLE_NAME_4 + " ADD COLUMN " + BARREL_ID + " TEXT DEFAULT NULL ");
        }
    }

    boolean isFieldExist(SQLiteDatabase db, String tableName, String fieldName) {
        boolean isExist = false;

        Cursor res = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        int colIndex = res.getColumnIndex(fieldName);
        if (colIndex!=-1)isExist=true;
        res.close();

        return isExist;
    }

    /**
     * A LIMIT 0 query returns no rows but still exposes the table's column names, so
     * getColumnIndex can test for the column; any exception, such as a missing table, counts as
     * not present.
     */
    private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
        Cursor mCursor = null;
        try {
            // Query 1 row
            mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
            int columnIndex = mCursor.getColumnIndex(columnToCheck);

            return columnIndex != -1;
        } catch (Exception Exp) {
            // Something went wrong. Missing the database? The table?
            return false;
        } finally {
            // Runs on both the return and the exception path, so the cursor is closed either way.
            if (mCursor != null) mCursor.close();
        }
    }

    public boolean isTableExists(SQLiteDatabase db, String tableName) {
        // Queries sqlite_master by name; tableName is spliced into a quoted literal, so it is
        // called with the class's own table constants.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }


}
