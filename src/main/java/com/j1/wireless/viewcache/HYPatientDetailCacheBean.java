package com.j1.wireless.viewcache;

import com.j1.pb.model.HYUser;

/**
 * 获取患者信息详细缓存对象
 */
public class HYPatientDetailCacheBean extends HYViewCacheBean {
	/* 病人详细信息 */
	public HYUser.Patient patientDetail;
}
