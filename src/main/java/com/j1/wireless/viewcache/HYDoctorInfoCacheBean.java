package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDoctor;

/**
 * 获取个人医生信息缓存对象
 */
public class HYDoctorInfoCacheBean extends HYViewCacheBean {
	/* 我的医生信息 */
	public HYDoctor.Doctor doctor;

}
