/*
 * Keeps one shared cache of a free-question detail response: the private constructor blocks other
 * instances, and shareInstance gives every caller the same object, so a later screen reads what an
 * earlier one stored.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYQuestion;

/**
 * 单个免费咨询问题缓存对象
 */
public class HYFreeQuestionDetailCacheBean extends HYViewCacheBean {
	/* 咨询问题详情对象 */
	public HYQuestion.GetQuestionDetailResponse questionDetail;

	/* 咨询问题详情对象缓存实例 */
	private static final HYFreeQuestionDetailCacheBean instance = new HYFreeQuestionDetailCacheBean();

	/* 构造器 */
	private HYFreeQuestionDetailCacheBean() {
	}

	/* 获取本地缓存实例 */
	public static HYFreeQuestionDetailCacheBean shareInstance() {
		return (instance != null) ? instance
				: new HYFreeQuestionDetailCacheBean();
	}
}
