/*
 * Holds a static application Context assigned by callers, and a lazily created single instance
 * whose constructor is private.
 */
package com.j1.healthcare.doctor.utils;

import android.content.Context;

public class ApplicationContext {

	public static Context appContext;
	
	static ApplicationContext instance = null;
	
	private ApplicationContext() {}
	
	public static ApplicationContext shareInstance() {
		
		if (instance != null) {
			return instance;
		} else {
			instance = new ApplicationContext();
			return instance;
		}
	}
	
}
