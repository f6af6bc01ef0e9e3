package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDoctor;

/**
 * 个人信息缓存对象
 */
public class HYMyProfileCacheBean extends HYViewCacheBean {
	/* 医生个人信息对象 */
	public HYDoctor.Doctor doctorProfile;

}
