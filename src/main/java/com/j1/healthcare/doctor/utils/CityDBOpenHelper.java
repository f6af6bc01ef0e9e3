/*
 * Provides the bundled area SQLite database: on first open it copies the raw resource area into
 * the app's data directory, then opens that file. Callers construct the helper, call
 * openDatabase(), read the handle with getDatabase(), and call closeDatabase() when done.
 * getDatabase() returns null before openDatabase() or after a failed open.
 */
package com.j1.healthcare.doctor.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.j1.healthcare.doctor.R;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 城市数据加载数据库帮助类
 */
public class CityDBOpenHelper {

	/**
	 * 包名
	 */
	public static final String PACKAGE_NAME = "com.j1.healthcare.patient";
	
	/**
	 * 数据库路径
	 */
	public static final String DB_PATH = "/data" +   
            Environment.getDataDirectory().getAbsolutePath() + "/" +   
            CityDBOpenHelper.PACKAGE_NAME;
	
	/**
	 * 数据库名称
	 */
	public static final String DB_NAME = "area.db";
	
	/**
	 * 省份名称表明字
	 */
	public static final String PROVINCE_TABLE_NAME = "province";
	
	/**
	 * 城市表名
	 */
	public static final String CITY_TABLE_NAME = "city";
	
	/**
	 * Set inside the private openDatabase and then again by the public one from its return value,
	 * so after a failed open it ends up null.
	 */
	private SQLiteDatabase database;
	
	// 复制数据库时的缓冲区大小
    private final int BUFFER_SIZE = 1024;
    
    private Context context;
	private File file = null;
	
	public CityDBOpenHelper(Context context) {
		this.context = context;
	}
	
	public void openDatabase() {
		LogUtils.d("openDatabase()");
		// The database lives at <dataDir>/area.db; the copy is skipped when that file already
		// exists, so a changed raw resource is not picked up on an existing install.
		this.database = this.openDatabase(context.getApplicationInfo().dataDir + "/" + DB_NAME);
	}
	
	public SQLiteDatabase getDatabase() {
		LogUtils.d("getDatabase()");
		return this.database;
	}
	
	private SQLiteDatabase openDatabase(String dbfile) {
		SQLiteDatabase db = null;
		try {
			LogUtils.d("open and return");
			file = new File(dbfile);
			if (!file.exists()) {
				LogUtils.d("file");
				InputStream is = this.context.getResources().openRawResource(
						R.raw.area); // 欲导入的数据库
                if (null != is) {
                    LogUtils.d("is null");
                }
				FileOutputStream fos = new FileOutputStream(dbfile);
                if (null != is) {
                    LogUtils.d("fosnull");
                }
				byte[] buffer = new byte[BUFFER_SIZE];

				int count = 0;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
					fos.flush();
				}
				fos.close();
				is.close();

			}
			
			this.database= SQLiteDatabase.openOrCreateDatabase(dbfile,null);
			db = this.database;
		} catch (FileNotFoundException e) {
			LogUtils.d("File not found");
			e.printStackTrace();
		} catch (IOException e) {
			LogUtils.d("IO exception");
			// Deletes the partly written file so the next open copies again instead of opening a
			// truncated database.
			file.delete();
			e.printStackTrace();
		} catch (Exception ex) {
			LogUtils.d("exception " + ex.toString());
		}
		// Null when any exception was caught; failures are only logged, never rethrown.
		return db;
	}
	
	public void closeDatabase() {
		LogUtils.d("closeDatabase()");
		if (this.database != null) {
			this.database.close();
		}
	}
}
