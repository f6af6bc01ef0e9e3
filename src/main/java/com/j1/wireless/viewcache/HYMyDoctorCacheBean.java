package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDoctor;

import java.util.List;

/**
 * 获取我的医生列表缓存对象
 */
public class HYMyDoctorCacheBean {
	/* 我的医生列表 */
	public List<HYDoctor.AllDocResponse> doctorList;
}
