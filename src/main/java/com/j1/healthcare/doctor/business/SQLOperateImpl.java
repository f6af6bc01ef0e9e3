/*
 * Holds the SQL text and column names for the app's local SQLite tables, plus helpers that run
 * statements through DatabaseHelper's writable database. Nested classes give each table's column
 * names, and the static strings are the statements callers pass to insert, update, delete and
 * select, together with positional arguments. Each write runs in its own transaction, and an
 * SQLException is logged and swallowed rather than thrown. select returns the open cursor, and the
 * caller must close it.
 */
package com.j1.healthcare.doctor.business;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j1.healthcare.doctor.utils.DatabaseHelper;
import com.lidroid.xutils.util.LogUtils;

/**
 * 类描述：数据库操作类
 */
public class SQLOperateImpl {

    /**
     * Every helper method asks this object for the writable database on each call; no database
     * handle is kept in a field.
     */
    private DatabaseHelper databaseHelper;

    public SQLOperateImpl(Context context) {
        databaseHelper = new DatabaseHelper(context);
    }

    public static class User {

        public static final String USER_ID = "user_id";
        public static final String USER = "user";
        public static final String USER_TOKEN = "user_token";
    }

    /**
     * The ? placeholders are filled in order from the Object[] argument, so INSERT_USER_SQL takes
     * three values: user id, user text, token.
     */
    public static String INSERT_USER_SQL = "INSERT INTO user (user_id, user, user_token) values (?, ?, ?)";
    public static String SELECT_USER_SQL = "SELECT * FROM user where user_id = ?";
    public static String DELETE_USER_SQL = "DELETE FROM user where user_id = ?";

    public static String SELECT_USERS_SQL = "SELECT * FROM user";
    public static String DELETE_USERS_SQL = "DELETE FROM user";

    /**
     * relation_type is the column that SELECT_PRIVATE_DOCTOR_SQL filters on with its single
     * argument.
     */
    public static class Doctor {

        public static final String DOCTOR_ID = "doctor_id";
        public static final String DOCTOR = "doctor";
        public static final String RELATION_TYPE = "relation_type";
    }

    /**
     * INSERT_DEPARTMENT_SQL supplies only the department column, so the id value comes from the
     * table definition in DatabaseHelper.
     */
    public static class Department {

        public static final String ID = "id";
        public static final String DEPARTMENT = "department";
    }

    public static String INSERT_DOCTOR_SQL = "INSERT INTO doctor(doctor_id, doctor, relation_type)values(?, ?, ?)";
    public static String SELECT_DOCTOR_SQL = "SELECT * FROM doctor";
    public static String SELECT_PRIVATE_DOCTOR_SQL = "SELECT * FROM doctor where relation_type = ?";
    /**
     * This statement has no placeholder, so run it with delete(String) or with delete and null
     * arguments.
     */
    public static String DELETE_DOCTOR_SQL = "DELETE FROM doctor";

    public static class MyDoctor {

        public static final String DOCTOR_ID = "doctor_id";
        public static final String DOCTOR = "doctor";
    }

    public static String INSERT_MYDOCTOR_SQL = "INSERT INTO my_doctor(doctor_id, doctor)values(?, ?)";
    public static String SELECT_MYDOCTOR_SQL = "SELECT * FROM my_doctor";
    public static String DELETE_MYDOCTOR_SQL = "DELETE FROM my_doctor";

    public static class Dossier {

        public static final String DOSSIER_ID = "dossier_id";
        public static final String DOSSIER = "dossier";
        public static final String USER_ID = "user_id";
    }

    /**
     * The argument order here is dossier_id, user_id, dossier, which differs from the field order
     * in the Dossier class.
     */
    public static String INSERT_DOSSIER_SQL = "INSERT INTO my_dossier (dossier_id, user_id, dossier) values (?, ?, ?)";
    public static String SELECT_DOSSIER_SQL = "SELECT * FROM my_dossier";
    public static String DELETE_DOSSIER_SQL = "DELETE FROM my_dossier";

    /**
     * Removes one dossier row and takes the dossier id as its only argument.
     */
    public static String DELETE_DOSSIER_WHERE_ID_SQL = "DELETE FROM my_dossier WHERE dossier_id = ?";

    public static class Treatment {

        public static final String TREATMENT_ID = "treatment_id";
        public static final String DOSSIER_ID = "dossier_id";
        public static final String TREATMENT = "treatment";
    }

    /**
     * Arguments go in the order treatment_id, dossier_id, treatment; the delete-by-id statement
     * below takes only treatment_id.
     */
    public static String INSERT_TREATMENT_SQL = "INSERT INTO treatment ( treatment_id,  dossier_id,   treatment) values (?, ?, ?)";
    public static String SELECT_TREATMENT_SQL = "SELECT * FROM treatment";
    public static String DELETE_TREATMENT_SQL = "DELETE FROM treatment";

    public static String DELETE_TREATMENT_WHERE_ID_SQL = "DELETE FROM treatment where treatment_id = ?";

    /**
     * The id column is not written by INSERT_HOME_SQL, yet every select on home sorts by it in
     * descending order.
     */
    public static class Homesession {

        public static final String ID = "id";
        public static final String USER_ID = "user_id";
        public static final String HOMESESSION_ID = "homesession_id";
        public static final String HOMESESSION = "homesession";
        public static final String HOMESESSION_TYPE = "homesession_type";
        public static final String IS_READ = "is_read";
        public static final String IS_DELETE = "is_delete";

    }

    /**
     * Six arguments in column order, for example {userId, sessionId, sessionText, type, isRead,
     * isDelete}.
     */
    public static String INSERT_HOME_SQL = "INSERT INTO home (user_id, homesession_id, homesession, homesession_type, is_read, is_delete) values (?, ?, ?, ?, ?, ?)";
    public static String SELECT_HOME_SQL = "SELECT * FROM home order by id desc";
    public static String SELECT_HOME_WITH_TYPE_SQL = "SELECT * FROM home where homesession_type = ? order by id desc ";
    public static String SELECT_HOME_WITH_TYPE_USER_SQL = "SELECT * FROM home where homesession_type = ? and user_id = ? order by id desc ";
    /**
     * Arguments are the session type and then the is_read value to match.
     */
    public static String SELECT_HOME_NO_READ_SQL = "SELECT * FROM home where homesession_type = ? and is_read = ? order by id desc ";
    public static String SELECT_HOME_WITH_ID_NO_READ_SQL = "SELECT * FROM home where homesession_type = ? and homesession_id = ? and is_read = ? order by id desc ";
    public static String SELECT_HOME_WITH_ID_TYPE_SQL = "SELECT * FROM home where homesession_id = ? and homesession_type = ? order by id desc ";
    public static String DELETE_HOME_WITH_ID_TYPE_SQL = "DELETE FROM home where homesession_id = ? and homesession_type = ?";
    public static String DELETE_HOMES_SQL = "DELETE FROM home";
    /**
     * Parameters in the SET clause come before those in WHERE, so the arguments are {isRead,
     * homesessionId, homesessionType}.
     */
    public static String UPDATE_HOME_ISREAD_SQL = "UPDATE home set is_read = ?  where homesession_id = ? and homesession_type = ? ";
    /**
     * Takes four arguments: the new homesession text, is_read, homesession_id and
     * homesession_type.
     */
    public static String UPDATE_HOME_SQL = "UPDATE home set homesession = ?, is_read = ?  where homesession_id = ? and homesession_type = ? ";

    public static class Question {

        public static final String QUESTION_ID = "question_id";
        public static final String QUESTION = "question";
        public static final String KNOW_DOCTOR = "knowdoctor";
    }

    public static String INSERT_QUESTION_SQL = "INSERT INTO question (question_id, question, knowdoctor) values (?, ?, ?)";
    public static String SELECT_QUESTION_SQL = "SELECT * FROM question";
    public static String DELETE_QUESTIONS_SQL = "DELETE FROM question";

    public static class QuestionDetail {

        public static final String QUESTION_ID = "question_id";
        public static final String QUESTION_DETAIL = "question_detail";
        public static final String QUESTION_ANSWER = "question_answer";
    }

    public static String INSERT_QUESTION_DETAIL_SQL = "INSERT INTO question_detail (question_id, question_detail, question_answer) values (?, ?, ?)";
    public static String SELECT_QUESTION_DETAIL_SQL = "SELECT * FROM question_detail where question_id = ?";
    public static String DELETE_QUESTION_DETAIL_SQL = "DELETE FROM question_detail";

    /**
     * QUESTION_DETAIL names the column question in this table, which is the column
     * INSERT_MYQUESTION_SQL writes.
     */
    public static class MyQuestion {

        public static final String QUESTION_ID = "question_id";
        public static final String QUESTION_DETAIL = "question";
    }

    ;

    public static String INSERT_MYQUESTION_SQL = "INSERT INTO my_question (question_id, question) values (?, ?)";
    public static String SELECT_MYQUESTION_SQL = "SELECT * FROM my_question where question_id = ?";
    public static String DELETE_MYQUESTION_SQL = "DELETE FROM my_question";

    public static class MyConsult {

        public static final String USER_ID = "user_id";
        /**
         * The constant name differs from the stored column, singleconsult, which is the column the
         * my_consult statements use.
         */
        public static final String MYCONSULT = "singleconsult";
    }

    public static String INSERT_MYCONSULT = "INSERT INTO my_consult (user_id, singleconsult) values (?, ?)";
    public static String SELECT_MYCONSULT = "SELECT * FROM my_consult where user_id = ?";
    public static String DELETE_MYCONSULT = "DELETE FROM my_consult where user_id = ?";

    public static class MyChatRecord {

        public static final String USER_ID = "user_id";
        public static final String ORDER_ID = "order_id";
        public static final String MSG_ID = "msg_id";
        public static final String DOCTOR = "doctor";
        public static final String MSGRECORD = "msgrecord";
    }

    /**
     * Five arguments in column order. The select and delete statements key on user_id plus msg_id,
     * and the variant below also narrows by order_id.
     */
    public static String INSERT_MYCHATRECORD = "INSERT INTO my_chatrecord (user_id, order_id, msg_id, doctor, msgrecord) values (?, ?, ?, ?, ?)";
    public static String SELECT_MYCHATRECORD = "SELECT * FROM my_chatrecord where user_id = ? and msg_id = ?";
    public static String SELECT_MYCHATRECORD_WITH_ORDERID = "SELECT * FROM my_chatrecord where user_id = ? and msg_id = ? and order_id = ?";
    public static String DELETE_MYCHATRECORD = "DELETE FROM my_chatrecord where user_id = ? and msg_id = ?";

    public static class MyConsultOrder {

        public static final String USER_ID = "user_id";
        public static final String MYCONSULT_ORDER = "consult_order";
    }

    /**
     * Rows are looked up and removed by user_id alone, so every consult order stored for a user is
     * read or deleted together.
     */
    public static String INSERT_MYCONSULT_ORDER_SQL = "INSERT INTO my_consult_order (user_id, consult_order) values (?, ?)";
    public static String SELECT_MYCONSULT_ORDER_SQL = "SELECT * FROM my_consult_order where user_id = ?";
    public static String DELETE_MYCONSULT_ORDER_SQL = "DELETE FROM my_consult_order where user_id = ?";


    public static String INSERT_DEPARTMENT_SQL = "INSERT INTO department (department) values (?)";
    public static String SELECT_DEPARTMENT_SQL = "SELECT * FROM department";
    public static String DELETE_DEPARTMENT_SQL = "DELETE FROM department";

    public static class RecommendDoctor {
        public static final String USER_ID = "user_id";
        public static final String DOCTOR = "doctor";
    }

    public static String INSERT_RECOMMEND_DOCTOR_SQL = "INSERT INTO my_recommend_doctor (user_id, doctor) values (?, ?)";
    public static String SELECT_RECOMMEND_DOCTOR_SQL = "SELECT * FROM my_recommend_doctor";
    public static String DELETE_RECOMMEND_DOCTOR_SQL = "DELETE FROM my_recommend_doctor";

    /**
     * count(1) is aliased as id so that getColumnIndex("id") finds it. An aggregate always returns
     * one row, so an empty table yields 0. tableName is concatenated into the SQL because a
     * placeholder cannot stand for a table name, so callers must pass a real table name.
     */
    public int getCount(String tableName) {
    	
    	int count = 0;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        
        Cursor cur = db.rawQuery("SELECT count(1) as id FROM " + tableName + " ", null);
       
        cur.moveToNext();
        count = cur.getInt(cur.getColumnIndex("id"));
        cur.close();

        return count;
    }

    public void update(String updateSql, Object[] objects) {

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        try {
            // Calling setTransactionSuccessful before endTransaction commits the statement. The
            // endTransaction in the catch runs without that flag, so the change is rolled back.
            db.beginTransaction();
            db.execSQL(updateSql, objects);
            db.setTransactionSuccessful();
            db.endTransaction();
            LogUtils.d("数据已更新成功");
        } catch (android.database.SQLException e) {
            e.printStackTrace();
            db.endTransaction();
            LogUtils.d("数据更新失败");
        }
    }

    /**
     * The cursor is returned still open and tied to the database. The caller must close it after
     * reading, for example after select(SELECT_USER_SQL, new String[]{userId}).
     */
    public Cursor select(String selectSql, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        return db.rawQuery(selectSql, selectionArgs);
    }

    /**
     * 数据库记录插入
     */
    public void insert(String insertSql, Object[] objects) {

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            db.execSQL(insertSql, objects);
            db.setTransactionSuccessful();
            db.endTransaction();
            LogUtils.d("数据已添加成功");
        } catch (android.database.SQLException e) {
            e.printStackTrace();
            db.endTransaction();
            LogUtils.d("数据添加失败");
        }
    }

    public void delete(String deleteSql, Object[] objects) {
        // A null argument array is routed to the overload that runs execSQL without bind
        // arguments, so delete(DELETE_HOMES_SQL, null) clears the whole home table.
        if (objects != null) {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();

            try {
                db.beginTransaction();
                db.execSQL(deleteSql, objects);
                db.setTransactionSuccessful();
                db.endTransaction();
                LogUtils.d("数据已清空成功");
            } catch (android.database.SQLException e) {
                e.printStackTrace();
                db.endTransaction();
                LogUtils.d("数据清空失败");
            }
        } else {
            delete(deleteSql);
        }
    }

    public void delete(String deleteSql) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            // Without bind arguments, the statement must contain no ? placeholders, like
            // DELETE_USERS_SQL or DELETE_DOCTOR_SQL.
            db.execSQL(deleteSql);
            db.setTransactionSuccessful();
            db.endTransaction();
            LogUtils.d("数据已清空成功");
        } catch (android.database.SQLException e) {
            e.printStackTrace();
            db.endTransaction();
            LogUtils.d("数据清空失败");
        }
    }
}
