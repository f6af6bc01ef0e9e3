package com.j1.wireless.viewcache;

import com.j1.pb.model.HYChat;

/**
 * 获取聊天记录缓存对象
 */
public class HYChatListCacheBean {
	/* 聊天记录对象 */
	public HYChat.ChatRecordResponse chatRecorder;

}
