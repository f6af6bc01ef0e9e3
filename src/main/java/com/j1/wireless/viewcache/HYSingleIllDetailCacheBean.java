package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDossier;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人病历详细信息缓存对象
 */
public class HYSingleIllDetailCacheBean extends HYViewCacheBean {
	/* 所有治疗过程集合 */
	public List<HYDossier.SingleTreatment> singleTreatList = new ArrayList<HYDossier.SingleTreatment>();

}
