package com.j1.wireless.viewcache;

import com.j1.pb.model.HYHome;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看浏览记录缓存对象
 */
public class HYSearchRecordCacheBean extends HYViewCacheBean {
	/* 浏览过的咨询记录 */
	public List<HYHome.SearchRecord> consultList = new ArrayList<HYHome.SearchRecord>();
	/* 浏览过的问题记录 */
	public List<HYHome.SearchRecord> questionList = new ArrayList<HYHome.SearchRecord>();
	/* 浏览过的药品记录 */
	public List<HYHome.SearchRecord> drugList = new ArrayList<HYHome.SearchRecord>();
	/* 浏览过的笔记 */
	public List<HYHome.SearchRecord> noteList = new ArrayList<HYHome.SearchRecord>();

}
