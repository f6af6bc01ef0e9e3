package com.j1.wireless.viewcache;

import com.j1.pb.model.HYDoctor;

/**
 * 等待医生缓存对象
 */
public class HYWaitDocWithIdCacheBean extends HYViewCacheBean {
	/* 排队人数 */
	public int queueCount;
	/* 请求医生单条信息 */
	public HYDoctor.Doctor doctor;

}
