package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDossier;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人病历集合缓存对象
 */
public class HYIllHistoryCacheBean extends HYViewCacheBean {
	/* 单个病历对象 */
	public List<HYDossier.SingleIll> illList = new ArrayList<HYDossier.SingleIll>();
}
