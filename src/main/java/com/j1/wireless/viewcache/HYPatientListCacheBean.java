package com.j1.wireless.viewcache;

import com.j1.pb.model.HYUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 患者列表缓存
 */
public class HYPatientListCacheBean extends HYViewCacheBean {
	/* 患者列表 */
	public List<HYUser.Patient> patientList = new ArrayList<HYUser.Patient>();

}
