/*
 * Carries messages received for a user and doctor pair, with both ids starting at -1 and an empty
 * message list.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYChat;

import java.util.ArrayList;
import java.util.List;

/**
 * 接收消息缓存对象
 */
public class HYReceiverMsgCacheBean extends HYViewCacheBean {
	/* 用户编号 */
	public int userId = -1;
	/* 医生编号 */
	public int doctorId = -1;
	/* 消息id */
	public String msgId;
	/* 消息返回列表 */
	public List<HYChat.MessageInfo> msgReceList = new ArrayList<HYChat.MessageInfo>();

	/**
	 * This is the only constructor, so every instance is created with its message id.
	 */
	public HYReceiverMsgCacheBean(String msgId) {
		this.msgId = msgId;
	}

}
