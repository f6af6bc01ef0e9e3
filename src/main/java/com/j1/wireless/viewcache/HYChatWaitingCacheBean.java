/*
 * Holds one process-wide cache of the waiting-doctor response: the constructor is private, so
 * every caller of shareInstance gets the object built when the class loads.
 */
package com.j1.wireless.viewcache;

import com.j1.pb.model.HYChat;

/**
 * 等待医生列表缓存对象
 */
public class HYChatWaitingCacheBean extends HYViewCacheBean {
	/* 等待医生列表对象 */
	public HYChat.DocWithIDResponse doctorWaiting;

	/* 等待医生列表对象缓存实例 */
	private static final HYChatWaitingCacheBean instance = new HYChatWaitingCacheBean();

	/* 构造器 */
	private HYChatWaitingCacheBean() {
	}

	/* 获取本地缓存实例 */
	public static HYChatWaitingCacheBean shareInstance() {
		return (instance != null) ? instance : new HYChatWaitingCacheBean();
	}
}
