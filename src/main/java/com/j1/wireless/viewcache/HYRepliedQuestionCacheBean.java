package com.j1.wireless.viewcache;

import com.j1.pb.model.HYQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看已回复问题列表缓存对象
 */
public class HYRepliedQuestionCacheBean extends HYViewCacheBean {
	/* 我问过的已回复问题 */
	public List<HYQuestion.SingleQuestion> questionList = new ArrayList<HYQuestion.SingleQuestion>();

}
