/*
 * Keeps one shared cache of a doctor and that doctor's free questions; shareInstance returns the
 * single object built at class load.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYQuestion;

import java.util.List;

/**
 * 单个医生的免费咨询列表缓存对象
 */
public class HYFreeQuestionListCacheBean extends HYViewCacheBean {
	/* 该医生信息 */
	public HYDoctor.Doctor doctor;
	/* 问题列表 */
	public List<HYQuestion.GetQuestionDetailResponse> questionList;

	/* 单个医生的免费咨询列表对象缓存实例 */
	private static final HYFreeQuestionListCacheBean instance = new HYFreeQuestionListCacheBean();

	/* 构造器 */
	private HYFreeQuestionListCacheBean() {
	}

	/* 获取本地缓存实例 */
	public static HYFreeQuestionListCacheBean shareInstance() {
		// questionList has no initializer and stays null until assigned, so readers need a null
		// check before iterating, unlike the doctor field, which is simply read.
		return (instance != null) ? instance
				: new HYFreeQuestionListCacheBean();
	}

}
