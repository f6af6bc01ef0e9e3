package com.j1.wireless.viewcache;

import com.j1.pb.model.HYChat;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取最近聊天的用户信息缓存对象
 */
public class HYRecentChatCacheBean extends HYViewCacheBean {
	/* 最近聊过天的患者列表 */
	public List<HYChat.SendMsgRequest> patientList = new ArrayList<HYChat.SendMsgRequest>();
}
