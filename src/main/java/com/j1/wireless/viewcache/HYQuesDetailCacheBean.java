package com.j1.wireless.viewcache;

import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看问题详情缓存对象
 */
public class HYQuesDetailCacheBean extends HYViewCacheBean {
	/* 问题详细信息 */
	public HYQuestion.SingleQuestion singleQuestion;
	/* 问题详细信息列表 */
	public List<HYQuestion.SingleAnswer> answerList = new ArrayList<HYQuestion.SingleAnswer>();
	/* 单个回答信息 */
	public HYChat.MessageInfo answerInfo;

}
