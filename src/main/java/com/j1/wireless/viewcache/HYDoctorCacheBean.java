/*
 * Keeps one shared cache of the all-doctors response: the private constructor stops other
 * instances, and shareInstance hands every caller the object built at class load.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDoctor;

/**
 * 获取所有医生列表的信息
 */
public class HYDoctorCacheBean extends HYViewCacheBean {
	/* 所有医生列表对象 */
	public HYDoctor.AllDocResponse doctorList;

	/* 所有医生列表对象缓存实例 */
	private static final HYDoctorCacheBean instance = new HYDoctorCacheBean();

	/* 构造器 */
	private HYDoctorCacheBean() {
	}

	/* 获取本地缓存实例 */
	public static HYDoctorCacheBean shareInstance() {
		return (instance != null) ? instance : new HYDoctorCacheBean();
	}

}
