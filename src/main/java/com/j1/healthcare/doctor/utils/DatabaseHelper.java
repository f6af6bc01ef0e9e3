/*
 * Defines the app's local SQLite schema, version 1, in health_care.db through SQLiteOpenHelper:
 * onCreate builds fourteen tables, most pairing an id column with a VARCHAR column, and onUpgrade
 * drops the same fourteen and rebuilds them. sqliteEscape is a static helper that prefixes special
 * characters in a keyword with '/' and doubles single quotes before the keyword is placed into SQL
 * text.
 */
package com.j1.healthcare.doctor.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite 数据库帮助类
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
	 * every local table.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * File name in the app's default database directory; SQLiteOpenHelper creates it on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public static final String dbName = "health_care.db";
	
	/**
	 * 用户表
	 */
	public static final String TABLE_USER = "user";
	
	/**
	 * 主页数据表
	 */
	public static final String TABLE_HOME = "home";
	
	/**
	 * 历史消息记录表
	 */
	public static final String TABLE_MYCHATRECORD="my_chatrecord";
	
	/**
	 * 个人医生表
	 */
	public static final String TABLE_MYDOCTOR="my_doctor";
	
	/**
	 * 个人健康档案表
	 */
	public static final String TABLE_DOSSIER="my_dossier";
	
	/**
	 * 疗程进展表
	 */
	public static final String TABLE_TREATMENT="treatment";
	
	/**
	 * 我的咨询表
	 */
	public static final String TABLE_MYQUESTION="my_question";
	
	/**
	 *  问题表
	 */
	public static final String TABLE_QUESTION="question";
	
	/**
	 *  咨询详情表
	 */
	public static final String TABLE_QUEATION_DETAIL="question_detail";
	
	/**
	 * 预约医生或诊所表
	 */
	public static final String TABLE_DOCTOR="doctor";
	
	/**
	 * 所有科室表
	 */
	public static final String TABLE_DEPARTMENT="department";
	
	/**
	 * 医生订单表
	 */
	public static final String TABLE_MYCONSULT_ORDER="my_consult_order";
	
	/**
	 * 我的咨询表
	 */
	public static final String TABLE_MYCONSULT="my_consult";
	
	/**
	 * 我的推荐医生记录表（为患者抢单或指定的关联医生）
	 */
	public static final String TABLE_RECOMMEND_DOCTOR="my_recommend_doctor";
	
	public DatabaseHelper(Context context) {
		super(context, dbName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement uses IF NOT EXISTS, so onCreate can be rerun from onUpgrade without
		// failing on tables already present.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_USER + " (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, user VARCHAR, user_token VARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DOCTOR + " (doctor_id INTEGER, doctor VARCHAR, relation_type VARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MYDOCTOR +" (doctor_id INTEGER, doctor VARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DOSSIER + " (dossier_id INTEGER, user_id INTEGER, dossier VARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TREATMENT 
				+" (treatment_id INTEGER,"
				+" dossier_id INTEGER, "
				+"  treatment VARCHAR);");
		// is_read and is_delete are declared REAL; SQLite has no boolean type, so flags are stored
		// as numbers.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_HOME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, homesession_id VARCHAR, homesession VARCHAR, homesession_type INTEGER, is_read REAL, is_delete REAL);");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_QUESTION + " (question_id INTEGER, question VARCHAR, knowdoctor VARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_QUEATION_DETAIL + " (question_id INTEGER, question_detail VARCHAR, question_answer VARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MYQUESTION + " (question_id INTEGER, question VARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MYCONSULT + " (user_id INTEGER, "
												+" singleconsult VARCHAR);");
		// Chat history rows have no primary key or unique constraint, so inserting the same msg_id
		// twice keeps both rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MYCHATRECORD + " (user_id INTEGER,"
																		+" order_id INTEGER,"
																		+" msg_id VARCHAR,"
																		+" doctor VARCHAR,"
																		+"  msgrecord VARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DEPARTMENT + " (id INTEGER PRIMARY KEY AUTOINCREMENT, department VARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MYCONSULT_ORDER+  " (user_id INTEGER, "
																			+" consult_order VARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RECOMMEND_DOCTOR+  " (user_id INTEGER, "
																			+" doctor VARCHAR);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Destructive upgrade: all cached data is discarded whatever oldVersion and newVersion
		// are, and onCreate then recreates empty tables.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOCTOR);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MYDOCTOR);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOSSIER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TREATMENT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HOME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUESTION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUEATION_DETAIL);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MYCONSULT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MYCHATRECORD);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEPARTMENT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MYCONSULT_ORDER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECOMMEND_DOCTOR);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MYQUESTION);
		// Must come after the drops; the drop list covers the same fourteen tables onCreate
		// creates, so a new table has to be added in both places.
		onCreate(db);
	}

	/**
	 * 转义SQlite关键字
	 * 
	 * @param keyWord
	 * @return
	 */
	public static String sqliteEscape(String keyWord) {
		// Slashes are doubled first so the '/' prefixes added by the later replacements are not
		// doubled in turn; e.g. "a/b_c" becomes "a//b/_c" and "it's 50%" becomes "it''s 50/%". A
		// null keyword throws NullPointerException here.
		keyWord = keyWord.replace("/", "//");
		keyWord = keyWord.replace("'", "''");
		keyWord = keyWord.replace("[", "/[");
		keyWord = keyWord.replace("]", "/]");
		// A '/' prefix only escapes % or _ inside a LIKE whose query declares ESCAPE '/'; the
		// doubled quote is what keeps a literal ' inside a single-quoted SQL string.
		keyWord = keyWord.replace("%", "/%");
		keyWord = keyWord.replace("_", "/_");
		keyWord = keyWord.replace("(", "/(");
		keyWord = keyWord.replace(")", "/)");
		return keyWord;
	}
}
