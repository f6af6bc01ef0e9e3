/*
 * Lazily created shared instance plus a static Context field that callers assign and read
 * directly.
 */
package com.j1.healthcare.doctor.utils;

import android.content.Context;

public class AppContextObject {

	public static Context appContext;
	
	static AppContextObject instance = null;
	
	public static AppContextObject shareInstance() {
		
		if (instance != null) {
			return instance;
		} else {
			instance = new AppContextObject();
			return instance;
		}
	}
}
