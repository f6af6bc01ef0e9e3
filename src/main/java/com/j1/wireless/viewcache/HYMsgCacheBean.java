package com.j1.wireless.viewcache;

import com.j1.pb.model.HYChat;
import com.j1.pb.model.HYDoctor;

import java.util.ArrayList;
import java.util.List;

/**
 * 发送消息缓存对象
 */
public class HYMsgCacheBean extends HYViewCacheBean {
	/* 病人编号 */
	public int patientId = -1;
	/* 是否允许聊天 */
	public int isAllow = -1;
	/* 用户编号 */
	public int userId = -1;
	/* 医生编号 */
	public int toId = -1;
	/* 意向单号 */
	public int orderId = -1;
	/* 消息Id */
	public String msgId;
	/* 患者头像 */
	public String patientIcon = null;
	/* 患者名称 */
	public String patientName = null;
	/* 单个消息记录 */
	public HYChat.MessageInfo sendMsg;
	/* 单个消息记录 */
	public HYChat.MessageInfo receiveMsg;
	/* 发送所有消息记录 */
	public List<HYChat.MessageRecord> msgList = new ArrayList<HYChat.MessageRecord>();

	/* 医生信息 */
	public HYDoctor.Doctor doctor;

}
