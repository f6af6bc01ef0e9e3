package com.j1.wireless.viewcache;

/**
 * 同意在线聊天缓存对象
 * 
 */
public class HYAgreeChatOnlineCacheBean extends HYViewCacheBean {
	/* 意向单号 */
	public String orderId = null;
	/* 病人编号 */
	public int patientId = -1;
	/* 是否允许聊天 */
	public int isAllow = -1;

}
