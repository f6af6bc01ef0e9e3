/*
 * Reads province and city lists from the database that CityDBOpenHelper opens. Each query opens
 * the database, copies every cursor row into a new list, and closes the database and cursor in
 * finally. The db field is shared by both methods and reset to null after each call, so the two
 * methods must not run at the same time on one instance.
 */
package com.j1.healthcare.doctor.business;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j1.healthcare.doctor.utils.CityDBOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CitySQLOperateImpl {

	private CityDBOpenHelper cityDBOpenHelper;
	private SQLiteDatabase db;
	private static final String SELECT_PROVINCE_SQL = "SELECT * FROM province";
	private static final String SELECT_CITY_SQL = "SELECT * FROM city WHERE provinceId =?";

	public CitySQLOperateImpl(Context context) {

		cityDBOpenHelper = new CityDBOpenHelper(context);
	}

	public List<HashMap<String, Object>> selectProvince() {

		Cursor cursor = null;
		List<HashMap<String, Object>> list = null;

		try {
			cityDBOpenHelper.openDatabase();
			db = cityDBOpenHelper.getDatabase();
			cursor = db.rawQuery(SELECT_PROVINCE_SQL, null);
			// The list is created only after rawQuery returns, so a failure while opening or
			// querying makes the method return null rather than an empty list.
			list = new ArrayList<HashMap<String, Object>>();

			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", cursor.getInt(cursor.getColumnIndex("id")));
				map.put("name", cursor.getString(cursor.getColumnIndex("name")));
				list.add(map);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
				db = null;
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;

	}

	public List<String> selectCity(String provinceId) {

		// The id is bound to the single placeholder; a province with no cities gives an empty
		// list, and each entry keeps only the name column.
		String[] selectionArgs = { provinceId };
		Cursor cursor = null;
		List<String> list = null;

		try {
			cityDBOpenHelper.openDatabase();
			db = cityDBOpenHelper.getDatabase();
			cursor = db.rawQuery(SELECT_CITY_SQL, selectionArgs);
			list = new ArrayList<String>();

			while (cursor.moveToNext()) {
				list.add(cursor.getString(cursor.getColumnIndex("name")));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
				db = null;
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;

	}
}
