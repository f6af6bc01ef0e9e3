package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDoctor;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐医生列表缓存对象
 */
public class HYRecommendDoctorCacheBean extends HYViewCacheBean {
	/* 推荐医生列表 */
	public List<HYDoctor.Doctor> doctorList = new ArrayList<HYDoctor.Doctor>();
}
