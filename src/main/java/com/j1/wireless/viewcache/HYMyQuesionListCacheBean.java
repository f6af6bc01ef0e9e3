package com.j1.wireless.viewcache;

import com.j1.pb.model.HYQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看问题列表缓存对象
 */
public class HYMyQuesionListCacheBean extends HYViewCacheBean {
	/* 我问过的问题列表 */
	public List<HYQuestion.SingleQuestion> questionList = new ArrayList<HYQuestion.SingleQuestion>();

}
