package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYHome;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页缓存对象
 */
public class HYHomePageCacheBean extends HYViewCacheBean {
	/* 医生列表信息 */
	public List<HYDoctor.Doctor> doctorList = new ArrayList<HYDoctor.Doctor>();
	/* 所患疾病信息 */
	public List<HYHome.HomeSession> homeSessionList = new ArrayList<HYHome.HomeSession>();
	/* 随访记录表 */
	public List<HYHome.Notes> notesList = new ArrayList<HYHome.Notes>();

}
