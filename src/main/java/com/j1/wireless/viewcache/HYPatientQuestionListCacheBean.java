package com.j1.wireless.viewcache;

import com.j1.pb.model.HYQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户未回复和已回复问题列表缓存对象
 */
public class HYPatientQuestionListCacheBean extends HYViewCacheBean {
	/* 患者问题列表 */
	public List<HYQuestion.SingleQuestion> questionList = new ArrayList<HYQuestion.SingleQuestion>();
}
