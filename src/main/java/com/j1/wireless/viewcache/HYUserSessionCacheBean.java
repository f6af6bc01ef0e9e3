/*
 * Keeps the session in one lazily created shared object and mirrors it in a database table and the
 * user_profile preferences. login sets user and token in memory and then writes them as a row;
 * initDataFromDb reloads token, user and departments by the id found under the preference key id.
 * logout clears the tokens and doctor profile, wipes the preferences and stored row, nulls user
 * and then disconnects the keep-alive link.
 */
package com.j1.wireless.viewcache;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.doctor.business.SQLOperateImpl;
import com.j1.healthcare.doctor.utils.AppContextObject;
import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYHome;
import com.j1.pb.model.HYQuestion;
import com.j1.pb.model.HYTrade;
import com.j1.pb.model.HYUser;
import com.j1.wireless.sender.HYKeepAliveManager;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 存放用户所有信息缓存对象
 */
public class HYUserSessionCacheBean extends HYViewCacheBean {
	/* 标识用户的唯一Key */
	public String token;
	/* 向用户推送消息的唯一Key */
	public String deviceToken;
	/* 当前注册用户的信息 */
	public HYUser.User user;
	/* 此用户为医生时，医生信息;否则，为空 */
	public HYDoctor.Doctor doctorProfile;

	/* 我的医生列表 */
	public List<HYDoctor.Doctor> myDoctorList = new ArrayList<HYDoctor.Doctor>();
	/* 我问过的问题列表 */
	public List<HYQuestion.SingleQuestion> myQuestionList = new ArrayList<HYQuestion.SingleQuestion>();
	/* 我的随访记录列表 */
	public List<HYHome.HomeSession> myNoteList = new ArrayList<HYHome.HomeSession>();
	/* 我的咨询列表 */
	public List<HYChat.SingleConsult> myConsultList = new ArrayList<HYChat.SingleConsult>();
	/* 我的信息单列表 */
	public List<HYTrade.ConsultOrder> myConsultOrderList = new ArrayList<HYTrade.ConsultOrder>();
	/* 科室列表 */
	public List<HYQuestion.Department> departmentList = new ArrayList<HYQuestion.Department>();
	/* 推荐医生列表 */
	public List<HYDoctor.Doctor> recommendDoctorList = new ArrayList<HYDoctor.Doctor>();

	/* 用户Session本地缓存实例 */
	private static HYUserSessionCacheBean instance = null;
	/* 数据库对象 */
	private SQLOperateImpl sqlOperateImpl;

	/* 私有的构造器 */
	private HYUserSessionCacheBean() {
		// Every read, insert and delete below goes through this helper, built on the
		// application-wide context.
		sqlOperateImpl = new SQLOperateImpl(AppContextObject.appContext);
	}

	/**
	 * synchronized so two threads calling at once cannot each build a session; the first call
	 * builds it and later calls return the same object.
	 */
	public synchronized static HYUserSessionCacheBean shareInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new HYUserSessionCacheBean();
			// A new session has no user yet, so a placeholder with id -1 is installed, letting
			// callers read user.getId() before login or a database load replaces it.
			if (instance.user == null) {
				HYUser.User.Builder userBuilder = HYUser.User.newBuilder();
				// 注册用户信息
				userBuilder.setId(-1);
				instance.user = userBuilder.build();
			}
			return instance;
		}
	}

	/**
	 * 登出后清空数据
	 */
	public void logout() {
		deviceToken = null;
		token = null;
		doctorProfile = null;
		// This delete also nulls token, deviceToken and user, so after logout user is null rather
		// than the -1 placeholder.
		deleteUserAndTokenFromDb();
		// 断网
		HYKeepAliveManager.shareInstance().disconnect();
	}

	/**
	 * 判断是否登录
	 * 
	 * @return
	 */
	public boolean isLogin() {
		// Only the token decides login state; user may still be the -1 placeholder.
		return (token != null);
	}

	/**
	 * 从数据库中获取token、user对象
	 */
	public void initDataFromDb() {
		// 从数据库中得到token和user数据
		getUserAndTokenFromDb();
		// 从数据库中得到科室列表缓存数据
		getDepartmentFromDb();
	}

	/**
	 * 从数据库中读取序列化到内存中
	 */
	public void getUserAndTokenFromDb() {
		// With no stored id (-1) nothing is read, and token and user keep their current values.
		int userId = AppContextObject.appContext.getSharedPreferences(
				"user_profile", Context.MODE_PRIVATE).getInt("id", -1);
		if (userId != -1) {
			String[] selectionArgs = { String.valueOf(userId) };
			// Each row read overwrites token and user, so if several rows match, the last one
			// wins.
			Cursor cursor = sqlOperateImpl.select(
					SQLOperateImpl.SELECT_USER_SQL, selectionArgs);
			while (cursor != null && cursor.moveToNext()) {
				try {
					byte[] userByte = cursor.getBlob(cursor
							.getColumnIndexOrThrow("user"));
					token = cursor.getString(cursor
							.getColumnIndexOrThrow("user_token"));
					user = HYUser.User.parseFrom(userByte);
				} catch (IllegalArgumentException e) {
					// A missing column throws before token is assigned, so this row changes
					// nothing; the cursor is closed before returning.
					LogUtils.w("The column does not exist!");
					if (cursor != null) {
						cursor.close();
					}
					return;
				} catch (InvalidProtocolBufferException e) {
					// The token from this row is already assigned, while user keeps its earlier
					// value.
					e.printStackTrace();
					if (cursor != null) {
						cursor.close();
					}
					return;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 从数据库中获取最后一次科室列表
	 */
	private void getDepartmentFromDb() {
		// Parsed departments are appended to whatever departmentList already holds; the list is
		// not cleared first.
		Cursor cursor = sqlOperateImpl
				.select(SQLOperateImpl.SELECT_DEPARTMENT_SQL, null);
		while (cursor != null && cursor.moveToNext()) {
			try {
				byte[] departmentByte = cursor.getBlob(cursor
						.getColumnIndexOrThrow("department"));
				departmentList.add(HYQuestion.Department.parseFrom(departmentByte));
			} catch (IllegalArgumentException e) {
				LogUtils.w("The column does not exist!");
				if (cursor != null) {
					cursor.close();
				}
				// A failure keeps the departments parsed from earlier rows.
				return;
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				if (cursor != null) {
					cursor.close();
				}
				return;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * 删除当前user和token在数据库的数据
	 */
	public void deleteUserAndTokenFromDb() {
		// The id is read before the clear because the clear removes it; with no stored id the
		// delete runs with "-1".
		SharedPreferences sp = AppContextObject.appContext
				.getSharedPreferences("user_profile", Context.MODE_PRIVATE);
		int userId = sp.getInt("id", -1);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
		Object[] bindArgs = { String.valueOf(userId) };
		sqlOperateImpl.delete(SQLOperateImpl.DELETE_USER_SQL, bindArgs);
		token = null;
		deviceToken = null;
		user = null;
	}

	/**
	 * 缓存session
	 * 
	 * @param user
	 * @param token
	 */
	public void login(HYUser.User user, String token) {
		// Memory is updated before the write, so isLogin turns true even when the save below is
		// skipped.
		this.token = token;
		this.user = user;
		// 将user和token存在数据库中
		this.saveUserAndTokenToDb(user, token);
	}

	/**
	 * 将user对象和token存在数据库中
	 * 
	 * @param user
	 * @param token
	 */
	private void saveUserAndTokenToDb(HYUser.User user, String token) {
		// With a null user or token nothing is written, only a warning is logged, and the stored
		// rows stay.
		if (sqlOperateImpl != null && user != null && token != null) {
			// 清空所有数据
			sqlOperateImpl.delete(SQLOperateImpl.DELETE_USERS_SQL);
			// 把user保存到数据库中
			byte[] userByte = user.toByteArray();
			// After DELETE_USERS_SQL runs, the id, the protobuf bytes and the token are bound in
			// this order for INSERT_USER_SQL.
			Object[] bindArgs = { user.getId(), userByte, token };
			sqlOperateImpl.insert(SQLOperateImpl.INSERT_USER_SQL, bindArgs);
		} else {
			// 需要考虑异常删除缓存数据
			LogUtils.w("没有成功缓存user token数据");
		}

	}
}
