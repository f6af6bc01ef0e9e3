package com.j1.wireless.viewcache;

import com.j1.pb.model.HYChat;

import java.util.ArrayList;
import java.util.List;

/**
 * 发送消息缓存对象
 */
public class HYSendMsgCacheBean extends HYViewCacheBean {
	/* 页面上返回的医生编号 */
	public int doctorId = -1;
	/* 页面上返回的用户编号 */
	public int userId = -1;
	/* 创建消息时间 */
	public String createDate;
	/* 消息类型 */
	public HYChat.MsgType msgType;
	/* 消息值 */
	public String msgValue;
	/* 发送消息列表 */
	public List<HYChat.MessageInfo> sendMsgList = new ArrayList<HYChat.MessageInfo>();

}
