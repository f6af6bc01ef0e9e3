package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDoctor;
import com.j1.pb.model.HYQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取所有问题缓存对象
 */
public class HYAllQuesCacheBean extends HYViewCacheBean {
	/* 用户选中的医生 */
	public HYDoctor.Doctor myDoctor;
	/* 问题列表 */
	public List<HYQuestion.SingleQuestion> questionList = new ArrayList<HYQuestion.SingleQuestion>();

}
