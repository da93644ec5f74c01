/*
 * Static data access for the three tables that DatabaseHelper creates. Each call gets the shared
 * DatabaseManager and runs one SQL statement with bound string arguments. Writes pass every value
 * as text, numbers and booleans included. Reads walk the returned Cursor, map columns by name and
 * close it. Device rows are looked up and updated by their address column, while location and lost
 * history rows are keyed by id or filtered by device address. When the cursor is null or empty,
 * each read returns a fixed fallback: an empty list, null, false, "" or a number.
 */
package com.fb.antiloss.database;

import android.database.Cursor;

import com.fb.antiloss.model.BleDevice;
import com.fb.antiloss.model.LocationRecord;
import com.fb.antiloss.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceDao {

    /**
     * Builds one LocationRecord per lost_tb row, newest first, because ids come from an
     * autoincrement key and the query sorts them descending.
     */
    public static List<LocationRecord> getLostRecords() {
        List<LocationRecord> list = new ArrayList<LocationRecord>();
        Cursor c = DatabaseManager.getInstance().query(
                "select * from lost_tb order by id DESC", null);
        // A null cursor from a failed query and the end of the rows both leave the loop, so an
        // empty table or an error both give an empty list.
        do {
            if (c == null || !c.moveToNext()) {
                break;
            }
            LocationRecord record = new LocationRecord();
            record.setId(c.getInt(c.getColumnIndex("id")));
            record.setLatitude(c.getString(c.getColumnIndex("latitude")));
            // The schema spells the column lontitude, so this lookup has to use that spelling; any
            // other name would give index -1 and the read would fail.
            record.setLongitude(c.getString(c.getColumnIndex("lontitude")));
            record.setAddress(c.getString(c.getColumnIndex("address")));
            record.setTime(c.getString(c.getColumnIndex("time")));
            record.setName(c.getString(c.getColumnIndex("name")));
            record.setDeviceAddress(c.getString(c.getColumnIndex("deviceaddress")));
            list.add(record);
        } while (true);
        // The cursor is closed only after every row is copied out, since the records keep no
        // reference to it.
        if (c != null) {
            c.close();
        }
        return list;
    }

    /**
     * Same mapping and ordering as getLostRecords, but over location_tb.
     */
    public static final List<LocationRecord> getLocationRecords() {
        List<LocationRecord> list = new ArrayList<LocationRecord>();
        Cursor c = DatabaseManager.getInstance().query(
                "select * from location_tb order by id DESC", null);
        do {
            if (c == null || !c.moveToNext()) {
                break;
            }
            LocationRecord record = new LocationRecord();
            record.setId(c.getInt(c.getColumnIndex("id")));
            record.setLatitude(c.getString(c.getColumnIndex("latitude")));
            record.setLongitude(c.getString(c.getColumnIndex("lontitude")));
            record.setAddress(c.getString(c.getColumnIndex("address")));
            record.setTime(c.getString(c.getColumnIndex("time")));
            record.setName(c.getString(c.getColumnIndex("name")));
            record.setDeviceAddress(c.getString(c.getColumnIndex("deviceaddress")));
            list.add(record);
        } while (true);
        if (c != null) {
            c.close();
        }
        return list;
    }

    /**
     * The coordinates are stored as text from String.valueOf, so 22.5 becomes "22.5". The time is
     * the current moment formatted with the pattern given here, and the id is left to the
     * autoincrement key.
     */
    public static void insertLocation(double latitude, double longitude, String address, String name, String deviceAddress) {
        DatabaseManager.getInstance().execute(
                "INSERT INTO location_tb (latitude,lontitude,address,time,name,deviceaddress) VALUES (?,?,?,?,?,?)",
                new String[]{String.valueOf(latitude), String.valueOf(longitude), address,
                        DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss"), name, deviceAddress});
    }

    /**
     * Same row layout as insertLocation, written to lost_tb instead.
     */
    public static void insertLost(double latitude, double longitude, String address, String name, String deviceAddress) {
        DatabaseManager.getInstance().execute(
                "INSERT INTO lost_tb (latitude,lontitude,address,time,name,deviceaddress) VALUES (?,?,?,?,?,?)",
                new String[]{String.valueOf(latitude), String.valueOf(longitude), address,
                        DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss"), name, deviceAddress});
    }

    /**
     * The id is bound as text. When no row has that id, nothing is deleted and no error is raised.
     */
    public static void deleteLocation(int id) {
        DatabaseManager.getInstance().executeDelete("delete from location_tb where id=?",
                new String[]{String.valueOf(id)});
    }

    public static void deleteLost(int id) {
        DatabaseManager.getInstance().executeDelete("delete from lost_tb where id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Only address and name are set, so every setting column takes its schema default. Address is
     * unique, so a second insert with the same address fails inside DatabaseManager, is only
     * printed, and leaves the existing row as it was.
     */
    public static void insertDevice(String address, String name) {
        DatabaseManager.getInstance().execute(
                "insert into ble_device_tb(address,name) values(?,?)",
                new String[]{address, name});
    }

    /**
     * Booleans are written as the text "true" or "false", which the readers below parse back with
     * Boolean.parseBoolean.
     */
    public static void setAntilossSettings(String address, boolean isOn, boolean lightOn, int volume) {
        DatabaseManager.getInstance().executeUpdate(
                "update ble_device_tb set isAntilossOn=?,isAntilossLightOn=?,antilossVolume=? where address=?",
                new String[]{String.valueOf(isOn), String.valueOf(lightOn), String.valueOf(volume), address});
    }

    /**
     * Like the other setters here, an address with no device row matches nothing and the call
     * returns without any sign of it.
     */
    public static void setAntilossRing(String address, int ring) {
        DatabaseManager.getInstance().executeUpdate(
                "update ble_device_tb set antilossRing=?  where address=?",
                new String[]{String.valueOf(ring), address});
    }

    /**
     * Find mode has no on/off column, so only the light flag and the volume are written.
     */
    public static void setFindSettings(String address, boolean lightOn, int volume) {
        DatabaseManager.getInstance().executeUpdate(
                "update ble_device_tb set isFindLightOn=?,findVolume=? where address=?",
                new String[]{String.valueOf(lightOn), String.valueOf(volume), address});
    }

    public static void setFindRing(String address, int ring) {
        DatabaseManager.getInstance().executeUpdate(
                "update ble_device_tb set findRing=?  where address=?",
                new String[]{String.valueOf(ring), address});
    }

    /**
     * Renames every location row recorded for that device address, not a single entry.
     */
    public static void setLocationName(String deviceAddress, String name) {
        DatabaseManager.getInstance().executeUpdate(
                "update location_tb set name=? where deviceaddress=?",
                new String[]{name, deviceAddress});
    }

    public static void setLostName(String deviceAddress, String name) {
        DatabaseManager.getInstance().executeUpdate(
                "update lost_tb set name=? where deviceaddress=?",
                new String[]{name, deviceAddress});
    }

    /**
     * The code argument is what lands in the name column.
     */
    public static void updateDeviceNameAndIcon(String address, String code, String imgUrl) {
        DatabaseManager.getInstance().executeUpdate(
                "update ble_device_tb set name=?,iconPath=? where address=?",
                new String[]{code, imgUrl, address});
    }

    /**
     * The id arrives as text, for example "12", and is bound as a string parameter against the
     * integer key.
     */
    public static void setLocationAddress(String id, String address) {
        DatabaseManager.getInstance().executeUpdate(
                "update location_tb set address=? where id=?",
                new String[]{address, id});
    }

    public static void setLostAddress(String id, String address) {
        DatabaseManager.getInstance().executeUpdate(
                "update lost_tb set address=? where id=?",
                new String[]{address, id});
    }

    /**
     * Returns false when there is no row or the query failed, even though a newly inserted device
     * row holds 'true'.
     */
    public static boolean isAntilossOn(String address) {
        boolean flag = false;
        Cursor cursor = DatabaseManager.getInstance().query(
                "select isAntilossOn from ble_device_tb where address=?",
                new String[]{address});
        if (cursor != null && cursor.moveToNext()) {
            // Boolean.parseBoolean gives true only for the text "true", ignoring case; any other
            // stored value reads as false.
            String s = cursor.getString(cursor.getColumnIndex("isAntilossOn"));
            flag = Boolean.parseBoolean(s);
        }
        if (cursor != null) {
            cursor.close();
        }
        return flag;
    }

    public static boolean isAntilossLightOn(String address) {
        boolean flag = false;
        Cursor cursor = DatabaseManager.getInstance().query(
                "select isAntilossLightOn from ble_device_tb where address=?",
                new String[]{address});
        if (cursor != null && cursor.moveToNext()) {
            String s = cursor.getString(cursor.getColumnIndex("isAntilossLightOn"));
            flag = Boolean.parseBoolean(s);
        }
        if (cursor != null) {
            cursor.close();
        }
        return flag;
    }

    public static boolean isFindLightOn(String address) {
        boolean flag = false;
        Cursor cursor = DatabaseManager.getInstance().query(
                "select isFindLightOn from ble_device_tb where address=?",
                new String[]{address});
        if (cursor != null && cursor.moveToNext()) {
            String s = cursor.getString(cursor.getColumnIndex("isFindLightOn"));
            flag = Boolean.parseBoolean(s);
        }
        if (cursor != null) {
            cursor.close();
        }
        return flag;
    }

    /**
     * Falls back to 5 when no row is found, the same value as the column default.
     */
    public static int getAntilossVolume(String address) {
        int volume = 5;
        Cursor cursor = DatabaseManager.getInstance().query(
                "select antilossVolume from ble_device_tb where address=?",
                new String[]{address});
        if (cursor != null && cursor.moveToNext()) {
            volume = cursor.getInt(cursor.getColumnIndex("antilossVolume"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return volume;
    }

    public static int getFindVolume(String address) {
        int volume = 5;
        Cursor cursor = DatabaseManager.getInstance().query(
                "select findVolume from ble_device_tb where address=?",
                new String[]{address});
        if (cursor != null && cursor.moveToNext()) {
            volume = cursor.getInt(cursor.getColumnIndex("findVolume"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return volume;
    }

    /**
     * Falls back to 5 when no row is found, while a freshly inserted row holds the column default
     * 0. An unknown address and a new device therefore read differently.
     */
    public static int getAntilossRing(String address) {
        int ring = 5;
        Cursor cursor = DatabaseManager.getInstance().query(
                "select antilossRing from ble_device_tb where address=?",
                new String[]{address});
        if (cursor != null && cursor.moveToNext()) {
            ring = cursor.getInt(cursor.getColumnIndex("antilossRing"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return ring;
    }

    public static int getFindRing(String address) {
        int ring = 5;
        Cursor cursor = DatabaseManager.getInstance().query(
                "select findRing from ble_device_tb where address=?",
                new String[]{address});
        if (cursor != null && cursor.moveToNext()) {
            ring = cursor.getInt(cursor.getColumnIndex("findRing"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return ring;
    }

    /**
     * Only checks whether a row exists, so the id value itself is never read.
     */
    public static boolean hasDevice(String address) {
        boolean flag = false;
        Cursor cursor = DatabaseManager.getInstance().query(
                "select id from ble_device_tb where address=?",
                new String[]{address});
        if (cursor != null && cursor.moveToNext()) {
            flag = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return flag;
    }

    /**
     * Copies only id, address, name and iconPath. All the other BleDevice fields keep their Java
     * defaults, connection state 0 included, whatever the row stores. Returns null when no row
     * matches.
     */
    public static BleDevice getDevice(String address) {
        Cursor cursor = DatabaseManager.getInstance().query(
                "select * from ble_device_tb where address=?",
                new String[]{address});
        BleDevice bean;
        if (cursor != null && cursor.moveToNext()) {
            bean = new BleDevice();
            bean.setId(cursor.getInt(cursor.getColumnIndex("id")));
            bean.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            bean.setName(cursor.getString(cursor.getColumnIndex("name")));
            bean.setIconPath(cursor.getString(cursor.getColumnIndex("iconPath")));
        } else {
            bean = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return bean;
    }

    /**
     * Returns 0 when no row matches. Autoincrement keys start at 1, so 0 never belongs to a stored
     * device.
     */
    public static int getDeviceId(String address) {
        int id = 0;
        Cursor cursor = DatabaseManager.getInstance().query(
                "select id from ble_device_tb where address=?",
                new String[]{address});
        if (cursor != null && cursor.moveToNext()) {
            id = cursor.getInt(cursor.getColumnIndex("id"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return id;
    }

    /**
     * Returns "" when no row matches, but returns null when the row exists and its name is SQL
     * NULL.
     */
    public static String getDeviceName(String address) {
        String name = "";
        Cursor cursor = DatabaseManager.getInstance().query(
                "select name from ble_device_tb where address=?",
                new String[]{address});
        if (cursor != null && cursor.moveToNext()) {
            name = cursor.getString(cursor.getColumnIndex("name"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    public static void setBattery(String address, int battery) {
        DatabaseManager.getInstance().executeUpdate(
                "update ble_device_tb set battery=?  where address=?",
                new String[]{String.valueOf(battery), address});
    }

    /**
     * Returns 0 when no row matches, whereas a new row holds the column default 100.
     */
    public static int getBattery(String address) {
        int battery = 0;
        Cursor cursor = DatabaseManager.getInstance().query(
                "select battery from ble_device_tb where address=?",
                new String[]{address});
        if (cursor != null && cursor.moveToNext()) {
            battery = cursor.getInt(cursor.getColumnIndex("battery"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return battery;
    }
}
