/*
 * Instrumentation tests that open the city database through CitySQLOperateImpl with the test
 * context and log the province list and the cities for one id; neither test asserts anything, so
 * they fail only if a call throws.
 */
package com.j1.healthcare.doctor.test;

import android.test.AndroidTestCase;

import com.j1.healthcare.doctor.business.CitySQLOperateImpl;
import com.lidroid.xutils.util.LogUtils;

import java.util.HashMap;
import java.util.List;

public class CityTest extends AndroidTestCase {
	/**
	 * 测试selectProvince
	 */
	public void testSelectProvince() {
		CitySQLOperateImpl cityImpl = new CitySQLOperateImpl(this.getContext());
		List<HashMap<String, Object>> hashMaps = cityImpl.selectProvince();
		LogUtils.d("hashMaps : " + hashMaps);
	}
	
	/**
	 * 测试selectCity
	 */
	public void testSelectCity() {
		CitySQLOperateImpl cityImpl = new CitySQLOperateImpl(this.getContext());
		List<String> list = cityImpl.selectCity("9");
		LogUtils.d("list : " + list);
	}
}
