package com.j1.wireless.viewcache;

import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYDoctor;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取聊天记录列表缓存对象
 */
public class HYChatRecordCacheBean extends HYViewCacheBean {
	/* 医生信息 */
	public HYDoctor.Doctor doctor;
	/* 消息列表 */
	public List<HYChat.MessageRecord> msgList = new ArrayList<HYChat.MessageRecord>();

}
