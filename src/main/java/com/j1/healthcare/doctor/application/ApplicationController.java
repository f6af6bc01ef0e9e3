/*
 * Tracks the running application as a static singleton and publishes its context to
 * AppContextObject when the framework creates it. Activities are recorded in two places, the
 * public static map keyed by string and the private list filled by addActivity, so that exit can
 * finish both groups. getInstance returns the object set in onCreate, or builds a bare one if
 * called earlier.
 */
package com.j1.healthcare.doctor.application;

import android.app.Activity;

import com.baidu.frontia.FrontiaApplication;
import com.j1.healthcare.doctor.utils.AppContextObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ApplicationController extends FrontiaApplication {

	public static final String TAG = "ApplicationController";

	// 存放activity实例
	public static Map<String, Activity> activityMap = new HashMap<String, Activity>();

	private static ApplicationController sInstance; //单例模式
	private List<Activity> activityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();

		// Assigning this first lets getInstance hand out the framework-created application instead
		// of constructing a new one.
		sInstance = this;
		setApplicationContext();
	}

	public static synchronized ApplicationController getInstance() {

		if (sInstance == null) {
			sInstance = new ApplicationController();
		}
		return sInstance;
	}

	private void setApplicationContext() {
		AppContextObject.shareInstance();
		AppContextObject.appContext = getApplicationContext();
	}

	public void addActivity(Activity activity) {
		// Nothing in this class removes entries, so each added activity stays referenced here
		// until exit finishes it.
		activityList.add(activity);
	}

	/**
	 * 关闭应用，结束所有已记录的activity
	 */
	public static void exit() {

		try {
			// Activities in activityMap and those recorded by addActivity are finished. Any
			// exception ends the loop quietly, leaving the remaining activities open.
			for (Activity activity : activityMap.values()) {
				activity.finish();
			}
			for (Activity activity : getInstance().activityList) {
				activity.finish();
			}
		} catch (Exception e) {
		}
	}
}
