/*
 * Gives the app one shared DatabaseHelper through a lazily created singleton and runs raw SQL on
 * it. Writes go through execute, and query returns a Cursor that the caller must close. Any
 * exception is printed and swallowed, so a failed write returns normally and a failed query
 * returns null.
 */
package com.fb.antiloss.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fb.antiloss.MyApplication;

public class DatabaseManager {

	private DatabaseHelper helper;

	private DatabaseManager() {
		helper = new DatabaseHelper(MyApplication.getInstance().getApplicationContext());
	}

	private static DatabaseManager instance = null;

	public static DatabaseManager getInstance() {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}

	public void execute(String sql, String[] args) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.execSQL(sql, args);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void executeUpdate(String sql, String[] args) {
		execute(sql, args);
	}

	public Cursor query(String sql, String[] args) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			cursor = db.rawQuery(sql, args);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cursor;
	}

	public void executeDelete(String sql, String[] args) {
		execute(sql, args);
	}
}
