package com.fb.antiloss.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the three tables on first open of database version 1.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static String CREATE_LOST_TABLE = "CREATE TABLE lost_tb (id integer primary key autoincrement,latitude text,lontitude text,address text,time text,name text,deviceaddress text)";

    private static String CREATE_LOCATION_TABLE = "CREATE TABLE location_tb (id integer primary key autoincrement,latitude text,lontitude text,address text,time text,name text,deviceaddress text)";

    /**
     * Boolean columns are declared boolean but hold "true"/"false" text, which is what the DAO
     * writes and parses; their defaults are that text too (a bare true would be stored as 1). Only
     * address is unique, which is what lets DAO lookups by address take the first row.
     */
    private static String CREATE_DEVICE_TABLE = "create table ble_device_tb(id integer primary key autoincrement,address varchar unique,name varchar,iconPath varchar,isAntilossOn boolean default 'true',isAntilossLightOn boolean default 'true',antilossVolume integer default 5,antilossRing integer default 0,isFindLightOn boolean default 'true',findVolume integer default 5,findRing integer default 0,alarmTime integer default 15,thresholdRssi integer default 70,battery integer default 100,isMatch boolean default false)";


    public DatabaseHelper(Context context) {
        super(context, "shuku.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_LOCATION_TABLE);
        db.execSQL(CREATE_LOST_TABLE);
        db.execSQL(CREATE_DEVICE_TABLE);
    }

    /**
     * Empty: raising the version in the constructor would keep the existing tables unchanged, so
     * schema changes need code here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
